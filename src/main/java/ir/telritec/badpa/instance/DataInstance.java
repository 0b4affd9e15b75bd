/*
 * Holds in memory, in one process-wide instance, the contact list and the lists of sent and
 * received shipments. whoAmI uses the two shipment lists to tell whether a tracking code belongs
 * to a shipment the user receives or sends.
 */
package ir.telritec.badpa.instance;

import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;

import java.util.ArrayList;

public class DataInstance {
    /**
     * Role codes returned by whoAmI; 0 means the code was not found.
     */
    public static final int SENDER = 80;
    public static final int RECEIVER = 90;
    private static DataInstance ourInstance = new DataInstance();
    /**
     * Starts null, unlike the shipment lists, until setContact_list is called.
     */
    private ArrayList<AddressListModel.AddressModel> contact_list;
    /**
     * Both shipment lists start empty, but the setters accept null, so readers check for null.
     */
    private ArrayList<ShipmentModel> send_list = new ArrayList<>();
    private ArrayList<ShipmentModel> receive_list = new ArrayList<>();

    public static DataInstance getInstance() {
        return ourInstance;
    }

    private DataInstance() {
    }

    public ArrayList<AddressListModel.AddressModel> getContact_list() {
        return contact_list;
    }

    public void setContact_list(ArrayList<AddressListModel.AddressModel> contact_list) {
        this.contact_list = contact_list;
    }

    public ArrayList<ShipmentModel> getReceive_list() {
        return receive_list;
    }

    public void setReceive_list(ArrayList<ShipmentModel> receive_list) {
        this.receive_list = receive_list;
    }

    public ArrayList<ShipmentModel> getSend_list() {
        return send_list;
    }

    public void setSend_list(ArrayList<ShipmentModel> send_list) {
        this.send_list = send_list;
    }


    /**
     * Receive list is checked first, so a code present in both lists gives RECEIVER; a null code,
     * null lists or no match return 0.
     */
    public int whoAmI(String tracking_code) {
        if (tracking_code != null) {
            if (getInstance().getReceive_list() != null) {
                for (ShipmentModel model : getInstance().getReceive_list()) {
                    if (model.getTracking_code() != null && model.getTracking_code().equals(tracking_code)) {
                        return RECEIVER;
                    }
                }
            }
            if (getInstance().getSend_list() != null) {
                for (ShipmentModel model : getInstance().getSend_list()) {
                    if (model.getTracking_code() != null && model.getTracking_code().equals(tracking_code)) {
                        return SENDER;
                    }
                }
            }
        }
        return 0;
    }
}
