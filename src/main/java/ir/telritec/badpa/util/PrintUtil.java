/*
 * Static write overloads for a String and a DetailModel, both with empty bodies.
 */
package ir.telritec.badpa.util;

import ir.telritec.badpa.model.shipment.DetailModel;

public class PrintUtil {


    public static void write(String msg) {

    }

    public static void write(DetailModel model) {

    }

}
