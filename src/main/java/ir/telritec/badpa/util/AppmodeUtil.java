/*
 * Maps one fixed app-mode string to mode-specific Android color and mipmap resource ids, display
 * strings and a server host, so a single static field picks the branding. Each getter switches on
 * mode and returns the branch for gobaba, atlas, postman or netax. A mode a getter does not list
 * falls back to its starting value or its default branch. That fallback is 0 for most resource
 * getters and an empty string for the pre-login text and URL getters. The class holds no other
 * state and needs no call order.
 */
package ir.telritec.badpa.util;

import ir.telritec.badpa.R;

public class AppmodeUtil {

    /**
     * Selects the branch of every getter below, and nothing in this class assigns it after
     * initialisation. A String switch compares with equals, so the value must match a case label
     * exactly, case included. A null here would make every switch throw NullPointerException.
     */
    private static String mode = "gobaba";

    /**
     * Returns the same string every switch below tests, so callers can compare it against the
     * labels gobaba, atlas, postman or netax.
     */
    public static String getAppmode(){
        return mode;
    }

    /**
     * Returns an R.color resource id, not an ARGB value, so it must be resolved through Resources
     * or ContextCompat.getColor before painting. For an unlisted mode the result stays 0, which is
     * never a valid resource id, so looking it up throws Resources.NotFoundException.
     */
    public static int getColor1(){
        int result = 0;
        switch (mode) {
            case "gobaba":
                result = R.color.color1;
                break;
            case "atlas":
                result = R.color.color1_atlas;
                break;
            case "postman":
                result = R.color.color1_postman;
                break;
            case "netax":
                result = R.color.color1_netax;
                break;
        }
        return result;
    }

    /**
     * Same mode dispatch as getColor1, returning the companion sidekick color id for the current
     * mode, or 0 for an unlisted mode.
     */
    public static int getColor1Sidekick(){
        int result = 0;
        switch (mode) {
            case "gobaba":
                result = R.color.color1_sidekick;
                break;
            case "atlas":
                result = R.color.color1_sidekick_atlas;
                break;
            case "postman":
                result = R.color.color1_sidekick_postman;
                break;
            case "netax":
                result = R.color.color1_sidekick_netax;
                break;
        }
        return result;
    }

    /**
     * Second palette color id per mode, with the same four-way switch and 0 fallback as getColor1.
     */
    public static int getColor2(){
        int result = 0;
        switch (mode) {
            case "gobaba":
                result = R.color.color2;
                break;
            case "atlas":
                result = R.color.color2_atlas;
                break;
            case "postman":
                result = R.color.color2_postman;
                break;
            case "netax":
                result = R.color.color2_netax;
                break;
        }
        return result;
    }

    /**
     * Sidekick id paired with getColor2; atlas, for instance, yields
     * R.color.color2_sidekick_atlas.
     */
    public static int getColor2Sidekick(){
        int result = 0;
        switch (mode) {
            case "gobaba":
                result = R.color.color2_sidekick;
                break;
            case "atlas":
                result = R.color.color2_sidekick_atlas;
                break;
            case "postman":
                result = R.color.color2_sidekick_postman;
                break;
            case "netax":
                result = R.color.color2_sidekick_netax;
                break;
        }
        return result;
    }

    /**
     * Third palette color id; this class has no sidekick variant for it.
     */
    public static int getColor3(){
        int result = 0;
        switch (mode) {
            case "gobaba":
                result = R.color.color3;
                break;
            case "atlas":
                result = R.color.color3_atlas;
                break;
            case "postman":
                result = R.color.color3_postman;
                break;
            case "netax":
                result = R.color.color3_netax;
                break;
        }
        return result;
    }

    /**
     * Color id for the next button per mode, resolved the same way as the palette getters.
     */
    public static int getButtonNextColor(){
        int result = 0;
        switch (mode) {
            case "gobaba":
                result = R.color.button_next;
                break;
            case "atlas":
                result = R.color.button_next_atlas;
                break;
            case "postman":
                result = R.color.button_next_postman;
                break;
            case "netax":
                result = R.color.button_next_netax;
                break;
        }
        return result;
    }

    /**
     * Toolbar color id per mode; getToolbarColorDark supplies the darker shade.
     */
    public static int getToolbarColor(){
        int result = 0;
        switch (mode) {
            case "gobaba":
                result = R.color.toolbar_color;
                break;
            case "atlas":
                result = R.color.toolbar_color_atlas;
                break;
            case "postman":
                result = R.color.toolbar_color_postman;
                break;
            case "netax":
                result = R.color.toolbar_color_netax;
                break;
        }
        return result;
    }

    /**
     * Lists only gobaba, atlas and postman, so with mode set to netax this returns 0 rather than a
     * netax color id.
     */
    public static int getToolbarColorDark(){
        int result = 0;
        switch (mode) {
            case "gobaba":
                result = R.color.toolbar_color_dark;
                break;
            case "atlas":
                result = R.color.toolbar_color_dark_atlas;
                break;
            case "postman":
                result = R.color.toolbar_color_dark_postman;
                break;
        }
        return result;
    }

    /**
     * Toolbar drawer color id per mode, with all four modes listed.
     */
    public static int getToolbarDrawer(){
        int result = 0;
        switch (mode) {
            case "gobaba":
                result = R.color.toolbar_drawer;
                break;
            case "atlas":
                result = R.color.toolbar_drawer_atlas;
                break;
            case "postman":
                result = R.color.toolbar_drawer_postman;
                break;
            case "netax":
                result = R.color.toolbar_drawer_netax;
                break;
        }
        return result;
    }

    /**
     * Only gobaba has an entry, so atlas, postman and netax all get 0 and no usable color id.
     */
    public static int getThemeUltraDark(){
        int result = 0;
        switch (mode) {
            case "gobaba":
                result = R.color.theme_ultra_dark;
                break;
        }
        return result;
    }

    /**
     * Secondary color id per mode; the darker counterpart comes from getSecondaryDark.
     */
    public static int getSecondary(){
        int result = 0;
        switch (mode) {
            case "gobaba":
                result = R.color.secondary;
                break;
            case "atlas":
                result = R.color.secondary_atlas;
                break;
            case "postman":
                result = R.color.secondary_postman;
                break;
            case "netax":
                result = R.color.secondary_netax;
                break;
        }
        return result;
    }

    /**
     * Color id named status_else per mode, with the usual 0 fallback.
     */
    public static int getStatusElse(){
        int result = 0;
        switch (mode) {
            case "gobaba":
                result = R.color.status_else;
                break;
            case "atlas":
                result = R.color.status_else_atlas;
                break;
            case "postman":
                result = R.color.status_else_postman;
                break;
            case "netax":
                result = R.color.status_else_netax;
                break;
        }
        return result;
    }

    /**
     * Starts from the generic driver-count label and swaps in the gobaba-specific one only when
     * mode equals gobaba. So atlas, postman, netax and any other value share the generic text.
     * Both labels end in " : ", so the count goes after them.
     */
    public static String getNearbyRideString(){
        String text ="تعداد راننده نزدیک شما : ";
        if(mode.equals("gobaba")) {
            text = "تعداد گوبابا نزدیک شما : ";
        }
        return text;
    }

    /**
     * Mipmap id for the web icon per mode, or 0 for an unlisted mode.
     */
    public static int getIcWeb(){
        int result = 0;
        switch (mode) {
            case "gobaba":
                result = R.mipmap.ic_web;
                break;
            case "atlas":
                result = R.mipmap.ic_web_atlas;
                break;
            case "postman":
                result = R.mipmap.ic_web_postman;
                break;
            case "netax":
                result = R.mipmap.ic_web_netax;
                break;
        }
        return result;
    }

    /**
     * Uses a default branch instead of a 0 start value, so postman and any unlisted mode both get
     * R.mipmap.ic_launcher_postman. netax is mapped to R.mipmap.ic_web_netax. Java's
     * definite-assignment rule is met because the default branch assigns result.
     */
    public static int getICLauncher(){
        int result;
        switch (mode) {
            case "gobaba":
                result = R.mipmap.ic_launcher;
                break;
            case "atlas":
                result = R.mipmap.ic_launcher_atlas;
                break;
            case "netax":
                result = R.mipmap.ic_web_netax;
                break;
            default:
                result = R.mipmap.ic_launcher_postman;
                break;
        }
        return result;
    }

    /**
     * Launch logo mipmap per mode; postman is mapped to R.mipmap.ic_web_postman rather than to a
     * launch_logo entry.
     */
    public static int getLaunchLogo(){
        int result = 0;
        switch (mode) {
            case "gobaba":
                result = R.mipmap.launch_logo;
                break;
            case "atlas":
                result = R.mipmap.launch_logo_atlas;
                break;
            case "postman":
                result = R.mipmap.ic_web_postman;
                break;
            case "netax":
                result = R.mipmap.launch_logo_netax;
                break;
        }
        return result;
    }

    /**
     * Background color id for the launch screen, taken from shared palette entries. gobaba and
     * atlas both give R.color.white, postman reuses color1_postman, and netax gets black.
     */
    public static int getLaunchBackgroundColor(){
        int result = 0;
        switch (mode) {
            case "gobaba":
                result=R.color.white;
                break;
            case "atlas":
                result=R.color.white;
                break;
            case "postman":
                result=R.color.color1_postman;
                break;
            case "netax":
                result=R.color.black;
                break;
        }
        return result;
    }

    /**
     * Pre-login background with lower-case l in the name. It differs from
     * getPreLoginBackgroundColor: here postman gets color1_sidekick_postman and netax black, while
     * that method gives postman white and netax 0.
     */
    public static int getPreloginBackgroundColor(){
        int result = 0;
        switch (mode) {
            case "gobaba":
                result=R.color.white;
                break;
            case "atlas":
                result=R.color.color2_atlas;
                break;
            case "postman":
                result=R.color.color1_sidekick_postman;
                break;
            case "netax":
                result=R.color.black;
                break;
        }
        return result;
    }

    /**
     * Returns the caption for a pre-login page. Position 0 picks the first text and 1 the second.
     * Every other value, including negatives and anything from 2 up, picks the third, so position
     * 5 in gobaba mode gives the same caption as 2. Atlas captions hold a newline that splits a
     * headline from its body. An unlisted mode returns the empty string.
     */
    public static String getPreLoginText(int position){
        String text = "";
        switch (mode) {
            case "gobaba":
                if (position == 0)
                    text = "گوبابا، موتورسوار همراه شما";
                else if (position == 1)
                    text = "تضمین سفری سریع و مطمئن";
                else
                    text = "آرامش خیال شما با خدمتی ارزان تر";
                break;
            case "atlas":
                if (position == 0)
                    text = "راحت ماشین سفارش دهید\nبه سادگی, در هر مکان و در کوتاه ترین زمان یک ماشین سفارش دهید";
                else if (position == 1)
                    text = "قیمت سفر را از قبل بدانید\nپیش از آغاز سفر قیمت مشخص است و نیازی به مذاکره با راننده نیست";
                else
                    text = "با امنیت کامل سفر کنید\nما سفرتان را لحظه به لحظه ثبت میکنیم و عزیزان شما میتوانند سفرتان را به صورت زنده دنبال کنند";
                break;
            case "postman":
                if (position == 0)
                    text = "شرکت پست جمهوری اسلامی ایران";
                else if (position == 1)
                    text = "خدمتی آشنا";
                else
                    text = "سازوکاری نوین";
                break;
            case "netax":
                if (position == 0)
                    text = "نتاکس";
                else if (position == 1)
                    text = "تضمین سفری سریع و مطمئن";
                else
                    text = "آرامش خیال شما با خدمتی ارزان تر";
                break;
        }
        return text;
    }

    /**
     * Returns the bare host name with no scheme or port. netax shares the gobaba host, and an
     * unlisted mode yields the empty string.
     */
    public static String getURL() {
        String url = "";
        switch (mode) {
            case "gobaba":
                url =  "host-a.example";
                break;
            case "atlas":
                url =  "host-b.example";
                break;
            case "postman":
                url =  "host-c.example";
                break;
            case "netax" :
                url =  "host-a.example";
                break;
        }
        return url;
    }

    /**
     * Appends ':' and the decimal port to the mode's host, so port 8080 in gobaba mode gives
     * host-a.example:8080. The port is not range-checked, so -1 gives host-a.example:-1. An
     * unlisted mode returns an empty string without the port.
     */
    public static String getURL(int port) {
        String url = "";
        switch (mode) {
            case "gobaba":
                url =  "host-a.example" + ":" + String.valueOf(port);
                break;
            case "atlas":
                url =  "host-b.example" + ":" + String.valueOf(port);
                break;
            case "postman":
                url =  "host-c.example" + ":" + String.valueOf(port);
                break;
            case "netax":
                url =  "host-a.example" + ":" + String.valueOf(port);
                break;
        }
        return url;
    }

    /**
     * netax reuses the postman icon. An unlisted mode reaches the default branch and gets 0, not
     * the value set before the switch.
     */
    public static int getSefareshatResource() {
        int result = R.mipmap.sefareshat_postman;
        switch (mode) {
            case "gobaba":
                result =  R.mipmap.sefareshat;
                break;
            case "atlas":
                result =  R.mipmap.sefareshat_atlas;
                break;
            case "postman":
                result =  R.mipmap.sefareshat_postman;
                break;
            case "netax":
                result =  R.mipmap.sefareshat_postman;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Same pattern as getSefareshatResource: netax shares the postman address icon and the default
     * branch returns 0.
     */
    public static int getAddressResource(){
        int result = R.mipmap.addrees_postman;
        switch (mode) {
            case "gobaba":
                result =  R.mipmap.addrees;
                break;
            case "atlas":
                result =  R.mipmap.addrees_atlas;
                break;
            case "postman":
                result =  R.mipmap.addrees_postman;
                break;
            case "netax":
                result =  R.mipmap.addrees_postman;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * New-request icon per mode; netax reuses the postman id and unknown modes get 0 from the
     * default.
     */
    public static int getNewRequestResource(){
        int result = R.mipmap.new_request_postman;
        switch (mode) {
            case "gobaba":
                result =  R.mipmap.new_request;
                break;
            case "atlas":
                result =  R.mipmap.new_request_atlas;
                break;
            case "postman":
                result =  R.mipmap.new_request_postman;
                break;
            case "netax":
                result =  R.mipmap.new_request_postman;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * gobaba and atlas share the plain current_location icon, while postman and netax share the
     * postman variant; the default gives 0.
     */
    public static int getCurrentLocationResource(){
        int result = R.mipmap.current_location;
        switch (mode) {
            case "gobaba":
                result =  R.mipmap.current_location;
                break;
            case "atlas":
                result =  R.mipmap.current_location;
                break;
            case "postman":
                result =  R.mipmap.current_location_postman;
                break;
            case "netax":
                result =  R.mipmap.current_location_postman;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Destination marker id, split the same way: gobaba and atlas use ic_destination, postman and
     * netax use ic_destination_postman.
     */
    public static int getDestinationResource(){
        int result = R.mipmap.ic_destination;
        switch (mode) {
            case "gobaba":
                result =  R.mipmap.ic_destination;
                break;
            case "atlas":
                result =  R.mipmap.ic_destination;
                break;
            case "postman":
                result =  R.mipmap.ic_destination_postman;
                break;
            case "netax":
                result =  R.mipmap.ic_destination_postman;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Source marker id with the same split as getDestinationResource, so in every mode the source
     * and destination markers come from one style.
     */
    public static int getSourceResource(){
        int result = R.mipmap.ic_source;
        switch (mode) {
            case "gobaba":
                result =  R.mipmap.ic_source;
                break;
            case "atlas":
                result =  R.mipmap.ic_source;
                break;
            case "postman":
                result =  R.mipmap.ic_source_postman;
                break;
            case "netax":
                result =  R.mipmap.ic_source_postman;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Has no default branch, so an unlisted mode keeps the starting R.mipmap.rider_location
     * instead of 0. Only postman gets its own rider icon; netax uses the shared one.
     */
    public static int getRiderLocation(){
        int result = R.mipmap.rider_location;
        switch (mode) {
            case "gobaba":
                result =  R.mipmap.rider_location;
                break;
            case "atlas":
                result =  R.mipmap.rider_location;
                break;
            case "postman":
                result =  R.mipmap.rider_location_postman;
                break;
            case "netax":
                result =  R.mipmap.rider_location;
                break;
        }
        return result;
    }

    /**
     * Lists gobaba, atlas and postman only, so netax falls into the default and gets 0. In
     * getRiderLocation, by contrast, an unlisted mode keeps a real icon.
     */
    public static int getSelectResource(){
        int result = R.mipmap.ic_select;
        switch (mode) {
            case "gobaba":
                result =  R.mipmap.ic_select;
                break;
            case "atlas":
                result =  R.mipmap.ic_select;
                break;
            case "postman":
                result =  R.mipmap.ic_select_postman;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Picks the pre-login picture for a page. gobaba counts down: page 0 shows picture_3, page 1
     * picture_2 and every other page picture_1. Atlas and netax ignore page and return their
     * launch logo. Postman uses ic_web_postman for page 0, post2 for page 1 and post3 for every
     * other page.
     */
    public static int getPreLoginImage(int page){
        int result = 0;
        switch (mode) {
            case "gobaba":
                if(page==0)
                    result =  R.mipmap.picture_3;
                else if(page==1)
                    result =  R.mipmap.picture_2;
                else
                    result =  R.mipmap.picture_1;
                break;
            case "atlas":
                result = R.mipmap.launch_logo_atlas;
                break;
            case "postman":
                if(page==0)
                    result = R.mipmap.ic_web_postman;
                else if(page==1)
                    result = R.mipmap.post2;
                else
                    result = R.mipmap.post3;
                break;
            case "netax":
                result = R.mipmap.launch_logo_netax;
                break;
        }
        return result;
    }

    /**
     * netax and any unlisted mode hit the default and return 0, so netax gets no color id here.
     * getPreloginBackgroundColor, by contrast, gives netax black.
     */
    public static int getPreLoginBackgroundColor(){
        int result = R.color.white;
        switch (mode) {
            case "gobaba":
                result=R.color.white;
                break;
            case "atlas":
                result=R.color.color2_atlas;
                break;
            case "postman":
                result=R.color.white;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Darker secondary color id per mode, with the 0 fallback.
     */
    public static int getSecondaryDark(){
        int result = 0;
        switch (mode) {
            case "gobaba":
                result = R.color.secondary_dark;
                break;
            case "atlas":
                result = R.color.secondary_dark_atlas;
                break;
            case "postman":
                result = R.color.secondary_dark_postman;
                break;
            case "netax":
                result = R.color.secondary_dark_netax;
                break;
        }
        return result;
    }

    /**
     * Referral icon id; netax shares the postman icon and the default returns 0.
     */
    public static int getReferralResource(){
        int result = R.mipmap.referal_postman;
        switch (mode) {
            case "gobaba":
                result =  R.mipmap.referal;
                break;
            case "atlas":
                result =  R.mipmap.referal_atlas;
                break;
            case "postman":
                result =  R.mipmap.referal_postman;
                break;
            case "netax":
                result =  R.mipmap.referal_postman;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Support icon id, mapped like getReferralResource.
     */
    public static int getSupportResource(){
        int result = R.mipmap.support_postman;
        switch (mode) {
            case "gobaba":
                result =  R.mipmap.support;
                break;
            case "atlas":
                result =  R.mipmap.support_atlas;
                break;
            case "postman":
                result =  R.mipmap.support_postman;
                break;
            case "netax":
                result =  R.mipmap.support_postman;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Icon id named tarakonesh per mode; netax uses the postman id and unlisted modes get 0.
     */
    public static int getTarakoneshResource(){
        int result = R.mipmap.tarakonesh_postman;
        switch (mode) {
            case "gobaba":
                result =  R.mipmap.tarakonesh;
                break;
            case "atlas":
                result =  R.mipmap.tarakonesh_atlas;
                break;
            case "postman":
                result =  R.mipmap.tarakonesh_postman;
                break;
            case "netax":
                result =  R.mipmap.tarakonesh_postman;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Icon id named etebar per mode, with the same netax-to-postman mapping and 0 default.
     */
    public static int getEtebarResource(){
        int result = R.mipmap.etebar_postman;
        switch (mode) {
            case "gobaba":
                result =  R.mipmap.etebar;
                break;
            case "atlas":
                result =  R.mipmap.etebar_atlas;
                break;
            case "postman":
                result =  R.mipmap.etebar_postman;
                break;
            case "netax":
                result =  R.mipmap.etebar_postman;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }
}
