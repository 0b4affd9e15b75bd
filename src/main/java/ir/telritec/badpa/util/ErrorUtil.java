/*
 * Decodes a JSON error body into ErrorModel with Gson and surfaces its first message: classify
 * writes it into a ProgressView, while toast only parses.
 */
package ir.telritec.badpa.util;

import android.content.Context;

import com.google.gson.Gson;

import ir.telritec.badpa.model.ErrorModel;
import ir.telritec.badpa.view.ProgressView;

public class ErrorUtil {

    /**
     * Error messages win over warnings: the first warning is shown only when the error array is
     * null or empty, and with neither the view is left unchanged. Malformed JSON makes Gson throw,
     * which is caught and logged. A null view or error returns at once.
     */
    public static void classify(String error, ProgressView view) {
        if (view != null && error != null) {
            try {
                Gson gson = new Gson();
                ErrorModel errorModel = gson.fromJson(error, ErrorModel.class);
                if (errorModel != null && errorModel.getError_messages() != null && errorModel.getError_messages().length > 0) {
                    view.setText(errorModel.getError_messages()[0].getError_msg());
                } else if (errorModel != null && errorModel.getWarning_messages() != null && errorModel.getWarning_messages().length > 0) {
                    view.setText(errorModel.getWarning_messages()[0].getWarning_msg());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Parses the error but shows nothing to the user.
    public static void toast(String error, Context context) {
        if (error != null && context != null) {
            try {
                Gson gson = new Gson();
                ErrorModel errorModel = gson.fromJson(error, ErrorModel.class);
                if (errorModel != null && errorModel.getError_messages() != null) {
                    int length = errorModel.getError_messages().length;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
