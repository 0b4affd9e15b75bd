/*
 * Builds and fills the cards of a shipment list shown in a RecyclerView, with every view made in
 * code. createView assembles each card from small helper methods and tags its parts with fixed
 * integer IDs, which ViewHolder looks up again. onBindViewHolder then takes the current ride of
 * each ShipmentModel and sets its texts, colours, badges and listeners. Distances to the driver
 * are fetched asynchronously through ETADistance, stored on the model and shown on a later bind
 * triggered by notifyItemChanged. The complaint button opens a popup menu and then a dialog whose
 * text, when long enough, is sent through Rest; a tap on the card passes the model to
 * MainActivity.
 */
package ir.telritec.badpa.adaptor;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.MainActivity;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.model.shipment.GeoLocationModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;
import ir.telritec.badpa.rest.ETADistance;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.DialogUtil;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.MultipleUtil;
import ir.telritec.badpa.util.SolarCalendar;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.AppButton;
import ir.telritec.badpa.view.Text;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class RecyclerAdaptor extends RecyclerView.Adapter<RecyclerAdaptor.ViewHolder> {
    /**
     * The caller's list itself is kept, not a copy, so getItemCount, binding and the distance
     * callback all read the same list.
     */
    private ArrayList<ShipmentModel> list;
    private int padding;
    /**
     * dimen[0] is taken as the available width in pixels; the other entries are not read here.
     */
    private float[] dimen;
    private MainActivity context;
    private int margin;
    private int height;
    private int width;
    private int status_size;
    private int form_size;
    private int line_size;
    private int icon_size;
    private int top;
    private int rate;
    private int multiple;
    private int margin_small;

    /**
     * View IDs set in the create helpers and found again in ViewHolder; a card's views must not
     * share an ID, or findViewById could return the wrong view.
     */
    private static final int MULTIPLE = 2222555;
    private static final int CLICKABLE = 2218866;
    private static final int STATUS_TEXT = 824836;//should be unique
    private static final int RATE = 14896665;//should be unique
    private static final int SOURCE = 99354;//should be unique
    private static final int DESTINATION = 99374;//should be unique
    private static final int COMMENT = 874222;//should be unique
    private static final int STATUS_LOGO = 485896;//should be unique
    private static final int STATUS_FORM = 2170027;//should be unique
    private static final int STATUS_COMPLAIN = 415226;//should be unique
    private static final int MAP_LOGO = 8427400;//should be unique

    private SolarCalendar calendar;


    /**
     * All sizes are computed once, here, and reused for every card. With dimen[0] = 1080 and
     * margin = 30, width is 1020, status_size is 27 * 1020 / 60 = 459 and form_size is 561, so the
     * status and detail columns together fill the card width.
     */
    public RecyclerAdaptor(MainActivity context, float[] dimen, ArrayList<ShipmentModel> list) {
        this.context = context;
        this.dimen = dimen;
        this.list = list;
        margin = ViewUtil.toPx(10, context);
        margin_small = ViewUtil.toPx(5, context);
        padding = ViewUtil.toPx(5, context);
        line_size = ViewUtil.toPx(1, context);
        icon_size = ViewUtil.toPx(28, context);
        height = ViewUtil.toPx(100, context);
        width = (int) (dimen[0] - margin * 2);
        status_size = (int) (27.0F * width / 60.0F);
        form_size = width - status_size;
        top = ViewUtil.toPx(23, context);
        rate = ViewUtil.toPx(20, context);
        multiple = ViewUtil.toPx(30, context);
        calendar = new SolarCalendar();
    }


    /**
     * Holds the card's parts, found by the same ID constants the builders assign, so binding does
     * not search the tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View clickable;
        Text source;
        Text status;
        Text shipment_status;
        Text destination;
        Text payment;
        AppButton complain;
        View map;
        RelativeLayout form;
        View rate;
        Text multiple;

        public ViewHolder(View v) {
            super(v);
            clickable = v.findViewById(CLICKABLE);
            status = v.findViewById(STATUS_TEXT);
            source = v.findViewById(SOURCE);
            shipment_status = v.findViewById(STATUS_LOGO);
            destination = v.findViewById(DESTINATION);
            payment = v.findViewById(COMMENT);
            complain = v.findViewById(STATUS_COMPLAIN);
            map = v.findViewById(MAP_LOGO);
            form = v.findViewById(STATUS_FORM);
            rate = v.findViewById(RATE);
            multiple = v.findViewById(MULTIPLE);
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each call builds a fresh card in code; the view type only chooses its margins.
        return new ViewHolder(createView(viewType));
    }


    /**
     * Type 1 (only position 0, see getItemViewType) gets a top margin, all others get none, so the
     * first card is inset from the top and later cards are spaced only by the previous card's
     * bottom margin.
     */
    private View createView(int viewType) {
        CardView view = new CardView(context);
        view.setRadius(0);
        if (Build.VERSION.SDK_INT >= 21) view.setElevation(2);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

        if (viewType == 0) {
            p.setMargins(margin, 0, margin, margin);
        } else {
            p.setMargins(margin, margin, margin, margin);
        }
        view.setLayoutParams(p);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The status column goes first and the detail column second in the horizontal row.
        layout.addView(statusForm());
        layout.addView(detailForm());
        // The clickable overlay is added before the complaint button and the content row, so it
        // sits underneath them in the FrameLayout order and receives the card tap set in
        // onBindViewHolder.
        view.addView(clickable());
        view.addView(complain());
        view.addView(layout);

        return view;
    }

    /**
     * Covers the whole card so that a tap anywhere not taken by another view reaches the listener
     * set in onBindViewHolder.
     */
    private View clickable() {
        View view = new View(context);
        view.setId(CLICKABLE);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ViewUtil.setBackground(view, context);
        if (Build.VERSION.SDK_INT >= 21) view.setElevation(1);
        return view;
    }

    /**
     * Right-hand column of width form_size, holding the map icon and the
     * source/destination/comment texts.
     */
    private View detailForm() {
        RelativeLayout layout = new RelativeLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(form_size, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        layout.addView(mapLogo());
        layout.addView(field());
        layout.setPadding(margin, 0, margin, 0);
        return layout;
    }

    /**
     * Vertically centred and placed left of the map icon, so the texts end where the icon begins.
     */
    private View field() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.LEFT_OF, MAP_LOGO);
        layout.setLayoutParams(params);
        layout.addView(text(SOURCE));
        layout.addView(line());
        layout.addView(text(DESTINATION));
        layout.addView(text(COMMENT));
        return layout;
    }

    /**
     * A square icon whose side is 8/30 of the card height; with height 300 that is 80 pixels. It
     * starts hidden.
     */
    private View mapLogo() {
        int height = (int) (8.0F * this.height / 30.0F);
        int width = height;
        View view = new View(context);
        view.setId(MAP_LOGO);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(width, height);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.leftMargin = margin;
        p.topMargin = top;
        p.rightMargin = -margin;
        // This assignment replaces the left margin set a few lines above.
        p.leftMargin = -margin / 3;
        view.setLayoutParams(p);
        view.setVisibility(View.GONE);
        return view;
    }

    /**
     * Left column of width status_size, on which getBackgroundForm later sets the state colour; it
     * carries the status text, the small status label, the rate marker and the multiple badge.
     */
    private View statusForm() {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setId(STATUS_FORM);
        if (Build.VERSION.SDK_INT >= 21) layout.setElevation(2);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(status_size, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        layout.addView(statusText());
        layout.addView(status());
        layout.addView(rate());
        layout.addView(multiple());
        return layout;
    }

    /**
     * Circular badge in the bottom-right corner of the status column, filled by setMultiple with
     * text such as "2/3".
     */
    private View multiple() {
        Text textView = new Text(context);
        textView.setId(MULTIPLE);
        if (Build.VERSION.SDK_INT >= 21) textView.setElevation(5);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(multiple, multiple);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0, 0, margin_small, margin_small);
        textView.setLayoutParams(params);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
        textView.setTextColor(Color.DKGRAY);
        textView.setSingleLine();
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundResource(R.drawable.white_circle);
        return textView;
    }

    /**
     * Square marker in the bottom-left corner, shown by onBindViewHolder only for delivered rides
     * that have no rating yet.
     */
    private View rate() {
        View view = new View(context);
        view.setId(RATE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rate, rate);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Small single-line label at the top-left, filled by setShipmentStatus.
     */
    private View status() {
        Text text = new Text(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        text.setLayoutParams(params);
        text.setId(STATUS_LOGO);
        text.setSingleLine();
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
        return text;
    }

    /**
     * Bottom-left square button of size icon_size; it starts hidden and its listener opens the
     * complaint popup.
     */
    private View complain() {
        AppButton button = new AppButton(context, true);
        if (Build.VERSION.SDK_INT >= 21) button.setElevation(2);
        button.setId(STATUS_COMPLAIN);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(icon_size, icon_size);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        button.setLayoutParams(params);
        button.setVisibility(View.GONE);
        return button;
    }

    /**
     * Fills the whole status column, centred, and holds the price, date and time span from
     * getStatus.
     */
    private View statusText() {
        Text text = new Text(context);
        text.setId(STATUS_TEXT);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        text.setLayoutParams(params);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        text.setGravity(Gravity.CENTER);
        return text;
    }

    /**
     * Thin grey divider between source and destination, line_size high with twice that above and
     * below.
     */
    private View line() {
        View view = new View(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, line_size);
        p.setMargins(0, line_size * 2, 0, line_size * 2);
        view.setLayoutParams(p);
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }

    /**
     * Right-aligned single-line text cut with an ellipsis at the end. COMMENT gets a smaller grey
     * style and a small top margin; SOURCE and DESTINATION share the larger dark style.
     */
    private View text(int id) {
        Text tv = new Text(context);
        tv.setId(id);
        tv.setGravity(Gravity.RIGHT);
        tv.setSingleLine();
        tv.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (id == COMMENT) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.5f);
            tv.setTextColor(Color.GRAY);
            params.topMargin = margin_small;
        } else {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            tv.setTextColor(Color.DKGRAY);
        }
        tv.setLayoutParams(params);

        return tv;
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ShipmentModel model = list.get(position);
        // Only the ride chosen by MultipleUtil.getCurrentRide is shown, even when the shipment
        // holds several rides.
        final DetailModel ride = MultipleUtil.getCurrentRide(model);
        // When there is no current ride, only these five texts are set and the click listeners
        // dropped before returning. Colours, icons and badges keep what the recycled holder showed.
        if (ride == null) {
            holder.source.setText("نامشخص!");
            holder.status.setText("نامشخص!");
            holder.payment.setText("نامشخص!");
            holder.destination.setText("نامشخص!");
            holder.shipment_status.setText("نامشخص!");
            holder.complain.setOnClickListener(null);
            holder.clickable.setOnClickListener(null);
            return;
        }
        holder.destination.setText(getLocation(ride.getReceiver_geo()));
        holder.source.setText(getLocation(ride.getSender_geo()));
        holder.payment.setText(getPayment(ride.getWho_pays(), ride));
        // model.getDistance() holds a result fetched earlier by getDistance, or null; getStatus
        // may clear it or start a new fetch.
        holder.status.setText(getStatus(ride, model, model.getDistance()));
        setShipmentStatus(holder.shipment_status, ride.getStatus());
        setMultiple(holder.multiple, model);
        // One colour is used for both texts so they stay readable on the background picked by
        // getBackgroundForm for the same status.
        int color = getTextColor(ride);
        holder.status.setTextColor(color);
        holder.shipment_status.setTextColor(color);
        holder.map.setBackgroundResource(getMapResource(ride));
        holder.complain.setResource(getComplainResource(ride));
        holder.form.setBackgroundResource(getBackgroundForm(ride));

        // Listeners are set anew on each bind so that a recycled holder acts on the model of its
        // current position.
        holder.complain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(view, model);
            }
        });
        holder.clickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelect(model);
            }
        });
        // The status check before equals keeps a null status from throwing.
        if (ride.getRating() == 0 && ride.getStatus() != null && ride.getStatus().equals("delivered")) {
            holder.rate.setVisibility(View.VISIBLE);
        } else {
            holder.rate.setVisibility(View.GONE);
        }

    }

    /**
     * The badge shows "ride number/size", for example "2/3" for the second of three rides, only
     * when the shipment has several rides and MultipleUtil.isInGoing holds; otherwise it is
     * removed from layout.
     */
    private void setMultiple(TextView multiple, ShipmentModel model) {
        if (MultipleUtil.isMultiple(model) && MultipleUtil.isInGoing(model)) {
            multiple.setVisibility(View.VISIBLE);
            multiple.setText((MultipleUtil.getRideNumber(model)) + "/" + (MultipleUtil.getSize(model)));
        } else {
            multiple.setVisibility(View.GONE);
        }
    }

    private int getTextColor(DetailModel ride) {
        // Finished or failed rides get dark text on the gray form, and all others (a null status
        // too) get white text on the mode colour.
        if (ride != null && ride.getStatus() != null && (ride.getStatus().equals("cancelled") ||
                ride.getStatus().equals("notfound") || ride.getStatus().equals("delivered")
                || ride.getStatus().equals("not_found_receiver") || ride.getStatus().equals("not_found_sender")))
            return Color.DKGRAY;
        else return Color.WHITE;
    }

    /**
     * Uses the same five finished or failed statuses as getTextColor, so dark text always meets
     * the gray background; other rides take the colour from AppmodeUtil.getStatusElse().
     */
    private int getBackgroundForm(DetailModel ride) {

        if ((ride != null && ride.getStatus() != null && (ride.getStatus().equals("cancelled") || ride.getStatus().equals("notfound") ||
                ride.getStatus().equals("not_found_receiver") || ride.getStatus().equals("not_found_sender"))) ||
                (ride != null && "delivered".equals(ride.getStatus()))) {
            return R.color.status_gray;
        } else {
            return AppmodeUtil.getStatusElse();
        }
    }

    /**
     * The four failed statuses give black; every other status, delivered and null included, gives
     * white.
     */
    private int getComplainResource(DetailModel ride) {
        if (ride != null && ride.getStatus() != null && (ride.getStatus().equals("cancelled") ||
                ride.getStatus().equals("notfound") || ride.getStatus().equals("not_found_receiver") ||
                ride.getStatus().equals("not_found_sender")))
            return R.color.black;
        else
            return R.color.white;
    }


    /**
     * The map icon gets the same black for every ride.
     */
    private int getMapResource(DetailModel ride) {
        return R.color.black;
    }


    /**
     * Builds the price, date and time lines, plus a distance line for rides in progress. A sum of
     * driver latitude and longitude of 0.0 is treated as having no driver position, and a null
     * status also takes the first branch, so getDistance is only reached with a non-null status
     * its switch can use.
     */
    private SpannableString getStatus(DetailModel ride, ShipmentModel model, String distance) {
        String text;
        if ((model.getDriver_lat() + model.getDriver_lng()) == 0.0 || (ride.getStatus() == null || ride.getStatus().equals("cancelled") || ride.getStatus().equals("notfound") ||
                ride.getStatus().equals("delivered") || ride.getStatus().equals("not_found_receiver") ||
                ride.getStatus().equals("not_found_sender"))) {
            text = getPrice(model) + "\n" +
                    getDate(ride.getCreated_date_millisecond()) + "\n" +
                    getTime(ride);

        } else {
            // This branch ends in a line break, so the fourth line holds the distance when one is
            // known and stays empty otherwise.
            text = getPrice(model) + "\n" +
                    getDate(ride.getCreated_date_millisecond()) + "\n" +
                    getTime(ride) + "\n";
            if (distance != null) {
                text += distance;
                // The fetched distance is shown once and then cleared from the model, so a later
                // bind of this item starts a new request.
                model.setDistance(null);
            } else {
                // No distance yet: a request is started and the item is rebound from its callback,
                // while this bind shows the three lines plus the empty fourth.
                getDistance(ride, model);
            }
        }
        SpannableString span = new SpannableString(text);
        // Text before the first space or line break keeps the view's 20dip size, from there on it
        // is 12dip, and the distance itself is 8dip. For "12,500 تومان\n…", only "12,500" stays
        // large; an unknown price "نامشخص!" stays large whole.
        if (distance != null && text.contains(distance)) {
            span.setSpan(new AbsoluteSizeSpan(12, true),
                    text.split("[ \n]")[0].length(), text.indexOf(distance), 0);
            span.setSpan(new AbsoluteSizeSpan(8, true),
                    text.indexOf(distance), text.length(), 0);

        } else {
            span.setSpan(new AbsoluteSizeSpan(12, true),
                    text.split("[ \n]")[0].length(), text.length(), 0);
        }
        return span;
    }

    /**
     * Only the five in-progress statuses fetch a distance; any other status does nothing. The
     * distance runs from the driver's position to the sender's, whose coordinates are stored as
     * strings and parsed with Double.valueOf.
     */
    private void getDistance(final DetailModel ride, final ShipmentModel model) {
        switch (ride.getStatus()) {
            case "assigned":
            case "pickedup":
            case "packet_delivered":
            case "arrived_receiver":
            case "arrived_sender":
                LatLng driver = new LatLng(model.getDriver_lat(), model.getDriver_lng());
                LatLng sender = new LatLng(Double.valueOf(ride.getSender_lat()), Double.valueOf(ride.getSender_lng()));
                ETADistance.getDistance(context, new LatLng[]{driver, sender}, new ETADistance.CallBack() {
                    @Override
                    public void onResult(String result) {
                        // The list is searched by tracking code so that the item is redrawn at its
                        // current index, even if positions changed while the request was running.
                        for (ShipmentModel shipmentModel : list) {
                            if (shipmentModel.getTracking_code() != null && model.getTracking_code() != null && model.getTracking_code().equals(shipmentModel.getTracking_code())) {
                                model.setDistance(result);
                                notifyItemChanged(list.indexOf(shipmentModel));
                            }
                        }
                    }

                    @Override
                    public void onError() {
                        // On failure the same request is made again with the same ride and model.
                        getDistance(ride, model);
                    }
                });
                break;
        }
    }

    /**
     * A negative price from MultipleUtil.getPrice shows the unknown placeholder. Otherwise it is
     * grouped in US format, with commas and a dot, before the currency word: 12500 becomes
     * "12,500" and 12500.5 becomes "12,500.5".
     */
    private String getPrice(ShipmentModel model) {
        double price = MultipleUtil.getPrice(model);
        if (price < 0) {
            return "نامشخص!";
        } else {
            return NumberFormat.getNumberInstance(Locale.US).format(price) + " تومان";

        }
    }

    /**
     * A missing creation time gives the placeholder. A delivered ride with a delivery time shows
     * both times joined by an arrow; any other ride shows only the creation time.
     */
    private String getTime(DetailModel model) {
        if (model.getCreated_date_millisecond() == null) {
            return "نامشخص!";
        } else if (model.getStatus() != null && model.getStatus().equals("delivered") && model.getDelivery_date_millisecond() != null) {
            return calendar.getTime(model.getCreated_date_millisecond()) + " ⇨ " + calendar.getTime(model.getDelivery_date_millisecond());
        } else {
            return calendar.getTime(model.getCreated_date_millisecond());
        }
    }


    /**
     * Converts the millisecond string to a date with the solar calendar, or gives the placeholder
     * when it is null.
     */
    private String getDate(String created_date_millisecond) {
        return created_date_millisecond == null ? "نامشخص!" : calendar.getDate(created_date_millisecond);
    }


    /**
     * Keeps only the last comma-separated part of the known name, so "A, B, C" gives " C" with its
     * leading space. split never returns null; it returns an empty array only for a name made of
     * nothing but commas, and then the whole name is used.
     */
    private String getLocation(GeoLocationModel location) {
        String name;
        if (location == null || location.getKnownName() == null) {
            name = "ثبت نشده است";
        } else {
            String[] data = location.getKnownName().split(",");
            if (data == null || data.length == 0) {
                name = location.getKnownName();
            } else {
                name = data[data.length - 1];
            }
        }
        return name;
    }

    /**
     * Joins a fixed prefix, the payment method word and the payer. Only "receiver" picks the
     * receiver wording; null or any other value shows the sender as payer.
     */
    private String getPayment(String who_pays, DetailModel ride) {
        if (who_pays != null && who_pays.equals("receiver")) {
            return ("پرداخت" + getPayment(ride) + "توسط گیرنده");
        } else {
            return ("پرداخت" + getPayment(ride) + "توسط فرستنده");
        }
    }

    /**
     * Only "credit" selects the credit word and anything else, null included, selects cash. Both
     * words carry spaces on each side so they separate from the surrounding text.
     */
    private String getPayment(DetailModel ride) {
        if (ride.getPayment_method() != null && ride.getPayment_method().equals("credit"))
            return " اعتباری ";
        else
            return " نقدی ";
    }

    /**
     * The view is cleared first because the label is built with append. An unknown or null status
     * leaves just the trailing space.
     */
    private void setShipmentStatus(Text tv, String status) {
        tv.setText("");
        // String.valueOf turns a null status into the text "null", so the switch does not throw
        // and falls to default.
        switch (String.valueOf(status)) {
            case "registered":
                tv.append("ثبت شد");
                break;
            case "notfound":
                String name;
                // The wording for an absent courier depends on the app mode.
                if (AppmodeUtil.getAppmode().equals("gobaba")) {
                    name = "گوبابا";
                } else {
                    name = "پیک";
                }
                tv.append(name + " نبود");
                break;
            case "not_found_sender":
                tv.append("فرستنده نبود");
                break;
            case "cancelled":
                tv.append("لغو شده");
                break;
            case "reviewed":
                tv.append("بازبینی شد");
                break;
            case "packet_delivered":
                tv.append("در راه بازگشت");
                break;
            case "assigned":
                tv.append("در حال انجام");
                break;
            case "pickedup":
                tv.append("گرفته شد");
                break;
            case "arrived_receiver":
                tv.append("در مقصد");
                break;
            case "not_found_receiver":
                tv.append("گیرنده نبود");
                break;
            case "delivered":
                tv.append("تحویل شد");
                break;
            case "arrived_sender":
                tv.append("در مبدأ");
                break;
            default:
                break;
        }
        tv.append(" ");
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row gets type 1, so createView gives it the extra top margin.
        return (position == 0) ? 1 : 0;
    }


    /**
     * Any item chosen from the menu opens the complaint dialog; returning false does not mark the
     * click as handled.
     */
    private void showPopup(View view, final ShipmentModel model) {
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.setGravity(Gravity.BOTTOM);
        popupMenu.inflate(R.menu.main);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                pop(model);
                return false;
            }
        });
        popupMenu.show();
    }

    private void pop(final ShipmentModel model) {
        final View view = createPopView();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // setMessage is called twice; the later call at the end of the chain sets the text that
        // shows.
        builder.setCancelable(true)
                .setMessage("")
                .setView(view)
                .setPositiveButton("ثبت", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        })
                .setMessage("شکایت شما در صف بررسی قرار میگیرد.");
        final AlertDialog dialog = builder.create();
        DialogUtil.show(dialog, context);
        // The positive button only exists once the dialog is shown, so the listener is replaced
        // after DialogUtil.show; the try keeps a failure here from escaping, leaving the default
        // button listener in place.
        try {
            // replaces the default listener so the dialog stays open when the text is too short
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    EditText text = view.findViewById(COMPLAINT_TEXT_ID);

                    // The text must be longer than 10 characters, so exactly 10 is rejected with a
                    // toast and the dialog stays open.
                    if (text != null && text.getText().length() > 10) {
                        complaint(model, text.getText().toString(), dialog);
                    } else {
                        Toast.makeText(context, "متن شکایت کافی نیست!", Toast.LENGTH_LONG).show();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looked up in the dialog's own view, so it only has to differ from the other IDs inside that
     * view.
     */
    private static final int COMPLAINT_TEXT_ID = 84240005;//should be unique
    /**
     * A multi-line field of up to five lines, right-aligned and inset by the card margins, inside
     * a vertical layout used as the dialog view.
     */
    private View createPopView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText editText = new EditText(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = margin * 2;
        p.bottomMargin = margin * 2;
        p.rightMargin = margin;
        p.leftMargin = margin;
        editText.setLayoutParams(p);
        editText.setId(COMPLAINT_TEXT_ID);
        editText.setEllipsize(TextUtils.TruncateAt.END);
        editText.setHintTextColor(Color.GRAY);
        editText.setTextColor(Color.DKGRAY);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
        editText.setSingleLine(false);
        editText.setMaxLines(5);
        editText.setGravity(Gravity.RIGHT);
        ViewUtil.set(editText, context);
        editText.setHint("متن شکایت را وارد کنید");
        layout.addView(editText);
        return layout;
    }


    /**
     * Sends the text with the current user and the shipment's tracking code. The dialog is
     * dismissed only on success; on an error or a connection problem it stays open so the text can
     * be sent again.
     */
    private void complaint(ShipmentModel model, String msg, final DialogInterface dialog) {
        new Rest(context).complaint(msg, UserInstance.getUser(context), new RestInterface() {
            @Override
            public void onResponse(String response) {
                Toast.makeText(context, "شکایت شما در سیستم ثبت شد.", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }

            @Override
            public void onError(String message) {
                // Errors are classified against the main screen's progress view, read from the
                // activity's initMain field.
                ErrorUtil.classify(message, context.initMain.progressView);
            }

            @Override
            public void onInternet() {
                Toast.makeText(context, "ارتباط برقرار نیست.", Toast.LENGTH_LONG).show();
            }
        }, model.getTracking_code());
    }


    /**
     * A card tap hands the shipment to the activity's redirect with false as its second argument.
     */
    private void onSelect(ShipmentModel model) {
        context.redirect(model, false);
    }


}
