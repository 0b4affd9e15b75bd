// Stand-in for the app's backend (and Google's web APIs) that can't be had here: one server on
// 127.0.0.1 with the REST API under /api/teez, the Phoenix channel websocket at /websocket, the
// ack URL, uploaded pictures and the Google web APIs (see Google). State is kept in memory.
// Couriers are other machines: the operator methods below move them and their orders.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Serves the app's HTTP routes, uploaded files and a Phoenix-style websocket from one in-memory
 * state that is guarded by the Backend monitor. serveHttp takes that lock before it reads files or
 * routes a request, each socket frame takes it too, and the operator methods are synchronized in
 * the same way. Operator status moves go through change, which checks STEPS, stamps dates and
 * pushes order:status to every socket that has joined the owner's customer:<mobile> channel, and
 * to the receiver's when the receiver differs. A client gets a token from sms_verify after
 * user_signup or user_login, or from addUser.
 */
public class Backend extends NanoWSD {

    public static final String CENTER_PHONE = "02188776655";

    /** Service: name_en, name, description, icon, base fare, fare per km (toman). */
    private static final String[][] SERVICES = {
            {"express2", "پیک موتوری", "ارسال سریع بسته های کوچک با موتور", "/uploads/icons/bike.png", "5000", "1500"},
            {"van", "وانت", "ارسال بار بزرگ با وانت", "/uploads/icons/van.png", "15000", "3500"},
    };
    /**
     * A space-separated list read by in(). A courier with any order in one of these statuses is
     * busy, and moveCourier copies his position only into such orders.
     */
    private static final String ACTIVE = "assigned arrived_sender pickedup arrived_receiver";

    private static class User {
        String mobile, name, email, pushId;
        double credit;
        final List<JsonObject> trans = new ArrayList<>();
        final Set<String> vouchers = new HashSet<>();
    }

    /** Courier: mobile, name, plate, rating, lat, lng (where he starts). */
    private static final String[][] COURIERS = {
            {"09121110001", "رضا احمدی", "۱۲۳ - ۴۵۶۷۸", "4.8", "35.7219", "51.4000"},
            {"09121110002", "علی کریمی", "۲۳۴ - ۵۶۷۸۹", "4.5", "35.7040", "51.3950"},
            {"09121110003", "مهدی رضایی", "۳۴۵ - ۶۷۸۹۱", "4.2", "35.7600", "51.4120"},
            {"09121110004", "حسین محمدی", "۴۵۶ - ۷۸۹۱۲", "4.9", "35.6900", "51.4250"},
            {"09121110005", "سعید حسینی", "۵۶۷ - ۸۹۱۲۳", "3.9", "35.8000", "51.4300"},
    };

    private static class Courier {
        String mobile, name, plate;
        float rating;
        double lat, lng;
    }

    private static class Order {
        JsonObject d;
        String owner, parent, signaturePath;
        final List<String> subs = new ArrayList<>();
    }

    /** An HTTP error answered as {"error_messages":[{error_code, error_msg}]}. */
    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /**
     * codes holds the pending SMS code per mobile and is cleared by sms_verify. sent keeps the
     * last code, so smsCode still answers after verification.
     */
    private final Map<String, String> codes = new HashMap<>(), sent = new HashMap<>();
    private final Map<String, JsonObject> signups = new HashMap<>();
    private final Map<String, Courier> couriers = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<Long, JsonObject> bookmarks = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Set<String> acks = new HashSet<>();
    private final List<Conn> conns = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * One counter feeds tracking codes (GB100001 first), notification ids and bookmark ids, so no
     * two of them get the same number.
     */
    private long seq = 100000;
    private boolean update, upgrade;

    public Backend(int port) {
        super("127.0.0.1", port);
        for (String[] row : COURIERS) {
            Courier c = new Courier();
            c.mobile = row[0];
            c.name = row[1];
            c.plate = row[2];
            c.rating = Float.parseFloat(row[3]);
            c.lat = Double.parseDouble(row[4]);
            c.lng = Double.parseDouble(row[5]);
            couriers.put(c.mobile, c);
        }
    }

    /** Starts a stand-in on a free port of 127.0.0.1 (daemon threads). */
    public static Backend launch() {
        return launch(0);
    }

    public static Backend launch(int port) {
        Backend backend = new Backend(port);
        try {
            backend.start(0, true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return backend;
    }

    public int port() {
        return getListeningPort();
    }

    /** Runs on its own: {@code Backend [port]}; prints the port and serves until killed. */
    public static void main(String[] args) throws InterruptedException {
        Backend backend = launch(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("backend stand-in on 127.0.0.1:" + backend.port());
        Thread.currentThread().join();
    }

    // ---- operator and test API ----

    /** The last SMS code sent to this mobile (null when none was sent). */
    public synchronized String smsCode(String mobile) {
        return sent.get(mobile);
    }

    /** True while a socket holds this customer's channel (customer:<mobile>) joined. */
    public synchronized boolean joined(String mobile) {
        for (Conn conn : conns)
            if (conn.topics.contains("customer:" + mobile))
                return true;
        return false;
    }

    /** Closes the sockets that hold this customer's channel, as a dropped connection would. */
    public synchronized void drop(String mobile) throws IOException {
        for (Conn conn : new ArrayList<>(conns))
            if (conn.topics.contains("customer:" + mobile))
                conn.close(WebSocketFrame.CloseCode.GoingAway, "dropped", false);
    }

    /** Registers a customer with some credit as a finished sign-up would; returns the user token. */
    public synchronized String addUser(String mobile, String name, double credit) {
        User u = new User();
        u.mobile = mobile;
        u.name = name;
        u.credit = credit;
        users.put(mobile, u);
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, mobile);
        return t;
    }

    /** handshake answers {update: true} while set. */
    public synchronized void setUpdate(boolean update) {
        this.update = update;
    }

    /** user_history answers {upgrade: true} while set. */
    public synchronized void setUpgrade(boolean upgrade) {
        this.upgrade = upgrade;
    }

    /** Notification ids acknowledged through /analytics/ws/<id>/<token>. */
    public synchronized Set<String> acks() {
        return new HashSet<>(acks);
    }

    /** The push id the backend keeps for this mobile: from token_update, or sent at sign-up. */
    public synchronized String pushId(String mobile) {
        User u = users.get(mobile);
        return u != null ? u.pushId : str(signups.get(mobile), "push_notif_identifier");
    }

    /** "event courier" of each order:subscribe / order:subscribe-realtime held on this customer's channel. */
    public synchronized Set<String> subscriptions(String mobile) {
        Set<String> out = new HashSet<>();
        for (Conn conn : conns)
            for (String sub : conn.subs)
                if (sub.startsWith("customer:" + mobile + " "))
                    out.add(sub.substring(sub.indexOf(' ') + 1));
        return out;
    }

    /** The tracking code of the newest order this mobile sent, or null. */
    public synchronized String lastOrder(String mobile) {
        String last = null;
        for (Order o : orders.values())
            if (o.parent == null && o.owner.equals(mobile))
                last = str(o.d, "tracking_code");
        return last;
    }

    /** Gives the order (and its registered sub orders) to the nearest free courier; returns his mobile. */
    public synchronized String assign(String code) {
        Order o = order(code);
        if (!"registered".equals(str(o.d, "status")))
            throw new IllegalStateException(code + " is " + str(o.d, "status"));
        Courier best = null;
        double lat = dbl(o.d, "sender_lat"), lng = dbl(o.d, "sender_lng");
        // Only a strictly nearer courier replaces best, so on equal distance the one earlier in
        // COURIERS keeps the job.
        for (Courier c : couriers.values())
            if (!busy(c.mobile) && (best == null || Google.km(lat, lng, c.lat, c.lng) < Google.km(lat, lng, best.lat, best.lng)))
                best = c;
        if (best == null)
            throw new IllegalStateException("no free courier");
        for (Order each : family(o))
            if ("registered".equals(str(each.d, "status"))) {
                each.d.addProperty("driver_name", best.name);
                each.d.addProperty("driver_cellphone", best.mobile);
                each.d.addProperty("driver_photo_link", "http://127.0.0.1:" + port() + "/uploads/driver_pictures/" + best.mobile);
                each.d.addProperty("driver_rating", best.rating);
                each.d.addProperty("plate", best.plate);
                each.d.addProperty("driver_lat", best.lat);
                each.d.addProperty("driver_lng", best.lng);
                change(each, "assigned");
            }
        return best.mobile;
    }

    /** Moves an order to arrived_sender, pickedup, arrived_receiver or notfound (notfound also ends its sub orders). */
    public synchronized void status(String code, String status) {
        Order o = order(code);
        if (!in(status, "arrived_sender pickedup arrived_receiver notfound"))
            throw new IllegalArgumentException(status);
        if (status.equals("notfound")) {
            for (Order each : family(o))
                if (each == o || "registered".equals(str(each.d, "status")))
                    change(each, status);
        } else
            change(o, status);
    }

    /** Delivers the order with the receiver's signature (picture may be null; PNG bytes). */
    public synchronized void deliver(String code, String name, String number, byte[] picture) {
        Order o = order(code);
        change(o, "delivered");
        o.d.addProperty("signature", name);
        o.d.addProperty("signature_name", name);
        o.d.addProperty("signature_number", number);
        if (picture != null) {
            o.signaturePath = "/uploads/signatures/" + code + ".png";
            files.put(o.signaturePath, picture);
        }
    }

    /** Moves a courier; his orders and the customers who follow him see the new position. */
    public synchronized void moveCourier(String mobile, double lat, double lng) {
        Courier c = couriers.get(mobile);
        if (c == null)
            throw new IllegalArgumentException(mobile);
        c.lat = lat;
        c.lng = lng;
        for (Order o : orders.values())
            if (mobile.equals(str(o.d, "driver_cellphone")) && in(str(o.d, "status"), ACTIVE)) {
                o.d.addProperty("driver_lat", lat);
                o.d.addProperty("driver_lng", lng);
            }
        JsonObject p = new JsonObject();
        p.addProperty("mobile_no", mobile);
        p.addProperty("lat", lat);
        p.addProperty("lng", lng);
        for (Conn conn : new ArrayList<>(conns))
            for (String sub : conn.subs) {
                String[] s = sub.split(" ");
                if (s[2].equals(mobile))
                    conn.push(s[0], s[1].equals("order:subscribe") ? "driver:location" : "driver:location-realtime", p);
            }
    }

    // ---- orders ----

    private Order order(String code) {
        Order o = orders.get(code);
        if (o == null)
            throw new IllegalArgumentException("no order " + code);
        return o;
    }

    private List<Order> family(Order o) {
        List<Order> list = new ArrayList<>();
        list.add(o);
        for (String sub : o.subs)
            list.add(orders.get(sub));
        return list;
    }

    private boolean busy(String courier) {
        for (Order o : orders.values())
            if (courier.equals(str(o.d, "driver_cellphone")) && in(str(o.d, "status"), ACTIVE))
                return true;
        return false;
    }

    /**
     * Each row pairs a target status with the statuses it may come from. A status with no row here
     * is not checked.
     */
    private static final String[][] STEPS = {{"assigned", "registered"}, {"arrived_sender", "assigned"},
            {"pickedup", "assigned arrived_sender"}, {"arrived_receiver", "pickedup"},
            {"delivered", "pickedup arrived_receiver"}, {"notfound", "registered"}};

    private void change(Order o, String status) {
        String old = str(o.d, "status");
        for (String[] step : STEPS)
            if (step[0].equals(status) && !in(old, step[1]))
                throw new IllegalStateException(str(o.d, "tracking_code") + ": " + old + " -> " + status);
        o.d.addProperty("status", status);
        String stamp = status.equals("assigned") ? "assignment_date" : status.equals("pickedup") ? "pickup_date"
                : status.equals("delivered") ? "delivery_date" : null;
        long now = System.currentTimeMillis();
        if (stamp != null) {
            o.d.addProperty(stamp, date(now));
            o.d.addProperty(stamp + "_millisecond", String.valueOf(now));
        }
        String receiver = str(o.d, "receiver_cellphone");
        // The receiver gets a copy only when a receiver_cellphone is set and differs from the
        // owner.
        for (String mobile : receiver == null || receiver.equals(o.owner) ? new String[]{o.owner} : new String[]{o.owner, receiver}) {
            JsonObject n = note("order:status");
            n.addProperty("order_code", str(o.d, "tracking_code"));
            n.addProperty("status", status);
            n.addProperty("old_status", old);
            for (String k : new String[]{"driver_name", "driver_cellphone", "driver_photo_link", "plate", "driver_lat",
                    "driver_lng", "driver_rating", "sender_name", "sender_lat", "sender_lng", "receiver_name",
                    "receiver_lat", "receiver_lng", "payment_method", "who_pays", "collectible_amount", "service_price",
                    "load_type"})
                if (o.d.has(k))
                    n.add(k, o.d.get(k));
            n.addProperty("sender_mobile_no", str(o.d, "sender_cellphone"));
            n.addProperty("receiver_mobile_no", receiver);
            n.addProperty("sender_address", address(o.d, "sender_geo"));
            n.addProperty("receiver_address", address(o.d, "receiver_geo"));
            n.addProperty("last_updated", date(now));
            n.addProperty("last_updated_ms", String.valueOf(now));
            push(mobile, "order:status", n);
        }
    }

    private static String address(JsonObject d, String geo) {
        return d.has(geo) && d.get(geo).isJsonObject() ? str(d.getAsJsonObject(geo), "address") : null;
    }

    private JsonObject view(Order o) {
        JsonObject v = o.d.deepCopy();
        if (!o.subs.isEmpty()) {
            JsonArray subs = new JsonArray();
            for (String sub : o.subs)
                subs.add(view(orders.get(sub)));
            v.add("sub_orders", subs);
        }
        return v;
    }

    // ---- pricing ----

    private static long round500(double toman) {
        // Rounds up to the next 500 toman, for example 5000 + 1500 × 3.2 km = 9800 → ceil(19.6) =
        // 20 → 10000.
        return (long) Math.ceil(toman / 500) * 500;
    }

    private static String[] service(String nameEn) {
        for (String[] s : SERVICES)
            if (s[0].equals(nameEn))
                return s;
        throw new Fail(400, "سرویس انتخاب شده موجود نیست");
    }

    /** Price of one leg: 0 one way, 1 return trip, 2/3/4 multi-drop return tiers (2 legs, 3 legs, more). */
    private static long fare(String[] service, double km, int kind) {
        long one = round500(Double.parseDouble(service[4]) + Double.parseDouble(service[5]) * km);
        // factor is indexed by kind, so a 10000 one-way leg is 17000 as a return trip (kind 1) and
        // 14000 in the two-leg tier (kind 2).
        double[] factor = {1, 1.7, 1.4, 1.3, 1.7};
        return round500(one * factor[kind]);
    }

    /** The voucher's percent off, or 0 with a warning the app knows (457 used, 465 expired, 563 invalid). */
    private static int voucher(User u, String code, JsonArray warnings) {
        if (code == null || code.trim().isEmpty())
            return 0;
        String c = code.trim().toUpperCase(Locale.US);
        String[] warning = null;
        if (c.equals("NOROOZ97"))
            warning = new String[]{"465", "مهلت استفاده از این کد تخفیف تمام شده است"};
        else if (!c.matches("OFF(10|20)"))
            warning = new String[]{"563", "کد تخفیف وارد شده معتبر نیست"};
        else if (u.vouchers.contains(c))
            warning = new String[]{"457", "این کد تخفیف قبلا استفاده شده است"};
        // At this point c is OFF10 or OFF20, so the number after OFF is the percent, for example
        // "off20 " → OFF20 → 20.
        if (warning == null)
            return Integer.parseInt(c.substring(3));
        if (warnings != null) {
            JsonObject w = new JsonObject();
            w.addProperty("warning_code", warning[0]);
            w.addProperty("warning_msg", warning[1]);
            warnings.add(w);
        }
        return 0;
    }

    private static double legKm(JsonObject leg) {
        double km = Google.km(dbl(leg, "sender_lat"), dbl(leg, "sender_lng"), dbl(leg, "receiver_lat"), dbl(leg, "receiver_lng"));
        if (Double.isNaN(km))
            throw new Fail(400, "مبدا و مقصد را مشخص کنید");
        return km;
    }

    private JsonObject price(User u, JsonObject in) {
        double km = legKm(in);
        JsonArray warnings = new JsonArray();
        int off = voucher(u, str(in, "voucher_code"), warnings);
        JsonObject out = new JsonObject();
        JsonArray services = new JsonArray();
        for (String[] s : SERVICES) {
            JsonObject svc = new JsonObject();
            svc.addProperty("name", s[1]);
            svc.addProperty("name_en", s[0]);
            svc.addProperty("description", s[2]);
            svc.addProperty("icon", s[3]);
            svc.addProperty("enable", true);
            JsonObject price = new JsonObject(), discount = new JsonObject();
            for (int kind = 0; kind < 2; kind++) {
                long fare = fare(s, km, kind);
                price.addProperty(kind == 0 ? "normal" : "return_price", fare);
                // The discount is truncated by integer division, for example 10000 × 20 / 100 =
                // 2000.
                discount.addProperty(kind == 0 ? "normal" : "return_price", fare * off / 100);
            }
            svc.add("price", price);
            svc.add("discount", discount);
            services.add(svc);
        }
        out.add("services", services);
        String[] bike = SERVICES[0];
        JsonObject prices = new JsonObject(), discounts = new JsonObject();
        for (String k : new String[]{"express_price_bike", "express_price_bike_premium", "two_way_price_bike", "two_way_price_bike_premium"}) {
            long fare = fare(bike, km, k.startsWith("two_way") ? 1 : 0);
            prices.addProperty(k, fare);
            discounts.addProperty(k, fare * off / 100);
        }
        out.add("prices_list", prices);
        out.add("discounts_list", discounts);
        JsonObject multi = new JsonObject(), multiPrice = new JsonObject(), multiDiscount = new JsonObject();
        String[] tiers = {"price_2", "price_3", "price_default"};
        for (int i = 0; i < 3; i++) {
            long fare = fare(bike, km, i + 2);
            multiPrice.addProperty(tiers[i], fare);
            multiDiscount.addProperty(tiers[i], fare * off / 100);
        }
        multi.add("price", multiPrice);
        multi.add("discount", multiDiscount);
        out.add("multi_two_way_list", multi);
        out.addProperty("customer_pricing", off > 0 ? "voucher:" + str(in, "voucher_code").trim().toUpperCase(Locale.US) : "standard");
        out.addProperty("user_credit", u.credit);
        if (warnings.size() > 0)
            out.add("warning_messages", warnings);
        return out;
    }

    private JsonObject ride(User u, JsonObject in) {
        JsonObject r0 = obj(in, "ride_0");
        if (r0 == null)
            throw new Fail(400, "اطلاعات سفارش کامل نیست");
        List<JsonObject> legs = new ArrayList<>();
        legs.add(r0);
        JsonElement subs = r0.has("sub_rides") ? r0.get("sub_rides") : r0.get("sub_orders");
        if (subs != null && subs.isJsonArray())
            for (JsonElement e : subs.getAsJsonArray())
                if (e.isJsonObject())
                    legs.add(e.getAsJsonObject());
        String[] service = service(str(r0, "service_type") == null ? "express2" : str(r0, "service_type"));
        JsonObject details = obj(r0, "service_details");
        boolean back = details != null && "yes".equals(str(details, "return_trip"));
        // Example: one leg with return_trip "yes" gives kind 1, two legs give 2, three legs give
        // 3, and five legs are capped at 4.
        int kind = !back ? 0 : legs.size() == 1 ? 1 : Math.min(legs.size(), 4);
        int off = voucher(u, str(r0, "voucher_code"), null);
        String payment = "credit".equals(str(r0, "payment_method")) ? "credit" : "cash";
        long[] fares = new long[legs.size()];
        long total = 0;
        for (int i = 0; i < legs.size(); i++) {
            fares[i] = fare(service, legKm(legs.get(i)), kind);
            // Each leg's discount is subtracted before summing, so with credit payment the check
            // below compares the credit with the net total.
            total += fares[i] - fares[i] * off / 100;
        }
        if (payment.equals("credit") && u.credit < total)
            throw new Fail(400, "اعتبار شما برای پرداخت کافی نیست");
        long now = System.currentTimeMillis();
        Order main = null;
        JsonObject data = new JsonObject();
        JsonArray subOrders = new JsonArray();
        for (int i = 0; i < legs.size(); i++) {
            Order o = new Order();
            o.d = legs.get(i).deepCopy();
            o.d.remove("sub_rides");
            o.d.remove("sub_orders");
            o.owner = u.mobile;
            String code = "GB" + (++seq);
            long discount = fares[i] * off / 100;
            o.d.addProperty("tracking_code", code);
            o.d.addProperty("status", "registered");
            o.d.addProperty("created_date", date(now));
            o.d.addProperty("created_date_millisecond", String.valueOf(now));
            o.d.addProperty("service_type", service[0]);
            o.d.addProperty("service_price", String.valueOf(fares[i]));
            o.d.addProperty("discount", String.valueOf(discount));
            o.d.addProperty("collectible_amount", String.valueOf(fares[i] - discount));
            o.d.addProperty("payment_method", payment);
            o.d.addProperty("who_pays", "receiver".equals(str(r0, "who_pays")) ? "receiver" : "sender");
            if (str(o.d, "sender_cellphone") == null)
                o.d.addProperty("sender_cellphone", u.mobile);
            if (str(o.d, "sender_name") == null)
                o.d.addProperty("sender_name", u.name);
            orders.put(code, o);
            JsonObject summary = i == 0 ? data : new JsonObject();
            for (String k : new String[]{"tracking_code", "status", "payment_method", "collectible_amount"})
                summary.add(k, o.d.get(k));
            if (i == 0)
                main = o;
            else {
                o.parent = main.d.get("tracking_code").getAsString();
                main.subs.add(code);
                subOrders.add(summary);
            }
        }
        data.add("sub_orders", subOrders);
        if (off > 0)
            u.vouchers.add(str(r0, "voucher_code").trim().toUpperCase(Locale.US));
        if (payment.equals("credit"))
            move(u, -total, "پرداخت سفارش " + str(data, "tracking_code"), "balance:change");
        JsonObject out = new JsonObject();
        out.add("order_data", data);
        return out;
    }

    // ---- wallet and pushes ----

    private void move(User u, double amount, String comment, String event) {
        double old = u.credit;
        u.credit += amount;
        JsonObject row = new JsonObject();
        row.addProperty("amount", amount);
        row.addProperty("comments", comment);
        row.addProperty("date", String.valueOf(System.currentTimeMillis()));
        u.trans.add(0, row);
        JsonObject n = note(event);
        n.addProperty("new_amount", money(u.credit));
        n.addProperty("old_amount", money(old));
        push(u.mobile, event, n);
    }

    private JsonObject note(String type) {
        JsonObject n = new JsonObject();
        n.addProperty("notif_type", type);
        n.addProperty("notid-id", "n" + (++seq));
        n.addProperty("ack", true);
        return n;
    }

    private void push(String mobile, String event, JsonObject payload) {
        for (Conn conn : new ArrayList<>(conns))
            if (conn.topics.contains("customer:" + mobile))
                conn.push("customer:" + mobile, event, payload);
    }

    // ---- HTTP ----

    @Override
    protected Response serveHttp(IHTTPSession s) {
        String uri = s.getUri();
        // Trailing slashes are dropped, so "/api/teez/handshake/" routes like
        // "/api/teez/handshake".
        while (uri.length() > 1 && uri.endsWith("/"))
            uri = uri.substring(0, uri.length() - 1);
        try {
            String body = body(s);
            if (uri.startsWith("/maps/api/"))
                return json(Response.Status.OK, Google.answer(uri, s.getParms()));
            if (uri.startsWith("/uploads/")) {
                byte[] file;
                synchronized (this) {
                    file = files.get(uri);
                }
                if (file == null)
                    throw new Fail(404, "فایل یافت نشد");
                return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(file), file.length);
            }
            // A body that is not a JSON object throws here and is answered with the generic 400.
            JsonObject in = body.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
            JsonElement out;
            synchronized (this) {
                out = route(s.getMethod().name(), uri, s.getParms(), in, s.getHeaders().get("usertoken"));
            }
            if (out.isJsonPrimitive())
                return newFixedLengthResponse(Response.Status.OK, "text/html; charset=UTF-8", out.getAsString());
            return json(Response.Status.OK, out);
        } catch (Fail f) {
            return error(f.status, f.getMessage());
        } catch (RuntimeException | IOException e) {
            return error(400, "درخواست نامعتبر است");
        }
    }

    private static String body(IHTTPSession s) throws IOException {
        String length = s.getHeaders().get("content-length");
        // Without content-length no body is read, and the request counts as an empty object.
        byte[] bytes = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
        new DataInputStream(s.getInputStream()).readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    private static Response json(Response.IStatus status, JsonElement out) {
        return newFixedLengthResponse(status, "application/json; charset=UTF-8", out.toString());
    }

    private static Response error(int status, String msg) {
        JsonObject e = new JsonObject();
        e.addProperty("error_code", status);
        e.addProperty("error_msg", msg);
        JsonArray list = new JsonArray();
        list.add(e);
        JsonObject out = new JsonObject();
        out.add("error_messages", list);
        return json(Response.Status.lookup(status), out);
    }

    private User me(String token) {
        User u = token == null ? null : users.get(tokens.get(token));
        if (u == null)
            throw new Fail(401, "نشست شما معتبر نیست، دوباره وارد شوید");
        return u;
    }

    private Order mine(User u, String code) {
        Order o = code == null ? null : orders.get(code);
        if (o == null || !(o.owner.equals(u.mobile) || u.mobile.equals(str(o.d, "receiver_cellphone"))))
            throw new Fail(404, "سفارش یافت نشد");
        return o;
    }

    private JsonElement route(String method, String uri, Map<String, String> q, JsonObject in, String token) {
        if (uri.startsWith("/analytics/ws/")) {
            String[] p = uri.split("/");
            // "/analytics/ws/<id>/<token>" splits into five parts with the id at 3 and the token
            // at 4. Any other shape passes null and fails with 401 before the id is stored.
            me(p.length == 5 ? p[4] : null);
            acks.add(p[3]);
            return new JsonObject();
        }
        if (!uri.startsWith("/api/teez/"))
            throw new Fail(404, "آدرس یافت نشد");
        String path = uri.substring("/api/teez/".length());
        JsonObject out = new JsonObject();
        // These routes need no user token. Any route that falls through must pass me(token) below.
        switch (method + " " + path) {
            case "POST handshake":
                out.addProperty("update", update);
                return out;
            case "POST user_signup":
            case "POST user_login": {
                String mobile = str(in, "cellphone_no");
                if (mobile == null || !mobile.matches("09\\d{9}"))
                    throw new Fail(400, "شماره تلفن وارد شده معتبر نیست");
                boolean signup = path.equals("user_signup");
                if (signup && users.containsKey(mobile))
                    throw new Fail(409, "این شماره قبلا ثبت نام کرده است، وارد شوید");
                if (!signup && !users.containsKey(mobile))
                    throw new Fail(404, "کاربری با این شماره یافت نشد، ثبت نام کنید");
                if (signup && (str(in, "name") == null || str(in, "name").trim().length() < 3))
                    throw new Fail(400, "نام و نام خانوادگی حداقل باید 3 کاراکتر باشد");
                if (signup)
                    signups.put(mobile, in);
                // A code from 1000 to 9999. Calling again replaces the pending code.
                String code = String.valueOf(1000 + random.nextInt(9000));
                codes.put(mobile, code);
                sent.put(mobile, code);
                System.out.println("[backend stand-in] SMS to " + mobile + ": " + code);
                out.addProperty("mobile_no", mobile);
                return out;
            }
            case "POST sms_verify": {
                String mobile = str(in, "cellphone_no"), code = str(in, "sms_code");
                if (mobile == null || code == null || !code.trim().equals(codes.get(mobile)))
                    throw new Fail(400, "کد وارد شده صحیح نیست");
                codes.remove(mobile);
                User u = users.get(mobile);
                if (u == null) {
                    JsonObject signup = signups.remove(mobile);
                    u = new User();
                    u.mobile = mobile;
                    u.name = str(signup, "name").trim();
                    u.email = str(signup, "user_email");
                    u.pushId = str(signup, "push_notif_identifier");
                    users.put(mobile, u);
                }
                String t = UUID.randomUUID().toString().replace("-", "");
                tokens.put(t, mobile);
                out.add("user_data", user(u, t));
                return out;
            }
            case "GET center_details":
                out.addProperty("CENTER_PHONE", CENTER_PHONE);
                return out;
            case "GET topup_credit": {
                User u = me(q.get("t"));
                double p = Double.parseDouble(q.get("p"));
                if (!(p > 0))
                    throw new Fail(400, "مبلغ نامعتبر است");
                move(u, p, "افزایش اعتبار" + (q.get("o") == null ? "" : " برای سفارش " + q.get("o")), "balance:topup");
                return new JsonPrimitive("<html><body dir='rtl'>پرداخت با موفقیت انجام شد. اعتبار فعلی: "
                        + money(u.credit) + " تومان</body></html>");
            }
        }
        User u = me(token);
        switch (method + " " + path) {
            case "PUT token_update":
                u.pushId = str(in, "new_push_id");
                return out;
            case "POST user_profile_edit":
                if (str(in, "name") != null && str(in, "name").trim().length() < 3)
                    throw new Fail(400, "نام و نام خانوادگی حداقل باید 3 کاراکتر باشد");
                if (str(in, "name") != null)
                    u.name = str(in, "name").trim();
                if (str(in, "user_email") != null)
                    u.email = str(in, "user_email");
                out.add("user_data", user(u, token));
                return out;
            case "POST balance_enquiry": {
                out.addProperty("user_credit", u.credit);
                JsonArray rows = new JsonArray();
                for (JsonObject row : u.trans)
                    rows.add(row);
                out.add("trans_history", rows);
                return out;
            }
            case "POST user_history": {
                JsonArray sent = new JsonArray(), received = new JsonArray();
                for (Order o : orders.values()) {
                    if (o.parent == null && o.owner.equals(u.mobile))
                        sent.add(view(o));
                    else if (!o.owner.equals(u.mobile) && u.mobile.equals(str(o.d, "receiver_cellphone")))
                        received.add(view(o));
                }
                out.add("orders_sender", reverse(sent));
                out.add("orders_receiver", reverse(received));
                out.addProperty("upgrade", upgrade);
                return out;
            }
            case "POST price_enquiry":
                return price(u, in);
            case "POST ride_request":
                return ride(u, in);
            case "POST cancel_order": {
                Order o = mine(u, str(in, "order_code"));
                if (!o.owner.equals(u.mobile) || o.parent != null || !in(str(o.d, "status"), "registered assigned arrived_sender"))
                    throw new Fail(400, "این سفارش قابل لغو نیست");
                double refund = 0;
                for (Order each : family(o)) {
                    if ("credit".equals(str(each.d, "payment_method")))
                        refund += dbl(each.d, "collectible_amount");
                    each.d.addProperty("status", "cancelled");
                }
                if (refund > 0)
                    move(u, refund, "بازگشت وجه سفارش لغو شده " + str(o.d, "tracking_code"), "balance:change");
                out.addProperty("order_code", str(o.d, "tracking_code"));
                out.addProperty("status", "cancelled");
                return out;
            }
            case "PUT order/change-payment": {
                Order o = mine(u, str(in, "order_code"));
                if (!o.owner.equals(u.mobile) || "credit".equals(str(o.d, "payment_method"))
                        || in(str(o.d, "status"), "cancelled notfound"))
                    throw new Fail(400, "پرداخت این سفارش قابل تغییر نیست");
                double amount = 0;
                for (Order each : family(o))
                    amount += dbl(each.d, "collectible_amount");
                if (u.credit < amount)
                    throw new Fail(400, "اعتبار شما برای پرداخت کافی نیست");
                for (Order each : family(o)) {
                    each.d.addProperty("payment_method", "credit");
                    each.d.addProperty("who_pays", "sender");
                }
                move(u, -amount, "پرداخت سفارش " + str(o.d, "tracking_code"), "balance:change");
                out.addProperty("order_code", str(o.d, "tracking_code"));
                out.addProperty("payment_method", "credit");
                out.addProperty("user_credit", u.credit);
                return out;
            }
            case "POST rating": {
                Order o = mine(u, str(in, "tracking_code"));
                int rating = in.has("rating") ? in.get("rating").getAsInt() : 0;
                if (rating < 1 || rating > 5 || !"delivered".equals(str(o.d, "status")))
                    throw new Fail(400, "امتیاز قابل ثبت نیست");
                o.d.addProperty("rating", rating);
                out.addProperty("rating", rating);
                return out;
            }
            case "POST order_complaint": {
                Order o = mine(u, str(in, "order_code"));
                String reason = str(in, "reason");
                if (reason == null || reason.trim().isEmpty())
                    throw new Fail(400, "متن شکایت را وارد کنید");
                o.d.addProperty("complaint", reason.trim());
                out.addProperty("order_code", str(o.d, "tracking_code"));
                return out;
            }
            case "POST user_addresses": {
                JsonArray saved = new JsonArray();
                Set<String> seen = new HashSet<>();
                List<Order> list = new ArrayList<>(orders.values());
                // Newest orders are read first, and each distinct "lat,lng" is kept once. Its id
                // is the count of places seen so far, so ids run 1, 2, 3 in that order.
                for (int i = list.size() - 1; i >= 0; i--)
                    if (list.get(i).owner.equals(u.mobile))
                        for (String side : new String[]{"receiver", "sender"}) {
                            JsonObject d = list.get(i).d;
                            if (str(d, side + "_lat") != null && seen.add(str(d, side + "_lat") + "," + str(d, side + "_lng")))
                                saved.add(history(d, side, seen.size()));
                        }
                out.add("saved_addresses", saved);
                out.add("preferred_addresses", bookmarks(u));
                return out;
            }
            case "GET user/bookmarks":
                return bookmarks(u);
            case "POST user/bookmarks":
                return bookmark(u, in, ++seq);
        }
        String[] p = path.split("/");
        if (method.equals("PUT") && p.length == 3 && path.startsWith("user/bookmarks/")) {
            JsonObject old = bookmarks.get(Long.parseLong(p[2]));
            if (old == null || !u.mobile.equals(str(old, "user_mobile")))
                throw new Fail(404, "آدرس یافت نشد");
            return bookmark(u, in, Long.parseLong(p[2]));
        }
        if (method.equals("GET") && p[0].equals("order") && p.length == 2)
            return view(mine(u, p[1]));
        if (method.equals("GET") && p[0].equals("order") && p.length == 3 && p[2].equals("upload-signature-picture")) {
            Order o = mine(u, p[1]);
            if (!"delivered".equals(str(o.d, "status")))
                throw new Fail(404, "امضای گیرنده ثبت نشده است");
            out.add("signature_name", o.d.get("signature_name"));
            out.add("signature_number", o.d.get("signature_number"));
            out.addProperty("signature_picture_link", o.signaturePath);
            return out;
        }
        throw new Fail(404, "آدرس یافت نشد");
    }

    private static JsonObject user(User u, String token) {
        JsonObject d = new JsonObject();
        d.addProperty("mobile_no", u.mobile);
        d.addProperty("token", token);
        d.addProperty("name", u.name);
        d.addProperty("email", u.email);
        return d;
    }

    private static JsonArray reverse(JsonArray a) {
        JsonArray r = new JsonArray();
        for (int i = a.size() - 1; i >= 0; i--)
            r.add(a.get(i));
        return r;
    }

    private static JsonObject history(JsonObject d, String side, long id) {
        JsonObject a = new JsonObject();
        a.addProperty("id", id);
        a.addProperty("name", str(d, side + "_name"));
        a.addProperty("phone", str(d, side + "_cellphone"));
        a.addProperty("pelak", str(d, side + "_plak"));
        a.addProperty("vahed", str(d, side + "_vahed"));
        a.addProperty("details", str(d, "load_note_" + side));
        a.addProperty("lat", dbl(d, side + "_lat"));
        a.addProperty("lng", dbl(d, side + "_lng"));
        if (d.has(side + "_geo"))
            a.add("geo_obj", d.get(side + "_geo"));
        return a;
    }

    private JsonArray bookmarks(User u) {
        JsonArray list = new JsonArray();
        for (JsonObject b : bookmarks.values())
            if (u.mobile.equals(str(b, "user_mobile")))
                list.add(b);
        return list;
    }

    private JsonObject bookmark(User u, JsonObject in, long id) {
        if (str(in, "name") == null || str(in, "name").trim().isEmpty())
            throw new Fail(400, "نام آدرس را وارد کنید");
        if (Double.isNaN(dbl(in, "lat")) || Double.isNaN(dbl(in, "lng")))
            throw new Fail(400, "موقعیت آدرس مشخص نیست");
        JsonObject b = in.deepCopy();
        b.addProperty("id", id);
        b.addProperty("user_mobile", u.mobile);
        bookmarks.put(id, b);
        return b;
    }

    // ---- websocket: the Phoenix v1 JSON protocol ----

    @Override
    public Response serve(IHTTPSession s) {
        if (isWebsocketRequested(s) && !s.getUri().equals("/websocket"))
            return error(404, "آدرس یافت نشد");
        return super.serve(s);
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession s) {
        return new Conn(s);
    }

    private class Conn extends WebSocket {
        final Set<String> topics = new HashSet<>();
        /** "topic event courier-mobile" for each order:subscribe / order:subscribe-realtime. */
        final Set<String> subs = new HashSet<>();

        Conn(IHTTPSession s) {
            super(s);
        }

        @Override
        protected void onOpen() {
            synchronized (Backend.this) {
                conns.add(this);
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) {
            synchronized (Backend.this) {
                conns.remove(this);
            }
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            synchronized (Backend.this) {
                try {
                    handle(new JsonParser().parse(frame.getTextPayload()).getAsJsonObject());
                } catch (RuntimeException e) {
                    System.out.println("[backend stand-in] bad frame: " + frame.getTextPayload());
                }
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException e) {
        }

        void push(String topic, String event, JsonObject payload) {
            JsonObject m = new JsonObject();
            m.addProperty("topic", topic);
            m.addProperty("event", event);
            m.add("payload", payload);
            m.add("ref", JsonNull.INSTANCE);
            send(m);
        }

        private void send(JsonObject m) {
            try {
                send(m.toString());
            } catch (IOException e) {
                conns.remove(this);
            }
        }

        private void reply(JsonObject in, String status, JsonObject response) {
            JsonObject payload = new JsonObject();
            payload.addProperty("status", status);
            payload.add("response", response);
            JsonObject m = new JsonObject();
            m.add("topic", in.get("topic"));
            m.addProperty("event", "phx_reply");
            m.add("payload", payload);
            m.add("ref", in.has("ref") ? in.get("ref") : JsonNull.INSTANCE);
            if (in.has("join_ref"))
                m.add("join_ref", in.get("join_ref"));
            send(m);
        }

        private void refuse(JsonObject in, String reason) {
            JsonObject r = new JsonObject();
            r.addProperty("reason", reason);
            reply(in, "error", r);
        }

        private void handle(JsonObject in) {
            String topic = str(in, "topic"), event = str(in, "event");
            JsonObject payload = obj(in, "payload") == null ? new JsonObject() : obj(in, "payload");
            JsonObject out = new JsonObject();
            String mobile = topic != null && topic.startsWith("customer:") ? topic.substring(9) : null;
            if ("phoenix".equals(topic) && "heartbeat".equals(event)) {
                reply(in, "ok", out);
            } else if ("phx_join".equals(event)) {
                String token = str(payload, "user_token");
                // A join is accepted only when the token maps to the mobile named in the topic.
                if (mobile == null || token == null || !mobile.equals(tokens.get(token))) {
                    refuse(in, "unauthorized");
                } else {
                    topics.add(topic);
                    reply(in, "ok", out);
                }
            } else if (!topics.contains(topic)) {
                refuse(in, "unmatched topic");
            } else if ("phx_leave".equals(event)) {
                topics.remove(topic);
                reply(in, "ok", out);
            } else if ("order:subscribe".equals(event) || "order:subscribe-realtime".equals(event)) {
                Courier c = couriers.get(str(payload, "mobile"));
                if (c == null || !serves(c.mobile, mobile)) {
                    refuse(in, "courier not on your orders");
                    return;
                }
                subs.add(topic + " " + event + " " + c.mobile);
                out.addProperty("mobile_no", c.mobile);
                out.addProperty("lat", c.lat);
                out.addProperty("lng", c.lng);
                reply(in, "ok", out);
            } else if ("order:unsubscribe".equals(event) || "order:unsubscribe-realtime".equals(event)) {
                // The key is rebuilt as the subscribe key, for example "customer:0912…
                // order:subscribe 09121110001", so it removes what the matching subscribe added.
                subs.remove(topic + " " + event.replace("unsubscribe", "subscribe") + " " + str(payload, "mobile"));
                reply(in, "ok", out);
            } else if ("proximity:subscribe".equals(event)) {
                double lat = dbl(payload, "lat"), lng = dbl(payload, "lng");
                if (Double.isNaN(lat) || Double.isNaN(lng)) {
                    refuse(in, "lat and lng are needed");
                    return;
                }
                JsonArray near = new JsonArray();
                for (Courier c : couriers.values())
                    if (!busy(c.mobile) && Google.km(lat, lng, c.lat, c.lng) <= 5) {
                        JsonObject at = new JsonObject();
                        at.addProperty("lat", c.lat);
                        at.addProperty("lng", c.lng);
                        near.add(at);
                    }
                out.addProperty("count", near.size());
                out.add("locations", near);
                reply(in, "ok", out);
            } else if ("proximity:unsubscribe".equals(event)) {
                reply(in, "ok", out);
            } else {
                refuse(in, "unknown event " + event);
            }
        }
    }

    /** True when the courier carries an active order that this customer sent or receives. */
    private boolean serves(String courier, String customer) {
        for (Order o : orders.values())
            if (courier.equals(str(o.d, "driver_cellphone")) && in(str(o.d, "status"), ACTIVE)
                    && (customer.equals(o.owner) || customer.equals(str(o.d, "receiver_cellphone"))))
                return true;
        return false;
    }

    // ---- JSON helpers ----

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** A number sent as a number or as text; NaN when absent or not a number. */
    private static double dbl(JsonObject o, String key) {
        try {
            return Double.parseDouble(str(o, key));
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static boolean in(String word, String list) {
        // The word and the list are both padded with spaces, so "pickedup" matches "assigned
        // pickedup" but "picked" does not.
        return (" " + list + " ").contains(" " + word + " ");
    }

    private static String money(double amount) {
        // A whole amount prints without a fraction (12000.0 → "12000"); any other amount keeps it
        // (12000.5 → "12000.5").
        return amount == Math.rint(amount) ? String.valueOf((long) amount) : String.valueOf(amount);
    }

    private static String date(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }
}
