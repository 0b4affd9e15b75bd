/*
 * Holds the values sent when a push identifier changes: the previous and new push ids, plus a
 * device type and role that start as "android" and "user".
 */
package ir.telritec.badpa.model.user;

public class TokenModel {
    private String device_type="android";
    private String old_push_id;
    private String new_push_id;
    private String role="user";

    /**
     * Only the two push ids come from the caller; device_type and role keep their field defaults
     * unless a setter changes them later.
     */
    public TokenModel(String old_push_id,String new_push_id) {
        this.old_push_id = old_push_id;
        this.new_push_id = new_push_id;
    }
    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }


    public String getNew_push_id() {
        return new_push_id;
    }

    public void setNew_push_id(String new_push_id) {
        this.new_push_id = new_push_id;
    }

    public String getOld_push_id() {
        return old_push_id;
    }

    public void setOld_push_id(String old_push_id) {
        this.old_push_id = old_push_id;
    }
}
