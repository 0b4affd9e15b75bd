/*
 * Shows one pager page per vehicle type, each inflated from the vehicletypeitem layout with a
 * title, picture, description and arrows that ask the SpecificationPanel to swipe. instantiateItem
 * sizes the picture from dimen[0], loads it with Picasso and fades disabled types. The container
 * is cast to ViewPager when pages are added and removed, and page roots are cast to LinearLayout
 * in isViewFromObject and destroyItem. setContext swaps the context used for inflating and loading
 * in later instantiateItem calls.
 */
package ir.telritec.badpa.adaptor;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.init.panel.SpecificationPanel;
import ir.telritec.badpa.model.VehicleModel;
import ir.telritec.badpa.util.VehicleTypeFragment;

public class VehicleTypeAdaptor extends PagerAdapter{
    private VehicleTypeFragment vehicleTypeFragment;

    private SpecificationPanel panel;
    private Context context;
    private VehicleModel vehicles[];
    private float dimen[];
    int ItemsCount = 3;
    LayoutInflater inflater;

    final int LIST_ID = 100;
    public final int ID = 1234500;
    /**
     * Page ids start here: each page gets VEHICLETYPE_FRAME_ID plus its position, e.g. position 2
     * gets 999902.
     */
    private static final int VEHICLETYPE_FRAME_ID = 999900;

    public VehicleTypeAdaptor(Context context, SpecificationPanel panel, VehicleModel vehicles[], float dimen[]) {
        super();
        this.context = context;
        this.vehicles = vehicles;
        this.dimen = dimen;
        this.panel = panel;
    }


    @Override public int getCount() {
        return vehicles.length;
    }

    @Override public boolean isViewFromObject(View view, Object object) {
        // The cast throws if a page root is not a LinearLayout, so the inflated layout's root has
        // to be one.
        return view == ((LinearLayout) object);
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((LinearLayout) object);
    }

    public void setContext(RequestActivity context) {
        this.context = context;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The inflater is fetched again on each call, so a context set through setContext takes
        // effect from the next page built.
        inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.vehicletypeitem, container,
                false);

        // The rightArrowImage view is hidden on the last page and otherwise calls
        // swipeRight. The leftArrowImage view is hidden on the first page and otherwise calls
        // swipeLeft.
        ImageView leftArrow = itemView.findViewById(R.id.leftArrowImage);
        ImageView rightArrow = itemView.findViewById(R.id.rightArrowImage);

        if (position == vehicles.length - 1) {
            rightArrow.setVisibility(View.INVISIBLE);
        } else {
            rightArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    panel.swipeRight();
                }
            });
        }

        if (position == 0) {
            leftArrow.setVisibility(View.INVISIBLE);
        } else {
            leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                panel.swipeLeft();
            }
        });
        }


        TextView vehicleTypeText = itemView.findViewById(R.id.vehicleText);
        ImageView image = itemView.findViewById(R.id.vehicleImage);
        TextView description = itemView.findViewById(R.id.descriptionText);

        // The picture is one fifth of dimen[0] wide and fills the height. The cast applies before
        // the division, so 1080 gives 216, and 1083 also gives 216 by integer division.
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams((int)dimen[0]/5, LinearLayout.LayoutParams.MATCH_PARENT);
        // These copy the inflated views' current layout params, so gravity and margins are changed
        // on the copies and then set back below.
        LinearLayout.LayoutParams itemViewParams = new LinearLayout.LayoutParams(itemView.getLayoutParams());
        LinearLayout.LayoutParams vehicleTypeTextParams = new LinearLayout.LayoutParams(vehicleTypeText.getLayoutParams());
        LinearLayout.LayoutParams descriptionTextParams = new LinearLayout.LayoutParams(description.getLayoutParams());

        // The start margin is dimen[0] / 8 truncated, e.g. 1080 gives 135, with 5 on the other
        // three sides.
        imageViewParams.setMargins((int)(dimen[0]/8.0f), 5, 5, 5);
        imageViewParams.gravity = Gravity.START|Gravity.CENTER_VERTICAL;
        image.setLayoutParams(imageViewParams);

        vehicleTypeText.setText(vehicles[position].title);
        // A failed download shows the def_sig mipmap, and fit scales the picture to the view.
        Picasso.with(context).load(vehicles[position].URL)
                .error(R.mipmap.def_sig).fit().into(image);
        Log.d("Picasso", "Downloading from : " + vehicles[position].URL);

        itemView.setBackgroundColor(Color.WHITE);

        itemViewParams.gravity = Gravity.CENTER;
        itemView.setLayoutParams(itemViewParams);

        vehicleTypeTextParams.rightMargin = 40;
        vehicleTypeTextParams.topMargin = 10;
        vehicleTypeTextParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;

        descriptionTextParams.rightMargin = 20;
        descriptionTextParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;

        vehicleTypeText.setLayoutParams(vehicleTypeTextParams);
        description.setLayoutParams(descriptionTextParams);


        description.setText(vehicles[position].description);
        // getTextSize returns pixels while setTextSize(float) reads scaled pixels, so the
        // description gets the title's pixel size divided by 2.4, e.g. 48 px gives 20.
        description.setTextSize(vehicleTypeText.getTextSize()/2.4f);

        // Disabled types still get a page, drawn at 70% opacity on the page, picture and
        // description, and their arrows are wired the same way.
        if(!vehicles[position].enabled) {
            itemView.setAlpha(0.7f);
            image.setAlpha(0.7f);
            description.setAlpha(0.7f);
        }
        itemView.setId(VEHICLETYPE_FRAME_ID + position);

        ((ViewPager) container).addView(itemView);

        return itemView;
    }
}
