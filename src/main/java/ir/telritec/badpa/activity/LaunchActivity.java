/*
 * Gates app startup on three things, in order: the screen size, the location permissions and the
 * server's version check. Screen size comes from storage or is measured on the first layout pass,
 * and a 100 ms delayed post then starts the permission step. The version step and the push-token
 * step share one ProgressView, whose retry callback re-runs whichever step failed. A token
 * mismatch sends the new token to the server and then restarts the whole flow through run. The
 * isClosed flag, set in finish and onDestroy, stops late network callbacks from touching a closing
 * screen.
 */
package ir.telritec.badpa.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import ir.telritec.badpa.init.InitLaunch;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.model.user.VersioningModel;
import ir.telritec.badpa.rest.Api;
import ir.telritec.badpa.rest.Attributes;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.service.SocketService;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.DialogUtil;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.LogUtils;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.ProgressView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Launch screen. It measures the screen if needed, requests location permissions, checks the app
 * version unless isValid or skip is set, then opens MainActivity for a signed-in user whose push
 * token matches, or PreLoginActivity otherwise.
 */
public class LaunchActivity extends Activity {
    /**
     * Static, so it lasts for the whole process, not just one activity instance; the "Simulate
     * driver" checkbox starts from it and writes it back.
     */
    public static boolean IS_TEST = false;

    /**
     * Created in onCreate before anything else runs; it supplies the content view, the layout that
     * gets measured, the logo and the shared progressView.
     */
    private InitLaunch initLaunch;

    /**
     * Set by the first runSystem call, so any later checkVersion skips the request: after a token
     * refresh, run leads to checkVersion, then straight to runSystem.
     */
    private boolean isValid;
    /**
     * Set only when the launch intent carries a TAG_ORDER extra, which bypasses the version
     * request on this launch.
     */
    private boolean skip;
    /**
     * Request code matched in onRequestPermissionsResult to tell this request apart from any
     * other.
     */
    private static final int PERMISSION_ACCESS = 421;
    boolean isRun = false;
    /**
     * Public, set in both finish and onDestroy; each network callback checks it before it touches
     * views.
     */
    public boolean isClosed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        printData();
        if (getIntent().getStringExtra("TAG_ORDER") != null)
            skip = true;
        initLaunch = new InitLaunch(this);
        setContentView(initLaunch.getView());
        // Both branches end in addLogo then run; only the moment differs, because unstored
        // dimensions must wait for the first layout pass.
        if (!Utils.isDimen(this))
            setObserver();
        else {
            initLaunch.addLogo();
            run();
        }
    }

    /**
     * Logs the agent string built for the versioning call; any exception is swallowed, so a
     * logging failure cannot stop onCreate.
     */
    private void printData() {
        try {
            Log.d("LaunchActivity", "onCreate() returned: " + Rest.getAgent(this, Api.VERSIONING));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void run() {
        runCode();
    }

    private void runCode() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without both permissions they are asked for; the result goes on to checkVersion
                // whether granted or not.
                if (!checkPermission())
                    ActivityCompat.requestPermissions(LaunchActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_ACCESS);
                else
                    checkVersion();
            }
        }, 100);
    }

    /**
     * Builds a non-cancelable dialog for editing the server IP and port, plus a driver-simulation
     * toggle. SET passes the text to Attributes.dynamic, starts SocketService and restarts the
     * startup flow through run.
     */
    private void showDialog() {
        RelativeLayout layout = new RelativeLayout(this);
        final AppCompatEditText editText = new AppCompatEditText(this);
        // A fixed id is needed so the checkbox can be placed BELOW the edit text through the
        // RelativeLayout rule.
        editText.setId(12457963);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        int margin = ViewUtil.toPx(20, this);
        p.topMargin = margin;
        p.bottomMargin = margin;
        // Horizontal margins are half the 20-unit margin converted by ViewUtil.toPx; the checkbox
        // below gets twice it on top.
        p.leftMargin = margin / 2;
        p.rightMargin = margin / 2;
        editText.setLayoutParams(p);
        editText.setSingleLine(false);
        editText.setTextColor(Color.DKGRAY);
        editText.setText(Attributes.IP_PORT);

        AppCompatCheckBox check = new AppCompatCheckBox(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, 12457963);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.topMargin = margin * 2;
        params.bottomMargin = margin;
        params.leftMargin = margin / 2;
        params.rightMargin = margin / 2;
        check.setLayoutParams(params);
        check.setChecked(IS_TEST);
        check.setText("Simulate driver");
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                IS_TEST = isChecked;
            }
        });
        layout.addView(editText);
        layout.addView(check);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout).setMessage("SET (IP + PORT)\nexclude: (www.)-(http://)-(api/teez/...)")
                .setPositiveButton("SET", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Attributes.dynamic(editText.getText().toString());
                        startService(new Intent(LaunchActivity.this, SocketService.class));
                        run();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIcon(AppmodeUtil.getICLauncher());
        // The message TextView is looked up only when DialogUtil reports the dialog was actually
        // shown.
        boolean isShown = DialogUtil.show(dialog, this);
        if (isShown) {
            TextView textView = dialog.findViewById(android.R.id.message);
            if (textView != null)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        }
    }

    /**
     * Below API 23 permissions are granted at install, so this returns true; otherwise coarse and
     * fine location must both be granted.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT < 23)
            return true;
        return ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults is not read here: a denial goes on without location, as asking again at
        // once would prompt (or be refused) without end.
        if (requestCode == PERMISSION_ACCESS)
            checkVersion();
    }

    private void setObserver() {
        ViewTreeObserver vto = initLaunch.layout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so later layout passes (for example after
                // addLogo changes the layout) do not store the size again or restart the flow.
                initLaunch.layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Stores the measured width and height as floats, so Utils.isDimen lets later
                // launches skip this wait.
                Utils.setDimen(new float[]{initLaunch.layout.getWidth(), initLaunch.layout.getHeight()}, LaunchActivity.this);
                initLaunch.addLogo();
                run();
            }
        });
    }

    /**
     * A signed-in user goes on only when checkToken returns true. When it returns false, a token
     * refresh is already running, and its success calls run again, arriving back here with isValid
     * set.
     */
    private void runSystem() {
        isValid = true;
        if (Utils.isSigned(this)) {
            if (checkToken()) {
                if (getIntent().getStringExtra("TAG_ORDER") != null) {
                    Intent intent = new Intent("TAG_ORDER");
                    intent.putExtra("TAG_ORDER", getIntent().getStringExtra("TAG_ORDER"));
                    // sendBroadcastSync delivers the order to receivers already registered before
                    // it returns, so they get it before MainActivity is started.
                    LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
                }
                Intent mainIntent = new Intent(LaunchActivity.this, MainActivity.class);
                mainIntent.putExtra("TAG_ORDER", getIntent().getStringExtra("TAG_ORDER"));
                // REORDER_TO_FRONT brings an existing MainActivity in the task forward instead of
                // stacking a new one; the same order extra is passed to it.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(mainIntent);
                finish();
            }
        } else {
            Intent preLoginIntent = new Intent(LaunchActivity.this, PreLoginActivity.class);
            preLoginIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(preLoginIntent);
            finish();
        }
    }

    /**
     * Skips the request when already validated or skipping. Otherwise it points retry back at
     * itself, shows the waiting state and sends an empty UserModel to the versioning endpoint.
     */
    private void checkVersion() {
        if (isValid || skip)
            runSystem();
        else {
            initLaunch.progressView.setInterface(new ProgressView.RetryInterface() {
                @Override
                public void onRetry() {
                    checkVersion();
                }
            });
            initLaunch.progressView.showProgress(ProgressView.TYPE_WAITING);
            new Rest(this).versioning(new UserModel(), new RestInterface() {
                @Override
                public void onResponse(String response) {
                    if (!isClosed)
                        if (response != null) {
                            try {
                                // A parse failure or a null model (isUpdate then throws) lands in
                                // the catch, which logs the error and the raw response and falls
                                // through to onError(null).
                                VersioningModel model = new Gson().fromJson(response, VersioningModel.class);
                                // An update hides the progress and shows the blocking update
                                // dialog; otherwise the flow goes on to routing.
                                if (model.isUpdate()) {
                                    initLaunch.progressView.hideProgress();
                                    updateSystem();
                                } else
                                    runSystem();
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.log("Launch_handshake_response", e.getMessage(), LaunchActivity.this);
                                LogUtils.log("Launch_handshake_response", response, LaunchActivity.this);
                                onError(null);
                            }
                        }
                }

                @Override
                public void onError(String error) {
                    if (!isClosed) {
                        initLaunch.progressView.showProgress(ProgressView.TYPE_ERROR);
                        ErrorUtil.classify(error, initLaunch.progressView);
                    }
                }

                @Override
                public void onInternet() {
                    if (!isClosed)
                        initLaunch.progressView.showProgress(ProgressView.TYPE_INTERNET);
                }
            });
        }
    }

    /**
     * The positive button gets a null listener here and its own click listener in onShow. A
     * listener set directly on the button stops AlertDialog from dismissing itself, so with
     * cancelling also off the dialog stays up after the link is opened.
     */
    private void updateSystem() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("آپدیت کنید", null)
                .setTitle("نسخه جدید").setMessage("برای استفاده از برنامه نیاز به نسخه جدید دارید.");
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openUrl();
                    }
                });
            }
        });
        DialogUtil.show(dialog, this);
    }

    /**
     * Tries Chrome first; if Chrome is absent, ActivityNotFoundException clears the package so any
     * app that handles the URL can open it. NEW_TASK lets the browser start in its own task.
     */
    private void openUrl() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Attributes.URL));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.chrome");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            intent.setPackage(null);
            startActivity(intent);
        }
    }

    /**
     * Returns true when the stored and current push tokens are equal or both null. Otherwise it
     * starts a refresh and returns false at once. Example: stored "a", current "b" leads to
     * refreshToken, which on success stores "b" and calls run; the next call then finds them
     * equal. One null and one non-null also counts as a mismatch.
     */
    private boolean checkToken() {
        final UserModel user = UserInstance.getUser(this);
        final String newToken = Utils.getToken(this);
        final String oldToken = user.getPush_notif_identifier();
        if ((oldToken != null && newToken != null && oldToken.equals(newToken)) || oldToken == null && newToken == null)
            return true;
        else {
            initLaunch.progressView.setInterface(new ProgressView.RetryInterface() {
                @Override
                public void onRetry() {
                    checkToken();
                }
            });
            initLaunch.progressView.showProgress(ProgressView.TYPE_WAITING);
            new Rest(this).refreshToken(oldToken, newToken, UserInstance.getUser(this), new RestInterface() {
                @Override
                public void onResponse(String response) {
                    if (!isClosed) {
                        // Updates the user object read at the start of this call, then saves it,
                        // so the next comparison sees the new token.
                        user.setPush_notif_identifier(newToken);
                        UserInstance.saveUser(user, LaunchActivity.this);
                        run();
                    }

                }

                @Override
                public void onError(String error) {
                    if (!isClosed) {
                        initLaunch.progressView.showProgress(ProgressView.TYPE_ERROR);
                        ErrorUtil.classify(error, initLaunch.progressView);
                    }
                }

                @Override
                public void onInternet() {
                    if (!isClosed)
                        initLaunch.progressView.showProgress(ProgressView.TYPE_INTERNET);
                }
            });
        }
        return false;
    }

    @Override
    public void finish() {
        // Set here as well as in onDestroy, because network callbacks can still arrive after
        // finish but before the activity is destroyed.
        isClosed = true;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        isClosed = true;
        super.onDestroy();
    }
}
