/*
 * Holds a single phone-number string, stored and returned unchanged through its getter and setter.
 */
package ir.telritec.badpa.model;

public class CallCenterModel {
    private String CENTER_PHONE;

    public String getCENTER_PHONE() {
        return CENTER_PHONE;
    }

    public void setCENTER_PHONE(String CENTER_PHONE) {
        this.CENTER_PHONE = CENTER_PHONE;
    }

}
