/*
 * Shows a shipment history in a single-tab pager whose page is a RecyclerView, and keeps the send
 * and receive lists in DataInstance in step with it. setList turns each order of a HistoryModel
 * into a ShipmentModel through createFrom and stores the results in the shared DataInstance lists.
 * It then attaches RecyclerAdaptors built on those same list objects to whichever pages it finds
 * by id, and may redirect to a shipment matching the activity's pending order_code. removeList
 * empties the shared lists and refreshes the pages, and updateModel pushes a driver's socket
 * position into the matching sent shipment. Pages are looked up through the activity by id, so
 * only attached pages are reached.
 */
package ir.telritec.badpa.adaptor;

import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import ir.telritec.badpa.activity.MainActivity;
import ir.telritec.badpa.instance.DataInstance;
import ir.telritec.badpa.model.HistoryModel;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;
import ir.telritec.badpa.service.SocketModel;

import java.util.ArrayList;

public class PagerAdaptor extends PagerAdapter{
    /**
     * Base view id for pages: the receive page uses LIST_ID and the send page LIST_ID + 1, and
     * setList, removeList and updateModel look pages up by these ids.
     */
    private static final int LIST_ID = 888;
    /**
     * One entry, so getCount is 1 and the pager holds a single page.
     */
    private static final String[] TABS = {"ارسالی"};

    private MainActivity context;
    private float dimen[];

    public PagerAdaptor(MainActivity context, float[] dimen) {
        super();
        this.context = context;
        this.dimen = dimen;
    }

    @Override public int getCount() {
        return TABS.length;
    }

    @Override public CharSequence getPageTitle(int position) {
        return TABS[position];
    }

    @Override public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
        // The id is offset by one, so with one tab the only page built here is position 0 with id
        // LIST_ID + 1 (889), the id that setList and updateModel treat as the send page.
        View newView = createView(position + 1);
        container.addView(newView, 0);
        return newView;
    }

    private View createView(int position) {
        RecyclerView list = new RecyclerView(context);
        list.setId(LIST_ID + position);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setHasFixedSize(true);
        return list;
    }

    /**
     * Position 0 reads the receiver orders into the receive list, and any other position reads the
     * sender orders into the send list. The returned list is the shared DataInstance list itself,
     * refilled by clear then addAll, so adapters given it see later changes such as removeList. A
     * null history returns a new empty list and leaves both shared lists untouched, while a null
     * order array just clears the shared list.
     */
    private ArrayList<ShipmentModel> getList(int position, HistoryModel history) {
        ArrayList<ShipmentModel> list = new ArrayList<>();

        if (history == null) {
        } else if (position == 0) {
            if (history.getOrders_receiver() != null)
                for (DetailModel detailModel : history.getOrders_receiver())
                    list.add(createFrom(detailModel));

            DataInstance.getInstance().getReceive_list().clear();
            DataInstance.getInstance().getReceive_list().addAll(list);
            list = DataInstance.getInstance().getReceive_list();

        } else {
            if (history.getOrders_sender() != null)
                for (DetailModel detailModel : history.getOrders_sender())
                    list.add(createFrom(detailModel));

            DataInstance.getInstance().getSend_list().clear();
            DataInstance.getInstance().getSend_list().addAll(list);
            list = DataInstance.getInstance().getSend_list();

        }

        return list;
    }

    /**
     * Copies the detail into a new ShipmentModel, keeping the whole detail as ride 0, and hands
     * the shipment to the activity's get and connectService before returning it.
     */
    private ShipmentModel createFrom(DetailModel model) {
        ShipmentModel shipment = new ShipmentModel();
        shipment.setRide_0(model);
        shipment.setTracking_code(model.getTracking_code());
        shipment.setSender_name(model.getSender_name());
        shipment.setSender_cellphone(model.getSender_cellphone());

        context.get(shipment);
        context.connectService(shipment);

        return shipment;
    }

    public void setList(HistoryModel history) {
        // The activity sees the history before any list is rebuilt.
        context.check(history);

        // Rebuilt with or without its page, so a pending order_code can match a received order.
        ArrayList<ShipmentModel> receive = getList(0, history);
        RecyclerView receivePage = context.findViewById(LIST_ID);
        if (receivePage != null) {
            RecyclerAdaptor dataAdaptor = new RecyclerAdaptor(context, dimen, receive);

            // The adapter is also stored as the view's tag; updateModel reads it back from there
            // and casts it to RecyclerAdaptor.
            receivePage.setTag(dataAdaptor);
            receivePage.setAdapter(dataAdaptor);
        }

        RecyclerView sendPage = context.findViewById(LIST_ID + 1);
        if (sendPage != null) {
            // The shared send list is refilled only here, so if no send page is attached it keeps
            // its previous contents for the checks below.
            RecyclerAdaptor dataAdaptor = new RecyclerAdaptor(context, dimen, getList(1, history));

            sendPage.setTag(dataAdaptor);
            sendPage.setAdapter(dataAdaptor);
        }

        // showEmpty gets true for an empty send list and false otherwise, with 1 as its second
        // argument in both cases.
        if (DataInstance.getInstance().getSend_list() != null)
            if (DataInstance.getInstance().getSend_list().size() == 0)
                context.initMain.showEmpty(true, 1);
            else
                context.initMain.showEmpty(false, 1);

        // The send list is searched before the receive list, and the first shipment whose tracking
        // code equals order_code wins. order_code is cleared before redirect so it is used once,
        // and the method returns. With no match, order_code stays set for a later call.
        if (context.order_code != null) {
            if (DataInstance.getInstance().getSend_list() != null && DataInstance.getInstance().getSend_list().size() > 0) {
                for (ShipmentModel model : DataInstance.getInstance().getSend_list()) {
                    if (model.getTracking_code() != null && model.getTracking_code().equals(context.order_code)) {
                        context.order_code = null;

                        context.redirect(model, true);
                        return;
                    }
                }
            }

            if (DataInstance.getInstance().getReceive_list() != null && DataInstance.getInstance().getReceive_list().size() > 0) {
                for (ShipmentModel model : DataInstance.getInstance().getReceive_list()) {
                    if (model.getTracking_code() != null && model.getTracking_code().equals(context.order_code)) {
                        context.order_code = null;

                        context.redirect(model, true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Adapters built by setList hold these same list instances, so their contents become empty
     * too, and the pages are told so.
     */
    public void removeList() {
        DataInstance.getInstance().getSend_list().clear();
        DataInstance.getInstance().getReceive_list().clear();
        // Both page ids are refreshed; a page that is missing or has no adapter is skipped.
        for (int id = LIST_ID; id <= LIST_ID + 1; id++) {
            RecyclerView list = context.findViewById(id);
            if (list != null && list.getAdapter() != null)
                list.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Only the first sent shipment whose ride 0 driver cellphone equals the socket's mobile number
     * is handled, and receive shipments are not searched. Its position is stored only when the
     * send page exists and carries a tag, but the method returns after that first match either
     * way, so without the page the update is dropped.
     */
    public void updateModel(SocketModel model) {
        if (DataInstance.getInstance().getSend_list() == null || DataInstance.getInstance().getSend_list().size() == 0)
            return;

        for (ShipmentModel shipment : DataInstance.getInstance().getSend_list()) {
            if (shipment.getRide_0() != null && shipment.getRide_0().getDriver_cellphone() != null ) {
                if (shipment.getRide_0().getDriver_cellphone().equals(model.getMobile_no()) ) {
                    RecyclerView list = context.findViewById(LIST_ID + 1);

                    if (list != null && list.getTag() != null) {
                        shipment.setDriver_lat(model.getLat());
                        shipment.setDriver_lng(model.getLng());


                        RecyclerAdaptor dataAdaptor = ((RecyclerAdaptor) list.getTag());
                        // The row to redraw is the shipment's index in the shared send list, the
                        // same list the page's adapter holds.
                        dataAdaptor.notifyItemChanged(DataInstance.getInstance().getSend_list().indexOf(shipment));

                        // The activity also gets the new position, keyed by tracking code.
                        context.add(shipment.getTracking_code(), model.getLat(), model.getLng());
                    }
                    return;
                }
            }
        }
    }

}
