package ir.telritec.badpa.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * Follows a map's touches and camera moves and reports its state: touched on finger down, released
 * on finger up, unsettled when the camera starts to move, and settled once no finger is down and
 * the camera has not changed for SETTLE_DELAY ms (so a release with no move settles too). It takes
 * the map's one camera-change listener slot and the fragment's touch listener.
 */
public abstract class MapStateUtil {

    private static final long SETTLE_DELAY = 400;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean touched;
    private boolean settled = true;

    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (touched || activity.isFinishing())
                return;
            settled = true;
            onMapSettled();
        }
    };

    public MapStateUtil(GoogleMap map, TouchableMapFragment fragment, Activity activity) {
        this.activity = activity;
        fragment.setTouchListener(new TouchableWrapper.OnTouchListener() {
            @Override
            public void onTouch() {
                touched = true;
                handler.removeCallbacks(settle);
                onMapTouched();
            }

            @Override
            public void onRelease() {
                touched = false;
                onMapReleased();
                handler.removeCallbacks(settle);
                handler.postDelayed(settle, SETTLE_DELAY);
            }
        });
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (settled) {
                    settled = false;
                    onMapUnsettled();
                }
                handler.removeCallbacks(settle);
                if (!touched)
                    handler.postDelayed(settle, SETTLE_DELAY);
            }
        });
    }

    public abstract void onMapTouched();

    public abstract void onMapReleased();

    public abstract void onMapUnsettled();

    public abstract void onMapSettled();
}
