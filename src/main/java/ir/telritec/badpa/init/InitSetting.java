/*
 * Builds the settings screen as a vertical LinearLayout that holds only a toolbar, using the same
 * toolbar height and colour helpers as InitSelect. The toolbar carries a back button that closes
 * the activity and a single-line white title aligned to the right.
 */
package ir.telritec.badpa.init;

import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.SettingActivity;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.AppButton;
import ir.telritec.badpa.view.Text;

public class InitSetting{

    private SettingActivity context;
    private int toolbar_size;

    public InitSetting(SettingActivity context){
        this.context = context;
        // Toolbar height in pixels, used for both the toolbar and the square back button.
        toolbar_size = ViewUtil.toolbarSize(context);
    }

    public View getView() {

        LinearLayout root = new LinearLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.color.base);

        // The toolbar is the only child added to this root.
        root.addView(toolbar());

        return root;
    }


    private View toolbar() {
        Toolbar toolbar = new Toolbar(context);
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setContentInsetsRelative(0, 0);
        toolbar.setBackgroundResource(AppmodeUtil.getToolbarColor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(8);
        }
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size));
        toolbar.addView(navigation());
        // Both children use right gravity; navigation is added first, and the title gets an 8dp
        // margin on each side.
        toolbar.addView(title());
        return toolbar;
    }

    private View title() {
        Text text = new Text(context);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = ViewUtil.toPx(8, context);
        params.setMargins(margin, 0, margin, 0);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        text.setLayoutParams(params);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        text.setTextColor(Color.WHITE);
        text.setText("تنظیمات");
        text.setSingleLine();
        return text;
    }

    private View navigation() {
        AppButton image = new AppButton(context);

        // The button is a square as tall as the toolbar, with its icon turned 180 degrees.
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(toolbar_size, toolbar_size);
        params.gravity = Gravity.RIGHT;
        image.setLayoutParams(params);
        image.setRotation(180f);
        image.setResource(R.mipmap.backspace_black);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the activity directly with finish, rather than going through
                // onBackPressed as the InitSelect back button does.
                context.finish();
            }
        });
        return image;
    }
}
