/*
 * Holds three strings describing a signature: a number, a name and a picture link, each with its
 * own getter and setter.
 */
package ir.telritec.badpa.model;

public class ImageJson {


    /**
     * All three are declared in one statement and stay null until their setters run.
     */
    private String signature_number,signature_name,signature_picture_link;

    public String getSignature_number() {
        return signature_number;
    }

    public void setSignature_number(String signature_number) {
        this.signature_number = signature_number;
    }

    public String getSignature_name() {
        return signature_name;
    }

    public void setSignature_name(String signature_name) {
        this.signature_name = signature_name;
    }

    public String getSignature_picture_link() {
        return signature_picture_link;
    }

    public void setSignature_picture_link(String signature_picture_link) {
        this.signature_picture_link = signature_picture_link;
    }
}
