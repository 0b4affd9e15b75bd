/*
 * Shows a dialog form for saving a picked map point as a named address and sends it to the server.
 * onMapSelect stores the point, its geo model, the shared ProgressView and the host activity, then
 * builds the form through createView. As the user types, each edit field writes its text into one
 * of the pelak, vahed, name, detail and receiverCellphone fields. The submit bar calls
 * sendRequest, which validates the input, puts ProgressView into waiting mode and posts an
 * AddressModel through Rest.addAddress. Success closes the dialog and then runs either the
 * activity's setResult or a toast, followed by the optional ResultHandler; errors go back to
 * ProgressView, whose retry button runs sendRequest again.
 */
package ir.telritec.badpa.view;

import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import ir.telritec.badpa.activity.MapBaseActivity;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.model.shipment.GeoLocationModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.DialogUtil;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;

public class BookmarkView {

    /**
     * Screen dimensions from Utils.getDimen; createView uses only index 0, as the width split
     * between the pelak and vahed columns.
     */
    private float[] dimen;
    private MapBaseActivity context;
    /**
     * Kept between calls so that onMapSelect can tell whether its dialog is still showing.
     */
    private AlertDialog dialog;
    private ProgressView progressView;
    private LatLng latLng;
    private GeoLocationModel model;
    /**
     * 8 dp converted to pixels; every label, field and column spacing is a multiple of it.
     */
    private int margin;
    private int toolbar_size;
    /**
     * Chooses what happens after a successful save, and is also passed through to Rest.addAddress.
     */
    private boolean isLoaded;
    private ResultHandler resultHandler;

    /**
     * Form values, written by the text watchers on every edit and read back by editText to prefill
     * a rebuilt form. Because they live on this object, reopening the dialog from the same
     * BookmarkView shows earlier input.
     */
    private String pelak;
    private String vahed;
    private String name;
    private String detail;
    private String receiverCellphone;


    /**
     * All arguments are stored before the null checks, so even a call that stops early replaces
     * the values a later sendRequest will read. A missing argument shows a toast and builds no
     * dialog.
     */
    public void onMapSelect(LatLng latLng, GeoLocationModel model, ProgressView progressView, MapBaseActivity context, boolean isLoaded, ResultHandler resultHandler) {
        this.latLng = latLng;
        this.model = model;
        this.progressView = progressView;
        this.context = context;
        this.toolbar_size = ViewUtil.toolbarSize(context);
        this.margin = ViewUtil.toPx(8, context);
        this.isLoaded = isLoaded;
        this.resultHandler = resultHandler;
        this.dimen = Utils.getDimen(context);

        if (latLng == null) {
            Toast.makeText(context, "در حال بارگیری ...", Toast.LENGTH_SHORT).show();
            return;
        } else if (model == null) {
            Toast.makeText(context, "در حال بارگیری ...", Toast.LENGTH_SHORT).show();
            return;
        } else if (progressView == null) {
            Toast.makeText(context, "در حال بارگیری ...", Toast.LENGTH_SHORT).show();
            return;
        } else if (context == null) {
            Toast.makeText(context, "در حال بارگیری ...", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A new dialog is built only when none exists or the last one is no longer showing, so
        // repeated map taps do not stack dialogs.
        if (dialog == null || !dialog.isShowing()) {
            dialog = builder.create();

            // This listener is handed through createView to the button bar, so tapping the bar
            // runs sendRequest.
            dialog.setView(createView(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendRequest();
                }
            }));
            DialogUtil.show(dialog, context);
        }
    }

    /**
     * Only the name, latLng and model are required; a name that is null or "" is rejected. pelak,
     * vahed, phone and detail are sent as they are, possibly null.
     */
    private void sendRequest() {
        if (name == null || name.length() == 0) {
            Toast.makeText(context, "نام این آدرس مشخص نشده است", Toast.LENGTH_SHORT).show();
            return;
        }
        if(latLng == null) {
            Toast.makeText(context, "مکان مشخص نشده است", Toast.LENGTH_SHORT).show();
            return;
        } else if(model == null) {
            Toast.makeText(context, "مکان مشخص نشده است", Toast.LENGTH_SHORT).show();
            return;
        }

        // The retry hook is set again on every call, so the ProgressView retry button repeats this
        // request using the form values current at that moment.
        progressView.setInterface(new ProgressView.RetryInterface() {
            @Override
            public void onRetry() {
                sendRequest();
            }
        });
        // In waiting mode ProgressView shows the spinner whether or not a retry hook is set.
        progressView.showProgress(ProgressView.TYPE_WAITING);

        UserModel user = UserInstance.getUser(context);

        // AddressModel is an inner class, so an outer AddressListModel instance is created just to
        // construct it.
        final AddressListModel.AddressModel address = new AddressListModel().new AddressModel();
        address.setPelak(pelak);
        address.setVahed(vahed);
        address.setPhone(receiverCellphone);
        address.setName(name);
        address.setDetails(detail);
        address.setLat(latLng.latitude);
        address.setLng(latLng.longitude);
        address.setGeo_obj(model);
        address.setUser_mobile(user.getCellphone_no());

        Rest rest = new Rest(context);
        rest.addAddress(user, address, new RestInterface() {
            @Override
            public void onResponse(String result) {
                progressView.hideProgress();

                // Only name and detail are reset; pelak, vahed and receiverCellphone stay and
                // prefill the next form opened from this object.
                detail = null;
                name = null;

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // When isLoaded is true the host activity's setResult runs; otherwise a success
                // toast is shown. In both cases resultHandler runs afterwards if one is set.
                if (isLoaded)
                    context.setResult();
                else
                    Toast.makeText(context, "آدرس با موفقیت ثبت شد", Toast.LENGTH_SHORT).show();
                if (resultHandler != null)
                    resultHandler.onResult();
            }

            @Override
            public void onError(String error) {
                // Because a retry hook was set above, TYPE_ERROR makes ProgressView show its retry
                // dialog; the raw error text is then handed to ErrorUtil.classify with the same
                // ProgressView.
                progressView.showProgress(ProgressView.TYPE_ERROR);
                ErrorUtil.classify(error, progressView);
            }

            @Override
            public void onInternet() {
                progressView.showProgress(ProgressView.TYPE_INTERNET);
            }
        }, isLoaded);
    }

    /**
     * Builds a vertical form in this order: title, name label, name field, a row of two equal
     * columns (pelak label and field, vahed label and field), phone label and field, details label
     * and field, and the submit bar. The indexes passed to text() and editText() choose which
     * label or field is made. Each column is (dimen[0] - 2 * margin) / 2 wide; for example, 1080
     * px with a 24 px margin gives (1080 - 48) / 2 = 516 px.
     */
    private View createView(View.OnClickListener listener) {
        LinearLayout form = new LinearLayout(context);
        LinearLayout pelakColumn = new LinearLayout(context);
        LinearLayout vahedColumn = new LinearLayout(context);
        LinearLayout pelakVahedRow = new LinearLayout(context);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams((int) ((dimen[0] - margin * 2) / 2), ViewGroup.LayoutParams.MATCH_PARENT);

        form.setOrientation(LinearLayout.VERTICAL);
        pelakVahedRow.setOrientation(LinearLayout.HORIZONTAL);
        pelakColumn.setOrientation(LinearLayout.VERTICAL);
        vahedColumn.setOrientation(LinearLayout.VERTICAL);

        form.addView(text(0));
        form.addView(text(1));
        form.addView(editText(0));

        pelakColumn.addView(text(2));
        pelakColumn.addView(editText(1));
        // Both columns share this one LayoutParams instance, so any change to it affects both
        // columns.
        pelakColumn.setLayoutParams(columnParams);
        pelakColumn.setGravity(Gravity.CENTER);

        vahedColumn.addView(text(3));
        vahedColumn.addView(editText(2));
        vahedColumn.setLayoutParams(columnParams);
        vahedColumn.setGravity(Gravity.CENTER);

        pelakVahedRow.addView(pelakColumn);
        pelakVahedRow.addView(vahedColumn);
        pelakVahedRow.setLayoutParams(rowParams);

        form.addView(pelakVahedRow);
        form.addView(text(4));
        form.addView(editText(3));
        form.addView(text(5));
        form.addView(editText(4));
        form.addView(button(listener));

        return form;
    }

    /**
     * The type number must match in both switches: 0 is name, 1 pelak, 2 vahed, 3
     * receiverCellphone and 4 detail. It sets the margins, the hint, which stored value prefills
     * the field and which field the watcher updates. Type 4 gets a double bottom margin to
     * separate it from the submit bar. Any other number gets default margins, no prefill and a
     * watcher that stores nothing.
     */
    private View editText(int type) {
        AppCompatEditText text = new AppCompatEditText(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.DKGRAY);
        text.setHintTextColor(Color.GRAY);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        ViewUtil.set(text, context);

        switch (type) {
            case 0:
                params.setMargins(margin, margin, margin, margin);
                text.setHint("مثل : خانه، شرکت و ...");
                // The prefill happens before the watcher is attached, so setting the text here
                // does not trigger a write back.
                if (name != null)
                    text.setText(name);
                break;
            case 1:
                params.setMargins(margin, margin, margin, margin);
                if (pelak != null)
                    text.setText(pelak);
                break;
            case 2:
                params.setMargins(margin, margin, margin, margin);
                if (vahed != null)
                    text.setText(vahed);
                break;
            case 3:
                params.setMargins(margin, margin, margin, margin);
                if (receiverCellphone != null)
                    text.setText(receiverCellphone);
                break;
            case 4:
                params.setMargins(margin, margin, margin, margin * 2);
                text.setHint("مثل : نبش، در سبز و ...");
                if (detail != null)
                    text.setText(detail);
                break;
        }

        // The anonymous TextWatcher needs a final copy of the type.
        final int mode = type;
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                switch (mode) {
                    case 0:
                        name = s.toString();
                        break;
                    case 1:
                        pelak = s.toString();
                        break;
                    case 2:
                        vahed = s.toString();
                        break;
                    case 3:
                        receiverCellphone = s.toString();
                        break;
                    case 4:
                        detail = s.toString();
                        break;
                }
            }
        });

        text.setLayoutParams(params);
        return text;
    }

    /**
     * Mode 0 is the form title, with a larger size and double vertical margins; modes 1 to 5 are
     * the field labels in form order.
     */
    private View text(int mode) {
        Text text = new Text(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.DKGRAY);
        text.setSingleLine();

        switch (mode) {
            case 0:
                params.setMargins(0, margin * 2, 0, margin * 2);
                text.setText("مشخصات آدرس جدید");
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                break;
            case 1:
                params.setMargins(0, margin, 0, margin);
                text.setText("نام این آدرس:");
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                break;
            case 2:
                params.setMargins(0, margin, 0, margin);
                text.setText("پلاک:");
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                break;
            case 3:
                params.setMargins(0, margin, 0, margin);
                text.setText("واحد:");
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                break;
            case 4:
                params.setMargins(0, margin, 0, margin);
                text.setText("شماره گیرنده:");
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                break;
            case 5:
                params.setMargins(0, margin, 0, margin);
                text.setText("جزییات آدرس برای راننده:");
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                break;
        }

        text.setLayoutParams(params);

        return text;
    }

    /**
     * The bar is a RelativeLayout as tall as the toolbar and filled with the app colour. The
     * full-size text inside it carries the click listener, so a tap anywhere on the bar submits.
     * Elevation is set only on API 21 and above, because setElevation is not available earlier.
     */
    private View button(View.OnClickListener listener) {
        RelativeLayout view = new RelativeLayout(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setElevation(12);
        }
        LinearLayout.LayoutParams param_header = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size);
        view.setLayoutParams(param_header);
        view.setBackgroundResource(AppmodeUtil.getColor1());

        Text text = new Text(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        text.setLayoutParams(params);
        text.setGravity(Gravity.CENTER);
        ViewUtil.setBackground(text, context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        text.setText("اضافه کردن به آدرس ها");
        text.setOnClickListener(listener);
        text.setSingleLine();

        view.addView(text);

        return view;
    }

    /**
     * Called after a successful save, once the dialog is dismissed and the setResult-or-toast step
     * has run.
     */
    public interface ResultHandler {
        void onResult();
    }
}
