/*
 * Builds LaunchActivity's splash screen in code. getView creates the full-screen root and a
 * ProgressView attached to it; addLogo later adds a pin spacer, a logo for the current app mode
 * below it, and an animated loading text at the bottom. getView must run before addLogo, because
 * addLogo adds its views to the layout field that getView creates. Sizes scale from
 * Utils.getDimen: index 0 for widths and index 1 for vertical margins.
 */
package ir.telritec.badpa.init;

import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ir.telritec.badpa.activity.LaunchActivity;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

public class InitLaunch {
    private static final int LOGO_ID = 842784;
    private LaunchActivity context;
    public RelativeLayout layout;
    /**
     * Public so the activity can reach the root and the progress view directly.
     */
    public ProgressView progressView;

    public InitLaunch(LaunchActivity context) {
        this.context = context;

    }

    public View getView() {
        this.layout = new RelativeLayout(context);
        this.layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.layout.setBackgroundResource(AppmodeUtil.getLaunchBackgroundColor());
        this.progressView = new ProgressView(context, this.layout, Utils.getDimen(context), 0);
        // Created against the root and disabled immediately.
        this.progressView.disable();
        return this.layout;
    }

    public void addLogo() {
        float[] dimen = Utils.getDimen(context);
        this.layout.addView(pin(dimen));
        this.layout.addView(logo(dimen));
        this.layout.addView(text());
    }

    private View image(float[] dimen) {
        ImageView imageView = new ImageView(this.context);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(AppmodeUtil.getIcWeb());
        return imageView;
    }

    /**
     * The width is three quarters of dimen[0] in every mode, and the height keeps an aspect ratio
     * that depends on the mode. For example, a dimen[0] of 1080 gives width 810, and in the
     * default branch height 972*810/2157 = 365. In postman mode the view keeps its size but gets
     * no background.
     */
    private View logo(float[] dimen) {
        int logo_width;
        int logo_height;
        if (AppmodeUtil.getAppmode().equals("atlas")) {
            logo_width = (int) (dimen[0] * 3 / 4);
            logo_height = (int) (449f * logo_width / 768f);
        } else if (AppmodeUtil.getAppmode().equals("netax")) {
            logo_width = (int) (dimen[0] * 3 / 4);
            logo_height = (int) (830f * logo_width / 700f);
        } else {
            logo_width = (int) (dimen[0] * 3 / 4);
            logo_height = (int) (972f * logo_width / 2157f);
        }

        View view = new View(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(logo_width, logo_height);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // BELOW LOGO_ID places the logo directly under the pin spacer.
        params.addRule(RelativeLayout.BELOW, LOGO_ID);
        view.setLayoutParams(params);
        if (!AppmodeUtil.getAppmode().equals("postman")) {
            view.setBackgroundResource(AppmodeUtil.getLaunchLogo());
        }
        return view;
    }

    /**
     * An empty view whose size and margins push the logo down. Its width is a fifth of dimen[0]
     * with a 1263:1585 width-to-height ratio: a dimen[0] of 1080 gives 216 by 271. It has a top
     * margin of dimen[1]/6 and a bottom margin of dimen[1]/12.
     */
    private View pin(float[] dimen) {
        int logo_width = (int) (dimen[0] * 1 / 5);
        int logo_height = (int) (1585f * logo_width / 1263f);

        View view = new View(context);
        view.setId(LOGO_ID);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(logo_width, logo_height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = (int) (dimen[1] / 6);
        params.bottomMargin = (int) (dimen[1] / 12);

        view.setLayoutParams(params);
        return view;
    }

    private View text() {
        int margin = ViewUtil.toPx(15, context);
        Text text = new Text(context);
        // margin is 15dp in pixels, so margin/15 gives a shadow offset of one dp.
        text.setShadowLayer(1, margin * 1f / 15f, margin * 1f / 15f, Color.LTGRAY);
        text.setTextColor(Color.DKGRAY);

        if (AppmodeUtil.getAppmode().equals("postman"))
            text.setTextColor(Color.WHITE);

        text.setText("در حال بارگیری اطلاعات .  ");
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = margin;

        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        text.setLayoutParams(params);
        runHandler(text);
        return text;
    }

    /**
     * Cycles the text through one, two and three dots every 500 ms, with the strings padded by
     * spaces to the same length. It reposts only while the activity's isClosed is false, so the
     * loop ends at the first tick after that flag is set. new Handler() binds to the calling
     * thread's looper, so this has to be called on the UI thread.
     */
    private void runHandler(final Text text) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!InitLaunch.this.context.isClosed) {
					// Text that matches none of the cases is left unchanged, but the loop still
					// reposts.
					switch (text.getText().toString()){
						case "در حال بارگیری اطلاعات .  ":
							text.setText("در حال بارگیری اطلاعات .. ");
							break;
						case "در حال بارگیری اطلاعات .. ":
							text.setText("در حال بارگیری اطلاعات ...");
							break;
						case "در حال بارگیری اطلاعات ...":
							text.setText("در حال بارگیری اطلاعات .  ");
							break;
					}
                    handler.postDelayed(this, 500);
                }
            }
        }, 500);
    }
}
