/*
 * Holds a title, an enabled flag and an icon in one of three forms: a Drawable, a Bitmap or a URL
 * string. Each constructor fills only one icon form and leaves the others null, so readers must
 * check which one is set.
 */
package ir.telritec.badpa.model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class VehicleModel {
    public String title;
    public boolean enabled;
    public String description;
    public Drawable icon;
    public String URL;
    public Bitmap bitmapIcon;

    public VehicleModel(String title,boolean enabled,Drawable icon){
        this.title = title;
        this.enabled = enabled;
        this.icon = icon;
    }
    public VehicleModel(String title,boolean enabled,Bitmap icon){
        this.title = title;
        this.enabled = enabled;
        this.bitmapIcon = icon;
    }

    public VehicleModel(String title,boolean enabled,String icon){
        this.title = title;
        this.enabled = enabled;
        this.URL = icon;
    }
    /**
     * Description and URL are both strings, so swapping the two arguments still compiles. Only
     * this constructor sets description.
     */
    public VehicleModel(String title,boolean enabled,String description,String icon){
        this.title = title;
        this.enabled = enabled;
        this.URL = icon;
        this.description = description;
    }
}
