/*
 * Builds the screen shown before login. An upper area holds a three-page swipeable slider and a
 * page indicator. Below it is a bar with login and register buttons split by a thin white line.
 * Page content, text sizes and image scaling depend on the app mode from AppmodeUtil. The class
 * listens to its own ViewPager and swaps the indicator drawable when a page is selected, and
 * button clicks go to PreLoginActivity by view id.
 */
package ir.telritec.badpa.init;

import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.PreLoginActivity;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.Text;

public class InitPreLogin implements ViewPager.OnPageChangeListener {

    private PreLoginActivity context;
    private float[] dimen;
    private int button_size;
    private int margin;
    private int theme_size;
    private float line;
    private ViewPager pager;
    /**
     * Indicator view; onPageSelected changes its drawable, and progress() creates it during the
     * same oldTheme call that builds the pager.
     */
    private View progress;

    private static final int LOGO_ID = 87742848;

    public InitPreLogin(PreLoginActivity preLoginActivity) {

        context = preLoginActivity;

        dimen = Utils.getDimen(context);

        margin = ViewUtil.toPx(15,context);

        button_size = ViewUtil.toPx(60,context);

        // The slider gets dimen[1] minus the button bar height, so the two together span dimen[1];
        // e.g. 1920 with a 180px bar leaves 1740.
        theme_size = (int) (dimen[1] - button_size);

        // One dp in pixels, used as the title shadow offset.
        line = ViewUtil.toPx(1,context);

    }

    public View getView() {

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(-1,-1));
        layout.setBackgroundResource(AppmodeUtil.getPreloginBackgroundColor());

        layout.addView(oldTheme());
        layout.addView(buttons());

        return layout;
    }

    private View oldTheme() {

        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(-1,theme_size));

        layout.addView(slider());
        // The indicator is added after the slider, so it draws over the pages.
        layout.addView(progress());

        return layout;

    }

    private View newTheme() {

        RelativeLayout layout = new RelativeLayout(context);
        // Wrap height with weight 1, so in a vertical parent it takes whatever height is left
        // over.
        layout.setLayoutParams(new LinearLayout.LayoutParams(-1,-2,1));

        layout.addView(pin(dimen));
        layout.addView(logo(dimen));

        return layout;

    }

    private View logo(float[] dimen) {

        // Width is three quarters of dimen[0], and height keeps a 3727:1322 ratio; e.g. 1080 gives
        // 810 by 287.
        int logo_width = (int) (((3f) * dimen[0]) / 4f);
        int logo_height = (int) (((1322f) * logo_width) / 3727f);

        View view = new View(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(logo_width,logo_height);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Placed below the view carrying LOGO_ID, which pin() sets, so both must share one
        // RelativeLayout.
        params.addRule(RelativeLayout.BELOW,LOGO_ID);
        view.setLayoutParams(params);
        view.setBackgroundResource(R.mipmap.launch_logo);

        return view;

    }

    private View pin(float[] dimen) {

        // Width is a fifth of dimen[0], and height keeps a 1263:1585 ratio; e.g. 1080 gives 216 by
        // 271.
        int logo_width = (int) (1f * dimen[0] / 5f);
        int logo_height = (int) (1585f * logo_width / 1263f);

        View view = new View(context);
        view.setId(LOGO_ID);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(logo_width,logo_height);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The top margin is a sixth of dimen[1] and the bottom margin a twelfth; the bottom margin
        // pushes the logo placed below it further down.
        params.topMargin = (int) (dimen[1] / 6f);
        params.bottomMargin = (int) (dimen[1] / 12f);
        view.setLayoutParams(params);

        return view;

    }

    private View progress() {

        int width = ViewUtil.toPx(40,context);
        int height =width;

        progress = new View(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            progress.setElevation(10f);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(width,height);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        p.bottomMargin = margin;
        progress.setLayoutParams(p);
        // Starts on the first indicator drawable, to match page 0.
        progress.setBackgroundResource(R.mipmap.progress_1);

        return progress;

    }

    private View buttons() {

        LinearLayout layout = new LinearLayout(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            layout.setElevation(80f);

        layout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1,button_size);
        layout.setLayoutParams(p);
        layout.setBackgroundResource(AppmodeUtil.getToolbarColor());

        layout.addView(text(R.id.login_button));
        // The 1px line sits between the two weighted buttons, which share the rest of the width
        // equally.
        layout.addView(line());
        layout.addView(text(R.id.register_button));

        return layout;

    }

    private View line() {

        View view = new View(context);
        view.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewUtil.toPx(1,context),ViewUtil.toPx(30,context));
        p.gravity = Gravity.CENTER_VERTICAL;
        view.setLayoutParams(p);

        return view;

    }

    private View text(int id) {

        Text button = new Text(context);
        button.setLayoutParams(new LinearLayout.LayoutParams(-2,-1,1));
        button.setId(id);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        button.setSingleLine();
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);

        // Any id other than the login id gets the register label.
        if (id == R.id.login_button)
            button.setText("ورود");
        else button.setText("ثبت نام");

        // The activity is the click listener and tells the two buttons apart by the ids set above.
        button.setOnClickListener(context);
        ViewUtil.setBackground(button, context);

        return button;
    }

    private View slider() {

        pager = new ViewPager(context);
        pager.setLayoutParams(new RelativeLayout.LayoutParams(-1,-1));
        pager.addOnPageChangeListener(this);

        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {

                // Fixed at three pages, matching the three indicator drawables in onPageSelected.
                return 3;

            }

            @Override
            public boolean isViewFromObject(View view, Object object) {

                // Each page's key object is the page view itself, so an identity comparison is
                // enough.
                return view == object;

            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {

                container.removeView((View) object);

            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                View view = createView(position);
                // The page is added to the container and also returned as its key, which
                // destroyItem later removes.
                container.addView(view,0);

                return view;

            }
        });

        return pager;

    }

    private View createView(int position) {

        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(-1,-1));

        layout.addView(image(position));
        layout.addView(title(position));

        return layout;

    }

    private View title(int position) {

        Text text = new Text(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-2,-2);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        p.setMargins(margin,0,margin,0);
        text.setLayoutParams(p);
        text.setTextColor(Color.WHITE);
        text.setSingleLine(false);
        text.setText(getSpan(position));
        text.setGravity(Gravity.CENTER);
        // Shadow with radius 1, offset one dp right and down, in light gray.
        text.setShadowLayer(1,line,line,Color.LTGRAY);

        return text;

    }

    private SpannableString getSpan(int position) {

        String text = AppmodeUtil.getPreLoginText(position);
        SpannableString string = new SpannableString(text);

        // In atlas mode the text must contain a newline: the part before the first newline is
        // 18dp, and the newline plus the rest is 13dp; other modes use 20dp throughout.
        if (AppmodeUtil.getAppmode().equals("atlas")) {

            string.setSpan(new AbsoluteSizeSpan(18,true),0,text.indexOf("\n"),0);
            string.setSpan(new AbsoluteSizeSpan(13,true),text.indexOf("\n"),text.length(),0);

        }

        else string.setSpan(new AbsoluteSizeSpan(20,true),0,text.length(),0);

        return string;

    }

    private View image(int position) {

        ImageView view = new ImageView(context);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-1,-1);
        view.setLayoutParams(p);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Center crop is the default; postman's first page and every atlas page use center inside,
        // and atlas also gets a transparent background.
        if (AppmodeUtil.getAppmode().equals("postman"))
            if (position == 0)
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        if (AppmodeUtil.getAppmode().equals("atlas")) {

            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view.setBackgroundResource(R.color.transparent);

        }


        view.setImageResource(AppmodeUtil.getPreLoginImage(position));

        return view;

    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {

        // Positions 0 to 2 map to the three indicator drawables; any other position leaves the
        // indicator unchanged.
        switch (position) {

            case 0:

                progress.setBackgroundResource(R.mipmap.progress_1);

                break;

            case 1:

                progress.setBackgroundResource(R.mipmap.progress_2);

                break;

            case 2:

                progress.setBackgroundResource(R.mipmap.progress_3);

                break;

        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {}

}
