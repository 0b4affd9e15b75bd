/*
 * Manages a loading overlay and retry dialogs on top of an activity's RelativeLayout. The
 * constructor builds a full-size FrameLayout holding a hidden spinner. showProgress adds that
 * frame to the layout once, found by PROGRESS_ID. It then either fades the spinner in and disables
 * the registered views, or, for a non-waiting mode with a retry hook set, shows an error or
 * no-connection dialog whose retry button calls RetryInterface.onRetry. hideProgress fades the
 * spinner out, dismisses the dialog and re-enables the views. showProgressDialog and
 * hideProgressDialog drive a separate ProgressDialog that does not touch the overlay.
 */
package ir.telritec.badpa.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ir.telritec.badpa.util.DialogUtil;

import java.util.ArrayList;

public class ProgressView implements View.OnClickListener {

    private Activity context;
    private RelativeLayout layout;
    private ProgressDialog progressDialog;
    private FrameLayout box;
    private ProgressBar bar;
    private AlertDialog dialog;
    /**
     * Set by setFramed; when set, setClickable also makes the overlay box clickable while the
     * views are disabled, so the box takes the touches.
     */
    private boolean framed;
    /**
     * Views whose clickability follows the progress state; setViews replaces them.
     */
    private ArrayList<View> list = new ArrayList<>();

    /**
     * Id given to the box so that showProgress can find it in the layout and skip adding it a
     * second time, since adding a view that already has a parent throws IllegalStateException.
     */
    private static final int PROGRESS_ID = 7817784;
    public static final int TYPE_ERROR = 12;
    public static final int TYPE_WAITING = 13;
    public static final int TYPE_INTERNET = 14;
    private static final int TYPE_HIDE = 15;
    /**
     * The last mode passed to showProgress, TYPE_HIDE after hideProgress, or 0 before either is
     * called.
     */
    public int current_mode;
    private static final long ANIM_TIME = 350;
    private static final String ERROR = "ارتباط با خطا مواجه شد.";
    private static final String INTERNET = "اتصال با اینترنت میسر نیست.";
    private static final String WARNING = "در حال برقراری ارتباط...";
    private RetryInterface retry;
    /**
     * Set by disable(); showBar then leaves the spinner's visibility unchanged but still runs the
     * fade-in.
     */
    private boolean disable;
    /**
     * Makes both dialog kinds non-cancelable and removes the back button from the retry dialog.
     */
    private boolean isBackDisable;

    /**
     * Builds the overlay box at once, but nothing is attached to the layout until showProgress
     * runs.
     */
    public ProgressView(Activity context, RelativeLayout layout, float[] dimen, int toolbar_size) {
        this.context = context;
        this.layout = layout;
        setProgress();
    }

    public void setMakeUnCancelable(boolean enable) {
        this.isBackDisable = enable;
    }

    /**
     * Any earlier dialog is dismissed first, so only one is referenced; the new one cannot be
     * cancelled by the user and closes through hideProgressDialog.
     */
    public void showProgressDialog() {
        hideProgressDialog();

        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage("در حال بروزرسانی وضعیت مرسوله، لطفا منتظر بمانید ...");
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.show();
    }

    public void hideProgressDialog() {
        if (this.progressDialog != null && this.progressDialog.isShowing())
            this.progressDialog.dismiss();
    }


    public void setSize(int size) {

    }

    /**
     * The box fills the layout, and on API 21 and above it gets elevation 50 so it draws above
     * siblings with lower elevation.
     */
    private void setProgress() {
        this.box = new FrameLayout(context);
        this.box.setId(PROGRESS_ID);
        this.box.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.box.setElevation(50);
        this.box.addView(progressBar());
    }

    public void hideProgress() {
        this.current_mode = TYPE_HIDE;
        hideBar();
        hideDialog();
        setClickable(true);
    }

    private View progressBar() {
        bar = new ProgressBar(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        bar.setLayoutParams(params);
        bar.setVisibility(View.GONE);
        return bar;
    }

    /**
     * A 350 ms fade from alpha 0 to 1; fillAfter keeps the final alpha once the animation ends.
     */
    private void showBar() {
        if (!disable) {
            bar.setVisibility(View.VISIBLE);
        }
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(ANIM_TIME);
        anim.setRepeatCount(0);
        anim.setFillAfter(true);
        bar.startAnimation(anim);
    }

    private void hideBar() {
        final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(ANIM_TIME);
        anim.setRepeatCount(0);
        anim.setFillAfter(true);
        bar.startAnimation(anim);
        // The bar becomes GONE only after the 350 ms fade has played, and not when showBar started
        // a new animation meanwhile. new Handler() binds to the calling thread's looper, so this
        // needs a looper thread such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bar.getAnimation() == anim)
                    bar.setVisibility(View.GONE);
            }
        }, ANIM_TIME);
    }

    /**
     * Without a retry hook, every mode shows the spinner, errors included. TYPE_WAITING also shows
     * the spinner. Only a non-waiting mode with a hook set opens a dialog. For example, with a
     * hook set, TYPE_INTERNET hides the bar, re-enables the views and shows the no-connection
     * dialog.
     */
    public void showProgress(int mode) {
        this.current_mode = mode;

        if (this.retry == null || mode == TYPE_WAITING) {
            hideDialog();
            setClickable(false);

            showBar();
        } else {
            hideBar();
            hideDialog();
            setClickable(true);

            showDialog(mode);
        }

        if (this.layout.findViewById(PROGRESS_ID) == null)
            this.layout.addView(this.box);
    }

    /**
     * The reference is cleared so that setText can tell whether it must create a new dialog.
     */
    private void hideDialog() {
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    /**
     * Replaces the message of an open dialog; otherwise it hides the bar and opens a message
     * dialog that has only a back button.
     */
    public void setText(String text) {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.setMessage(text);
        } else {
            hideBar();
            showDialog(text);
        }
    }

    private void showDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage(text);
        builder.setCancelable(!isBackDisable);
        builder.setNegativeButton("بازگشت", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        this.dialog = builder.create();
        DialogUtil.show(dialog, context);
    }

    /**
     * Only TYPE_ERROR and TYPE_INTERNET get a message; any other type gives a dialog without one.
     * The retry button dismisses the dialog before calling onRetry, so a retry that shows a new
     * dialog is not closed by this dismiss.
     */
    private void showDialog(final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

        if (type == TYPE_ERROR)
            builder.setMessage(ERROR);
        else if (type == TYPE_INTERNET)
            builder.setMessage(INTERNET);
        builder.setCancelable(!isBackDisable);
        builder.setPositiveButton("تلاش مجدد", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                retry.onRetry();
            }
        });

        if (!isBackDisable) {
            builder.setNegativeButton("بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
        }

        this.dialog = builder.create();
        // builder.setCancelable covers only the back key, so touches outside the dialog are also
        // disabled here.
        if (isBackDisable) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
        DialogUtil.show(dialog, context);
    }

    /**
     * true enables the registered views and false disables them. The framed box gets the opposite
     * state, so it blocks touches while the views are off. EditTexts also lose focus, so they
     * cannot take keyboard input while disabled.
     */
    public void setClickable(boolean status) {
        if (this.framed)
            this.box.setClickable(!status);

        for (View view : list) {
            if (view != null) {
                if (view instanceof EditText) {
                    view.setClickable(status);
                    view.setFocusable(status);
                    view.setFocusableInTouchMode(status);
                    view.setLongClickable(status);
                }
                view.setClickable(status);
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    public void setInterface(RetryInterface retry) {
        this.retry = retry;
    }

    public void disable() {
        this.disable = true;
    }

    /**
     * A null array leaves the previous list unchanged; null entries are skipped.
     */
    public void setViews(View... views) {
        if (views != null) {
            this.list.clear();

            for (View view : views) {
                if (view != null) {
                    this.list.add(view);
                }
            }
        }
    }

    public void setFramed() {
        this.framed = true;
    }

    public interface RetryInterface {
        void onRetry();
    }
}
