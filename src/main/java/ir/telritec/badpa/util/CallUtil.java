/*
 * Opens the phone dialer prefilled with a number and reports whether that succeeded, showing a
 * toast if not.
 */
package ir.telritec.badpa.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class CallUtil {

    public static boolean call(Context context, String phoneNumber) {
        boolean success = false;
        try {
            // ACTION_DIAL only fills in the dialer and needs no call permission. startActivity
            // throws when no app handles tel: URIs, which leaves success false.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            context.startActivity(callIntent);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Toast.makeText(context,"امکان برقراری تماس ندارید.",Toast.LENGTH_SHORT).show();
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return success;
    }
}
