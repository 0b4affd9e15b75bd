/*
 * Describes one service offering: an icon, local and English names, a description, two PriceModel
 * objects for price and discount, and an enable flag. The fields are public, so the setters and
 * getters are not the only way to reach them.
 */
package ir.telritec.badpa.model;

public class ServiceModel {
    public String icon;
    public String name;
    public String name_en;
    public String description;
    /**
     * Both PriceModel references start null, so reading their figures before they are set throws
     * NullPointerException.
     */
    public PriceModel discount;
    public PriceModel price;
    /**
     * Unlike the other fields, this one starts true.
     */
    public boolean enable = true;

    public void setIcon(String Icon) {
        icon = Icon;
    }

    public String getIcon() {
        return icon;
    }

    public void setName(String Name) {
        name = Name;
    }

    public String getName() {
        return name;
    }

    public void setName_en(String Name) {
        name_en = Name;
    }

    public String getName_en() {
        return name_en;
    }

    public void setDescription(String Description) {
        description = Description;
    }

    public String getDescription() {
        return description;
    }

    public void setDiscount(PriceModel Discount) {
        discount = Discount;
    }

    public PriceModel getDiscount() {
        return discount;
    }

    public void setPrice(PriceModel Price) {
        price = Price;
    }

    public PriceModel getPrice() {
        return price;
    }

    public void setEnable(boolean Enable) {
        enable = Enable;
    }

    public boolean getEnable() {
        return enable;
    }

}
