package ir.telritec.badpa.util;

import android.app.Activity;
import android.app.Dialog;

public class DialogUtil {

    /**
     * Shows the dialog at once unless the activity is finishing, which would leak its window.
     * Returns whether it was shown.
     */
    public static boolean show(Dialog dialog, Activity activity) {
        if (dialog == null || activity == null || activity.isFinishing())
            return false;
        dialog.show();
        return true;
    }
}
