/*
 * A Fragment whose whole view is one bold, white, single-line Text at 14 dip, built in code each
 * time onCreateView runs. The container argument is not used and the view is returned without
 * being attached.
 */
package ir.telritec.badpa.util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ir.telritec.badpa.view.Text;

public class VehicleTypeFragment extends Fragment
{
	public static final String ARG_OBJECT = "object";
	
	public VehicleTypeFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Text text=new Text(inflater.getContext());
		// Gravity here is LinearLayout child gravity, so it only applies when the hosting
		// container lays the view out as a LinearLayout.
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		p.gravity= Gravity.CENTER_VERTICAL;
		text.setLayoutParams(p);
		text.setSingleLine();
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
		text.setTextColor(Color.WHITE);
		// Keeps the current typeface family and requests its bold style.
		text.setTypeface(text.getTypeface(),Typeface.BOLD);
		Bundle bundle=getArguments();
		text.setText("123");
		return text;
		
	}
	
	
	
}
