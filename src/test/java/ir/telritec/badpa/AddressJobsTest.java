/*
 * Drives the address screens under Robolectric against the local test backend. A customer's saved
 * bookmark and past order addresses appear in the address list, and a search result picked from
 * the order screen comes back as the order's address. A bookmark is named and saved from the map
 * picker or the order screen, and the search is run on both sides of the city radius. Each test
 * signs in under its own mobile number because the backend is a static shared by every test.
 * Screens are opened through open or nextScreen so that ClientSteps closes them when the test
 * ends, and backend data is written or read through call.
 */
package ir.telritec.badpa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ir.telritec.badpa.activity.AddressActivity;
import ir.telritec.badpa.activity.MainActivity;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.activity.SelectActivity;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.view.ProgressView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21 (addresses: view, search, pick) and J22 (add a bookmark). */
public class AddressJobsTest extends ClientSteps {

    /**
     * Hint of the search field; labelled matches hints as well as texts, so the field is found by
     * it.
     */
    private static final String SEARCH = "آدرس مورد نظر خود را اینجا جستجو کنید...";
    /**
     * Hint of the name field in the bookmark dialog.
     */
    private static final String NAME = "مثل : خانه، شرکت و ...";
    /**
     * Label of the dialog's confirm button.
     */
    private static final String ADD = "اضافه کردن به آدرس ها";
    /**
     * The address the order screen and the picker show for their starting point, and also the
     * sender address of the order that order places; labelled and tap match it only as a whole
     * text.
     */
    private static final String VANAK = "تهران, منطقه ۳, میدان ونک";

    /**
     * Opens the main screen with no intent and waits until its drawer exists and the new-order row
     * is shown; tap fails when it finds nothing, so tapping earlier would break the test.
     */
    private MainActivity main() {
        final MainActivity main = open(MainActivity.class, null).get();
        waitFor(() -> main.initMain.drawer != null && labelled(root(main), "سفارش جدید") != null);
        return main;
    }

    /**
     * Taps the new-order row, opens the RequestActivity it started, and waits until the origin
     * address is shown, which means the lookup for the starting point has been answered.
     */
    private RequestActivity newOrder(MainActivity main) {
        tap(root(main), "سفارش جدید");
        final RequestActivity request = nextScreen(RequestActivity.class).get();
        waitFor(() -> texts(request).contains(VANAK));
        return request;
    }

    /**
     * Seeds one past order and one bookmark; the list must show the bookmark's name and address as
     * well as the order receiver's street and district.
     */
    @Test
    public void addressesAreListedSearchedAndPickedForTheOrder() throws Exception {
        UserModel user = signIn("09120009101", "سارا محمدی", 0);
        order(user);
        call(user, "POST", "user/bookmarks/", "{\"name\":\"خانه\",\"lat\":35.7118,\"lng\":51.4068,"
                + "\"geo_obj\":{\"address\":\"تهران, منطقه ۶, میدان ولیعصر\"}}");
        MainActivity main = main();
        tap(root(main), "مشاهده آدرس ها");
        final AddressActivity list = nextScreen(AddressActivity.class).get();
        // Waiting for the bookmark's name means the list has loaded before the address rows are
        // checked.
        waitFor(() -> texts(list).contains("خانه"));
        assertTrue(texts(list).contains("تهران, منطقه ۶, میدان ولیعصر"));
        assertTrue(texts(list).contains("خیابان انقلاب"));
        assertTrue(texts(list).contains("تهران، منطقه ۶"));

        final RequestActivity request = newOrder(main);
        // Tapping the origin opens the search; peek leaves the intent queued for nextScreen and
        // keeps it for receiveResult below.
        tap(root(request), VANAK);
        Intent asked = shadowOf(app).peekNextStartedActivity();
        final AddressActivity search = nextScreen(AddressActivity.class).get();
        waitFor(() -> texts(search).contains("خانه"));
        ((EditText) labelled(root(search), SEARCH)).setText("تجریش");
        // Typing starts the search; its result row appears once the backend answers.
        waitFor(() -> texts(search).contains("میدان تجریش"));
        tap(root(search), "میدان تجریش");
        // Picking a row finishes the search screen with its result set.
        assertTrue(search.isFinishing());
        // The two screens are built apart, so the search's result code and intent reach the order
        // screen only through receiveResult, answered against the peeked intent; the order screen
        // then shows the picked place with its city and district.
        shadowOf(request).receiveResult(asked, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        waitFor(() -> texts(request).contains("تهران, منطقه ۱, میدان تجریش"));
    }

    @Test
    public void bookmarkIsAddedFromTheDrawer() throws Exception {
        UserModel user = signIn("09120009102", "سارا محمدی", 0);
        MainActivity main = main();
        tap(root(main), "اضافه کردن آدرس");
        final SelectActivity select = nextScreen(SelectActivity.class).get();
        // Before any fix the address search opens around the default point.
        tap(root(select), "جستجوی آدرس");
        // getNextStartedActivity takes the search's intent off the queue without opening that
        // screen, so the picker stays the screen under test.
        assertEquals(35.7575093, shadowOf(app).getNextStartedActivity().getDoubleExtra("LAT", 0), 1e-6);
        waitFor(() -> texts(select).contains(VANAK));
        // The marker's first child opens the naming dialog, which is then the latest dialog.
        select.initSelect.marker.getChildAt(0).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) labelled(dialog.getWindow().getDecorView(), NAME)).setText("محل کار");
        tap(dialog.getWindow().getDecorView(), ADD);
        waitFor(() -> "آدرس با موفقیت ثبت شد".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        String saved = call(user, "GET", "user/bookmarks/", null);
        // The reply is the assertion message, so a failure shows what the backend holds.
        assertTrue(saved, saved.contains("\"name\":\"محل کار\"") && saved.contains(VANAK));

        // a point at sea has no address: the lookup ends with its error and retry
        select.initSelect.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(38.5, 51.0)));
        // onCameraIdle is called here so the address lookup for the new map centre starts.
        select.initSelect.onCameraIdle();
        waitFor(() -> select.progressView.current_mode == ProgressView.TYPE_ERROR);
    }

    /** Near Tehran (under 20 km from its centre) CedarMaps answers, elsewhere Google's nearby search. */
    @Test
    public void searchServiceFollowsTheTehranRadius() {
        // The centre is 35.700938, 51.391169; one degree of latitude is about 111.2 km, so 0.17
        // gives about 18.9 km and 0.19 about 21.1 km.
        signIn("09120009103", "سارا محمدی", 0);
        // 18.9 km north of the centre: CedarMaps names the place and its locality
        assertFalse(search(35.700938 + 0.17, 51.391169, "تجریش", "میدان تجریش").contains("تهران، تجریش، میدان تجریش"));
        // 21.1 km north: Google gives the vicinity and the name
        assertFalse(search(35.700938 + 0.19, 51.391169, "تجریش", "تهران، تجریش، میدان تجریش").contains("میدان تجریش"));
    }

    /** Near Tehran a saved address is found by its name too, as elsewhere. */
    @Test
    public void searchNearTehranFindsASavedAddressByItsName() throws Exception {
        // The placed order gives the customer a past receiver, whose name the search must match.
        order(signIn("09120009105", "سارا محمدی", 0));
        search(35.7575, 51.4098, "مریم", "مریم رحیمی");
    }

    /** The address search as the order screen opens it around its map centre; the rows it shows. */
    private List<String> search(double lat, double lng, String term, final String expected) {
        // The intent carries the same action and extras the order screen sends: TYPE 6, FLAG
        // false, and LAT and LONG as the map centre.
        Intent intent = new Intent(app, AddressActivity.class).setAction(app.getPackageName())
                .putExtra("TYPE", 6).putExtra("FLAG", false).putExtra("LAT", lat).putExtra("LONG", lng);
        final Activity search = open(AddressActivity.class, intent).get();
        // The show-all row appearing means the screen is ready for typing.
        waitFor(() -> texts(search).contains("نمایش همه آدرس های ذخیره شده"));
        ((EditText) labelled(root(search), SEARCH)).setText(term);
        waitFor(() -> texts(search).contains(expected));
        return texts(search);
    }

    @Test
    public void bookmarkWithoutANameIsRefused() throws Exception {
        UserModel user = signIn("09120009104", "سارا محمدی", 0);
        RequestActivity request = newOrder(main());
        // The icon beside the origin address is the first child of that text's parent; clicking it
        // opens the naming dialog.
        View icon = ((ViewGroup) labelled(root(request), VANAK).getParent()).getChildAt(0);
        icon.performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // With the name left empty, confirming shows an error toast, keeps the dialog open and
        // saves nothing, so the backend list is "[]".
        tap(dialog.getWindow().getDecorView(), ADD);
        assertEquals("نام این آدرس مشخص نشده است", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("[]", call(user, "GET", "user/bookmarks/", null));

        ((EditText) labelled(dialog.getWindow().getDecorView(), NAME)).setText("دفتر");
        // After a name is typed, confirming in the same dialog saves the bookmark and closes the
        // dialog.
        tap(dialog.getWindow().getDecorView(), ADD);
        waitFor(() -> !dialog.isShowing());
        assertEquals("آدرس با موفقیت ثبت شد", ShadowToast.getTextOfLatestToast());
        assertTrue(call(user, "GET", "user/bookmarks/", null).contains("\"name\":\"دفتر\""));
    }
}
