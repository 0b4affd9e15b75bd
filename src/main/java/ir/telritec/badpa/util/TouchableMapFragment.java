package ir.telritec.badpa.util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment whose view sits in a TouchableWrapper, so that touches on the map can be reported.
 */
public class TouchableMapFragment extends SupportMapFragment {

    private TouchableWrapper wrapper;
    private TouchableWrapper.OnTouchListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View map = super.onCreateView(inflater, container, savedInstanceState);
        wrapper = new TouchableWrapper(inflater.getContext());
        wrapper.addView(map);
        wrapper.setTouchListener(listener);
        return wrapper;
    }

    /**
     * The listener is kept, so one set before the view exists is given to it when it is made.
     */
    public void setTouchListener(TouchableWrapper.OnTouchListener listener) {
        this.listener = listener;
        if (wrapper != null)
            wrapper.setTouchListener(listener);
    }
}
