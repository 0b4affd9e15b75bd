/*
 * Carries order history split into three DetailModel arrays by party (sender, driver, receiver),
 * together with request metadata: a device type, a role, a version number and an upgrade flag. The
 * arrays and the item string start null, and no method here fills one from another.
 */
package ir.telritec.badpa.model;

import ir.telritec.badpa.model.shipment.DetailModel;

public class HistoryModel {
    private String no_item;
    private DetailModel[] orders_sender;
    private DetailModel[] orders_driver;
    private DetailModel[] orders_receiver;
    /**
     * Every instance starts with android and user unless a setter replaces them.
     */
    private String device_type = "android";
    private String role = "user";
    private int version;

    /**
     * This is the only constructor, so an instance cannot be built without a version.
     */
    public HistoryModel(int version) {
        this.version = version;
    }

    /**
     * Starts false, and only setUpgrade changes it.
     */
    private boolean upgrade;

    public boolean isUpgrade() {
        return upgrade;
    }

    public void setUpgrade(boolean upgrade) {
        this.upgrade = upgrade;
    }

    public String getNo_item() {
        return no_item;
    }

    public void setNo_item(String no_item) {
        this.no_item = no_item;
    }

    public DetailModel[] getOrders_sender() {
        return orders_sender;
    }

    public void setOrders_sender(DetailModel[] orders_sender) {
        this.orders_sender = orders_sender;
    }

    public DetailModel[] getOrders_driver() {
        return orders_driver;
    }

    public void setOrders_driver(DetailModel[] orders_driver) {
        this.orders_driver = orders_driver;
    }

    public DetailModel[] getOrders_receiver() {
        return orders_receiver;
    }

    public void setOrders_receiver(DetailModel[] orders_receiver) {
        this.orders_receiver = orders_receiver;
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

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
