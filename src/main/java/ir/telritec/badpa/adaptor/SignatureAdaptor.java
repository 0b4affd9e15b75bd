/*
 * Pages through recipient signatures, one page per code in codes. Each page is a vertical layout
 * with a label above a square white image. Building the image starts a Rest request for that code,
 * and its callback later rewrites the label with the signer's name and number and loads the
 * picture with Picasso. The label and image are captured by the callback, so each answer updates
 * the page it was requested for.
 */
package ir.telritec.badpa.adaptor;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.model.ImageJson;
import ir.telritec.badpa.rest.Attributes;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.view.Text;

import java.util.ArrayList;

public class SignatureAdaptor extends PagerAdapter {
    private int signature_size, margin;
    private Context context;
    private ArrayList<String> codes;
    private float dimen[];
    private boolean isMultiple;

    public SignatureAdaptor(RequestActivity context, int signature_size, ArrayList<String> codes,
                            float[] dimen, int margin, boolean isMultiple) {
        // The given size is cut to five sixths and truncated, e.g. 600 gives 500 and 100 gives 83;
        // it is used as both width and height of the image.
        this.signature_size = (int) (5.0f * signature_size / 6.0f);
        this.context = context;
        this.codes = codes;
        this.dimen = dimen;
        this.margin = margin;
        this.isMultiple = isMultiple;
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
        View newView = createView(context, position);
        container.addView(newView, 0);
        return newView;
    }

    private View createView(Context context, int position) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);

        // The label is built first and handed to image so the network callback can rewrite it.
        Text signature = text(position);

        page.addView(signature);
        page.addView(image(signature, position));

        return page;
    }

    private View image(final Text text, final int position) {
        final ImageView imgSignature = new ImageView(context);
        imgSignature.setBackgroundResource(R.color.white);

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(signature_size, signature_size);
        // Half the margin below the image, matching the label's top and bottom margins.
        p.bottomMargin = margin / 2;
        p.gravity = Gravity.CENTER_HORIZONTAL;
        imgSignature.setLayoutParams(p);

        final Rest rest = new Rest(context);
        // The error and no-internet callbacks do nothing, nor does an empty or JSON null answer. In
        // those cases the page keeps its default label and a blank white image.
        rest.getSignature(codes.get(position), new RestInterface() {
            @Override public void onError(String string) { }

            @Override public void onInternet() { }

            @Override public void onResponse(String response) {
                ImageJson imageJson = new Gson().fromJson(response, ImageJson.class);
                if (imageJson == null)
                    return;
                // Starts again from the base label with no page number, so on a multiple page the
                // number set by text is replaced. The name and the number are each added after two
                // spaces, and only when present.
                StringBuilder builder = new StringBuilder("امضای گیرنده");
                if (imageJson.getSignature_name() != null) {
                    builder.append("  ").append(imageJson.getSignature_name());
                }
                if (imageJson.getSignature_number() != null) {
                    builder.append("  ").append(imageJson.getSignature_number());
                }
                text.setText(builder.toString());

                // The URL is the returned link appended to Attributes.SIGNATURE_IMAGE. A failed
                // load shows the def_sig mipmap, and fit sizes the picture to the view. An
                // exception while starting the load is only printed, and the image stays blank.
                try {
                    Picasso.with(context).load(Attributes.SIGNATURE_IMAGE + imageJson.getSignature_picture_link())
                            .error(R.mipmap.def_sig).fit().into(imgSignature);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        return imgSignature;
    }

    private Text text(int position) {
        Text text = new Text(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(margin, margin / 2, margin, margin / 2);
        text.setLayoutParams(p);

        text.setSingleLine();
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        text.setTextColor(Color.DKGRAY);
        text.setGravity(Gravity.CENTER);
        // With several signatures the label carries the 1-based page number, e.g. position 0 shows
        // 1.
        if (isMultiple)
            text.setText("امضای گیرنده " + (position + 1));
        else
            text.setText("امضای گیرنده");

        return text;
    }

    @Override public int getCount() {
        // One page per code, so an empty list gives an empty pager.
        return codes.size();
    }

    @Override public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
