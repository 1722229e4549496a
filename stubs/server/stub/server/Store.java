// Stand-in for the backend's database: in-memory state seeded from stubs/server/data.json, and the
// JSON objects the app's models read (customer, restaurant, menu, order, booking...) built from it.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

class Store {
    static final Gson G = new Gson();
    static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
    static final String[] SETTINGS = {"order_place", "order_accept", "order_reject", "order_delivered", "book_table", "book_status", "important_update"};
    static final String[] ALLERGENS = {"halal", "koshar", "milk", "fish", "crustaceans", "mustard", "molluscs", "eggs", "sulphur_dioxide", "gluten_free", "vegan", "vegetarian", "sulphites", "contains_nuts"};
    static final String[] REST_ALLERGENS = {"halal", "vegan", "vegetarian", "contains_nuts", "gluten_free", "milk", "crustaceans", "molluscs", "fish", "sulphur_dioxide", "eggs", "sulphites"};
    static final Set<String> SERVER_ONLY = Set.of("api_key", "cuisines", "hours", "pickHours", "fees", "payments", "vouchers", "addons", "menu",
            "gallery", "bannerImages", "buttonState", "promotions", "_menu", "_cats");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH);
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    static final DateTimeFormatter PLAIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final JsonObject data, site;
    final List<JsonObject> restaurants = new ArrayList<>(), customers = new ArrayList<>(), addresses = new ArrayList<>(),
            cards = new ArrayList<>(), orders = new ArrayList<>(), bookings = new ArrayList<>(), messages = new ArrayList<>(),
            notes = new ArrayList<>(), walletRows = new ArrayList<>(), feedback = new ArrayList<>(), partners = new ArrayList<>();
    final Map<Integer, JsonObject> items = new HashMap<>(), variants = new HashMap<>();
    final Map<Integer, JsonArray> itemGroups = new HashMap<>();
    final Map<Integer, String> itemCategory = new HashMap<>();
    final Map<String, JsonObject> intents = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Set<Integer> chatListed = new HashSet<>();
    final Random random = new Random();
    private final Map<String, Integer> seq = new HashMap<>();

    static class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    Store(Path file) {
        try {
            data = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        site = data.getAsJsonObject("site");
        long now = System.currentTimeMillis();
        for (JsonElement e : data.getAsJsonArray("restaurants")) {
            JsonObject r = data.getAsJsonObject("restaurantDefaults").deepCopy();
            e.getAsJsonObject().entrySet().forEach(en -> r.add(en.getKey(), en.getValue()));
            JsonArray reviews = new JsonArray();
            for (JsonElement rv : arr(r, "reviews")) {
                JsonObject v = rv.getAsJsonObject();
                reviews.add(review(0, num(r, "id"), 0, fl(v, "rating"), str(v, "message"), str(v, "first_name"), str(v, "last_name"),
                        now - num(v, "days_ago") * 86400000L, str(v, "responce")));
            }
            r.add("reviews", reviews);
            JsonArray texts = new JsonArray();
            for (JsonElement t : arr(r, "offertexts")) texts.add(o("offer_name", t.getAsString()));
            r.add("offertexts", texts);
            buildMenu(r);
            restaurants.add(r);
        }
        for (JsonElement e : data.getAsJsonArray("customers")) {
            JsonObject c = newCustomer(str(e.getAsJsonObject(), "username"));
            e.getAsJsonObject().entrySet().forEach(en -> c.add(en.getKey(), en.getValue()));
            seq.put("customer", Math.max(seq.getOrDefault("customer", 0), num(c, "id")));
            for (JsonElement a : arr(c, "addresses")) saveAddress(a.getAsJsonObject().deepCopy(), c, new JsonObject());
            for (JsonElement k : arr(c, "cards")) {
                JsonObject card = k.getAsJsonObject().deepCopy();
                card.addProperty("customer_name", name(c));
                addCard(c, card);
            }
            if (fl(c, "wallet_amount") > 0) walletRow(c, fl(c, "wallet_amount"), "credit", "Money added", 0);
            c.remove("addresses");
            c.remove("cards");
            customers.add(c);
        }
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject c = customer(num(s, "customer_id")), r = restaurant(num(s, "resid"));
            JsonArray cart = new JsonArray();
            for (JsonElement l : s.getAsJsonArray("lines")) cart.add(cartItem(l.getAsJsonArray(), num(r, "id")));
            Map<String, String> p = new HashMap<>();
            s.entrySet().forEach(en -> p.put(en.getKey(), en.getValue().isJsonPrimitive() ? en.getValue().getAsString() : ""));
            p.put("cartdetails", cart.toString());
            float sub = 0;
            for (JsonElement l : cart) sub += fl(l.getAsJsonObject(), "Total");
            float fee = "delivery".equals(p.get("order_type")) ? Float.parseFloat(str(arr(r, "fees").get(0).getAsJsonArray(), 1)) : 0;
            p.put("order_sub_total", String.valueOf(sub));
            p.put("delivery_charge", String.valueOf(fee));
            p.put("ordertotalprice", String.valueOf(sub + fee));
            List<JsonObject> addr = addressesOf(num(c, "id"));
            if (!addr.isEmpty()) p.put("delivery_id", str(addr.get(0), "id"));
            for (JsonObject k : cards) if (num(k, "customer_id") == num(c, "id")) p.put("card_id", str(k, "id"));
            seq.put("order", num(s, "id") - 1);
            JsonObject order = recordOrder(p, c, r, now - num(s, "days_ago") * 86400000L);
            order.addProperty("status", str(s, "status"));
            if (str(s, "status").equals("delivered")) order.addProperty("payment_status", "paid");
            if (s.has("review")) addReview(order, c, s.getAsJsonArray("review").get(0).getAsFloat(), s.getAsJsonArray("review").get(1).getAsString());
        }
        for (JsonElement e : data.getAsJsonArray("bookings")) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            LocalDate d = LocalDate.now().minusDays(num(b, "days_ago"));
            b.addProperty("booking_date", d.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
            addBooking(b, customer(num(b, "customer_id")), restaurant(num(b, "store_id")), str(b, "status"));
        }
    }

    // ---- small JSON helpers ----

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : G.toJsonTree(kv[i + 1]));
        return j;
    }

    static String str(JsonObject j, String k) {
        JsonElement e = j.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String str(JsonArray a, int i) {
        return a.size() > i && !a.get(i).isJsonNull() ? a.get(i).getAsString() : "";
    }

    static int num(JsonObject j, String k) {
        return (int) fl(j, k);
    }

    static float fl(JsonObject j, String k) {
        try {
            return Float.parseFloat(str(j, k).replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static JsonArray arr(JsonObject j, String k) {
        return j.has(k) && j.get(k).isJsonArray() ? j.getAsJsonArray(k) : new JsonArray();
    }

    static JsonArray list(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        l.forEach(a::add);
        return a;
    }

    static float money(double v) {
        return Math.round(v * 100) / 100f;
    }

    static String iso(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(ISO);
    }

    int next(String kind) {
        return seq.merge(kind, 1, Integer::sum);
    }

    List<JsonObject> where(List<JsonObject> l, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject j : l) if (p.test(j)) out.add(j);
        return out;
    }

    String code(String key) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(key, code);
        return code;
    }

    // ---- lookups ----

    JsonObject restaurant(int id) {
        for (JsonObject r : restaurants) if (num(r, "id") == id) return r;
        return null;
    }

    JsonObject customer(int id) {
        for (JsonObject c : customers) if (num(c, "id") == id) return c;
        return null;
    }

    JsonObject customerByEmail(String email) {
        for (JsonObject c : customers) if (!email.isEmpty() && str(c, "username").equalsIgnoreCase(email)) return c;
        return null;
    }

    JsonObject postcode(String code) {
        String key = code.replace(" ", "").toUpperCase();
        for (JsonElement p : data.getAsJsonArray("postcodes"))
            if (!key.isEmpty() && str(p.getAsJsonObject(), "post_code").replace(" ", "").equalsIgnoreCase(key)) return p.getAsJsonObject();
        return null;
    }

    List<JsonObject> addressesOf(int cid) {
        return where(addresses, a -> num(a, "customer_id") == cid);
    }

    List<JsonObject> ordersOf(int cid) {
        return where(orders, x -> num(x, "customer_id") == cid);
    }

    // ---- customers ----

    JsonObject newCustomer(String email) {
        JsonObject c = o("id", next("customer"), "username", email, "first_name", "", "last_name", "", "phone_number", "", "password", "",
                "wallet_amount", 0, "points", 0, "image", "", "is_social", 0, "social_id", "", "referral_code", "", "referred_by", "",
                "email_verify", "0", "phone_verify", "0", "device_id", "", "created", iso(System.currentTimeMillis()),
                "favourites", new JsonArray(), "cart", new JsonArray(), "used_vouchers", new JsonArray());
        for (String s : SETTINGS) c.addProperty(s, "7");
        return c;
    }

    static String name(JsonObject c) {
        return (str(c, "first_name") + " " + str(c, "last_name")).trim();
    }

    JsonObject user(JsonObject c, String base) {
        JsonObject d = o("id", num(c, "id"), "first_name", str(c, "first_name"), "last_name", str(c, "last_name"), "username", str(c, "username"),
                "phone_number", str(c, "phone_number"), "image", str(c, "image"), "wallet_amount", money(fl(c, "wallet_amount")),
                "referral_code", str(c, "referral_code"), "referred_by", str(c, "referred_by"), "email_verify", str(c, "email_verify"),
                "phone_verify", str(c, "phone_verify"), "status", "1", "created", str(c, "created"), "device_id", str(c, "device_id"),
                "device_type", "ANDROID", "social_id", str(c, "social_id"));
        for (String s : SETTINGS) d.addProperty(s, str(c, s));
        return o("customerId", num(c, "id"), "firstName", str(c, "first_name"), "lastName", str(c, "last_name"), "email", str(c, "username"),
                "customerPhone", str(c, "phone_number"), "points", String.valueOf(num(c, "points")), "is_social", num(c, "is_social"),
                "first_user", ordersOf(num(c, "id")).isEmpty() ? "yes" : "no", "referral_code", str(c, "referral_code"),
                "customer_image_path", base + "/files/profile/", "customerDetails", d);
    }

    boolean wants(JsonObject c, String setting) {
        try {
            return (Integer.parseInt(str(c, setting)) & 1) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    void notify(JsonObject c, String setting, String title, String content, String orderId, String resid) {
        if (!wants(c, setting)) return;
        notes.add(o("id", next("note"), "customer_id", num(c, "id"), "title", title, "content", content, "order_id", orderId, "resid", resid,
                "created", LocalDateTime.now().format(PLAIN), "read", false));
        System.out.println("[backend] notification for customer " + num(c, "id") + ": " + title);
    }

    void walletRow(JsonObject c, float amount, String type, String description, int orderId) {
        walletRows.add(o("id", next("wallet"), "customer_id", num(c, "id"), "amount", money(amount), "type", type, "description", description,
                "order_id", orderId, "created", iso(System.currentTimeMillis())));
    }

    JsonObject addCard(JsonObject c, JsonObject k) {
        k.addProperty("id", next("card"));
        k.addProperty("customer_id", num(c, "id"));
        k.addProperty("card_type", "card");
        k.addProperty("card_id", "card_" + num(k, "id"));
        k.addProperty("status", true);
        k.addProperty("stripe_customer_id", "cus_" + num(c, "id"));
        k.addProperty("created", iso(System.currentTimeMillis()));
        cards.add(k);
        return k;
    }

    /** Fills an address from a request (or seed) map; lat/long come from the postcode table when not given. */
    JsonObject saveAddress(JsonObject a, JsonObject c, JsonObject from) {
        for (String k : new String[]{"title", "flat_no", "address", "zipcode", "latitude", "longitude", "resid"})
            if (from.has(k)) a.addProperty(k, str(from, k));
        JsonObject pc = postcode(str(a, "zipcode"));
        for (String k : new String[]{"latitude", "longitude"})
            if (str(a, k).isEmpty() || fl(a, k) == 0) a.addProperty(k, pc != null ? str(pc, k) : "0");
        if (!a.has("id")) {
            a.addProperty("id", next("address"));
            a.addProperty("customer_id", str(c, "id"));
            addresses.add(a);
        }
        if (!a.has("resid")) a.addProperty("resid", "");
        return a;
    }

    // ---- restaurants, menus, slots ----

    private void buildMenu(JsonObject r) {
        int rid = num(r, "id");
        JsonObject groups = r.has("addons") ? r.getAsJsonObject("addons") : new JsonObject();
        JsonArray cats = new JsonArray(), all = new JsonArray();
        for (JsonElement ce : arr(r, "menu")) {
            JsonObject c = ce.getAsJsonObject();
            JsonArray menu = new JsonArray();
            for (JsonElement ie : c.getAsJsonArray("items")) {
                JsonObject s = ie.getAsJsonObject();
                int id = num(s, "id");
                JsonArray sizes = s.has("sizes") ? s.getAsJsonArray("sizes") : new JsonArray();
                if (sizes.size() == 0) sizes.add(G.toJsonTree(new Object[]{str(s, "menu_name"), fl(s, "price")}));
                JsonArray vs = new JsonArray(), mains = new JsonArray();
                for (int k = 0; k < sizes.size(); k++) {
                    JsonObject v = o("id", id * 10 + k + 1, "menu_id", id, "sub_name", str(sizes.get(k).getAsJsonArray(), 0),
                            "orginal_price", sizes.get(k).getAsJsonArray().get(1).getAsFloat());
                    vs.add(v);
                    variants.put(num(v, "id"), v);
                }
                int order = 0;
                for (JsonElement g : arr(s, "addons")) {
                    JsonObject grp = groups.getAsJsonObject(g.getAsString());
                    JsonArray subs = new JsonArray();
                    for (JsonElement sub : grp.getAsJsonArray("subs"))
                        subs.add(o("subaddons_name", str(sub.getAsJsonArray(), 0), "subaddons_price", sub.getAsJsonArray().get(1).getAsFloat(), "mainaddons_id", num(grp, "id")));
                    mains.add(o("mainaddons_id", num(grp, "id"), "mainaddons_name", str(grp, "name"), "mainaddons_count", num(grp, "max"),
                            "mainaddons_mini_count", num(grp, "min"), "sortorder", ++order, "subaddons", subs));
                }
                JsonObject it = o("id", id, "restaurant_id", rid, "category_id", num(c, "id"), "menu_name", str(s, "menu_name"),
                        "menu_description", str(s, "menu_description"), "menu_image", s.has("menu_image") ? str(s, "menu_image") : id + ".jpg",
                        "menu_type", s.has("menu_type") ? str(s, "menu_type") : "veg", "featured", s.has("featured") ? str(s, "featured") : "no",
                        "price_option", sizes.size() > 1 ? "multiple" : "single", "menu_addon", mains.size() > 0 ? "yes" : "no",
                        "is_suggest", num(s, "is_suggest"), "status", "1", "menu_details", vs, "dinein_menu_details", vs);
                for (String a : ALLERGENS) it.addProperty(a, num(s, a));
                menu.add(it);
                all.add(it);
                items.put(id, it);
                itemGroups.put(id, mains);
                itemCategory.put(id, str(c, "name"));
            }
            cats.add(o("category_id", num(c, "id"), "category_name", str(c, "name"), "menu", menu));
        }
        r.add("_cats", cats);
        r.add("_menu", all);
    }

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Distance in miles from the restaurant to a point, or -1 when the point is unknown. */
    static double distance(JsonObject r, String lat, String lng) {
        try {
            double la = Double.parseDouble(lat), lo = Double.parseDouble(lng);
            if (la == 0 && lo == 0) return -1;
            return miles(Double.parseDouble(str(r, "sourcelatitude")), Double.parseDouble(str(r, "sourcelongitude")), la, lo);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Delivery fee for a distance from the restaurant's bands [[miles, fee]...]; null when out of the area. */
    static String fee(JsonObject r, double miles) {
        for (JsonElement b : arr(r, "fees"))
            if (miles <= b.getAsJsonArray().get(0).getAsDouble()) return str(b.getAsJsonArray(), 1);
        return null;
    }

    static List<int[]> windows(JsonObject hours, LocalDate d) {
        String day = DAYS[d.getDayOfWeek().getValue() - 1];
        JsonElement h = hours.has(day) ? hours.get(day) : hours.get("default");
        List<int[]> out = new ArrayList<>();
        if (h == null || !h.isJsonArray()) return out;
        JsonArray a = h.getAsJsonArray();
        for (int i = 0; i + 1 < a.size(); i += 2)
            out.add(new int[]{LocalTime.parse(a.get(i).getAsString(), TIME).toSecondOfDay() / 60, LocalTime.parse(a.get(i + 1).getAsString(), TIME).toSecondOfDay() / 60});
        return out;
    }

    static String hm(int minutes) {
        return LocalTime.of(minutes / 60 % 24, minutes % 60).format(TIME);
    }

    /** Slot times of a day: every 30 minutes from opening + lead to closing - tail; today only future ones,
     *  preceded by the current time while open (the app reads a past entry as "as soon as possible"). */
    static String slots(JsonObject hours, LocalDate d, int lead, int tail) {
        LocalDateTime now = LocalDateTime.now();
        int nowMin = now.getHour() * 60 + now.getMinute();
        boolean today = d.equals(now.toLocalDate());
        List<String> out = new ArrayList<>();
        for (int[] w : windows(hours, d)) {
            if (today && lead > 0 && nowMin >= w[0] && nowMin < w[1] && out.isEmpty()) out.add(hm(nowMin));
            for (int t = w[0] + lead; t <= w[1] - tail; t += 30) if (!today || t > nowMin) out.add(hm(t));
        }
        return String.join(",", out);
    }

    static JsonObject hoursOf(JsonObject r, String key) {
        return r.has(key) ? r.getAsJsonObject(key) : r.getAsJsonObject("hours");
    }

    JsonObject timeSlots(JsonObject hours) {
        LocalDate d = LocalDate.now();
        return o("today", slots(hours, d, 30, 0), "tomorrow", slots(hours, d.plusDays(1), 30, 0), "dayaftertomorrow", slots(hours, d.plusDays(2), 30, 0));
    }

    static boolean openNow(JsonObject hours) {
        LocalDateTime now = LocalDateTime.now();
        int m = now.getHour() * 60 + now.getMinute();
        for (int[] w : windows(hours, now.toLocalDate())) if (m >= w[0] && m < w[1]) return true;
        return false;
    }

    static void dayFields(JsonObject out, JsonObject hours, String prefix) {
        for (int i = 0; i < 7; i++) {
            JsonElement h = hours.has(DAYS[i]) ? hours.get(DAYS[i]) : hours.get("default");
            String p = prefix + DAYS[i];
            out.addProperty(p + "_status", h != null && h.isJsonArray() ? "open" : "close");
            if (h == null || !h.isJsonArray()) continue;
            JsonArray a = h.getAsJsonArray();
            out.addProperty(p + "_first_opentime", str(a, 0));
            out.addProperty(p + "_first_closetime", str(a, 1));
            if (a.size() > 3) {
                out.addProperty(p + "_second_opentime", str(a, 2));
                out.addProperty(p + "_second_closetime", str(a, 3));
            }
        }
    }

    float finalReview(JsonObject r) {
        float sum = 0;
        JsonArray rv = arr(r, "reviews");
        for (JsonElement e : rv) sum += fl(e.getAsJsonObject(), "rating");
        return rv.size() == 0 ? 0 : money(sum / rv.size());
    }

    static JsonArray promotions(JsonObject r, String base) {
        JsonArray promos = new JsonArray();
        int pid = 0;
        for (JsonElement p : arr(r, "promotions")) {
            String url = base + "/files/promotions/" + p.getAsString();
            promos.add(o("id", ++pid, "restaurant_id", num(r, "id"), "promo_image", p.getAsString(), "base_path", url, "promo_image_url", url));
        }
        return promos;
    }

    static String logo(JsonObject r, String base) {
        return base + "/files/restaurants/" + num(r, "id") + "/storeLogo/" + str(r, "logo_name");
    }

    /** Today's entries of a weekday list first, then current dated offers first (the app stops at the first entry that does not apply). */
    static JsonArray current(JsonObject r, String key, String dayKey) {
        String today = LocalDate.now().getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH);
        String date = LocalDate.now().toString();
        List<JsonObject> first = new ArrayList<>(), rest = new ArrayList<>();
        for (JsonElement e : arr(r, key)) {
            JsonObject x = e.getAsJsonObject();
            boolean now = dayKey != null ? str(x, dayKey).equalsIgnoreCase(today) && num(x, "status") != 0
                    : num(x, "status") != 0 && str(x, "offer_from").compareTo(date) <= 0 && str(x, "offer_to").compareTo(date) >= 0;
            (now ? first : rest).add(x);
        }
        first.addAll(rest);
        return list(first);
    }

    /** Restaurant (§3.2) as seen from a postcode point (lat/lng may be empty) by a customer (may be null). */
    JsonObject restaurantJson(JsonObject r, String lat, String lng, JsonObject c, String base) {
        JsonObject out = new JsonObject();
        r.entrySet().forEach(e -> {
            if (!SERVER_ONLY.contains(e.getKey())) out.add(e.getKey(), e.getValue().deepCopy());
        });
        double d = distance(r, lat, lng);
        String fee = d < 0 ? str(arr(r, "fees").get(0).getAsJsonArray(), 1) : fee(r, d);
        JsonArray fees = arr(r, "fees");
        out.addProperty("to_distance", money(Math.max(d, 0)));
        out.addProperty("delivery_charge", fee != null ? fee : str(fees.get(fees.size() - 1).getAsJsonArray(), 1));
        out.addProperty("deliveryCharge", fee != null && Float.parseFloat(fee) == 0 ? "yes" : "no");
        out.addProperty("restaurant_logo", logo(r, base));
        List<String> names = new ArrayList<>();
        for (JsonElement id : arr(r, "cuisines")) names.add(data.getAsJsonArray("cuisines").get(id.getAsInt() - 1).getAsString());
        out.addProperty("cuisineLists", String.join(", ", names));
        out.addProperty("isFavourite", c != null && arr(c, "favourites").contains(r.get("id")));
        out.addProperty("finalReview", finalReview(r));
        out.addProperty("totalRating", arr(r, "reviews").size());
        out.add("promotionList", promotions(r, base));
        JsonObject hours = r.getAsJsonObject("hours"), pick = hoursOf(r, "pickHours");
        dayFields(out, hours, "");
        JsonObject timing = new JsonObject();
        dayFields(timing, pick, "pick_");
        JsonArray timings = new JsonArray();
        timings.add(timing);
        out.add("restaurant_timings", timings);
        JsonObject ds = timeSlots(hours), ps = timeSlots(pick);
        out.add("delivery_time_slot", ds);
        out.add("pickup_time_slot", ps);
        boolean anySlot = (str(ds, "today") + str(ds, "tomorrow") + str(ds, "dayaftertomorrow") + str(ps, "today") + str(ps, "tomorrow") + str(ps, "dayaftertomorrow")).length() > 0;
        out.addProperty("currentStatus", openNow(hours) || openNow(pick) ? "open" : anySlot ? "preorder" : "closed");
        out.add("menusDetails", r.get("_cats").deepCopy());
        out.add("restaurant_menus", r.get("_menu").deepCopy());
        out.add("dinein_restaurant_menus", r.get("_menu").deepCopy());
        JsonObject allergies = new JsonObject();
        for (String a : REST_ALLERGENS) {
            int n = 0;
            for (JsonElement it : arr(r, "_menu")) if (num(it.getAsJsonObject(), a) > 0) n++;
            allergies.addProperty(a, n);
        }
        out.add("alergies", allergies);
        JsonArray pays = new JsonArray();
        for (JsonElement p : arr(r, "payments")) {
            JsonArray a = p.getAsJsonArray();
            pays.add(o("payment_method", o("payment_method_name", str(a, 0)), "android_status", str(a, 1), "dinein_android_status", str(a, 2)));
        }
        out.add("restaurant_payments", pays);
        JsonArray vouchers = new JsonArray();
        for (JsonElement v : arr(r, "vouchers")) if (voucherValid(v.getAsJsonObject())) vouchers.add(v.deepCopy());
        out.add("voucherLists", vouchers);
        out.add("Dayoffer", current(r, "Dayoffer", "day"));
        out.add("DayProductoffer", current(r, "DayProductoffer", "day_product"));
        out.add("DayPriceoffer", current(r, "DayPriceoffer", "day"));
        for (String k : new String[]{"offers", "productoffer", "priceoffer", "multiple_price_offer"}) out.add(k, current(r, k, null));
        return out;
    }

    static boolean voucherValid(JsonObject v) {
        String today = LocalDate.now().toString();
        return str(v, "from").compareTo(today) <= 0 && str(v, "to").compareTo(today) >= 0;
    }

    String bookingSlots(JsonObject r, LocalDate d) {
        return slots(r.getAsJsonObject("hours"), d, 0, 60);
    }

    // ---- orders ----

    /** A CartItem row (§3.13) for a seed line [variant id, quantity, add-on names]. */
    JsonObject cartItem(JsonArray line, int rid) {
        JsonObject v = variants.get(line.get(0).getAsInt()), it = items.get(num(v, "menu_id"));
        float addon = 0;
        String addons = str(line, 2);
        for (String a : addons.split(",\\s*"))
            for (JsonElement g : itemGroups.get(num(it, "id")))
                for (JsonElement s : g.getAsJsonObject().getAsJsonArray("subaddons"))
                    if (str(s.getAsJsonObject(), "subaddons_name").equals(a)) addon += fl(s.getAsJsonObject(), "subaddons_price");
        int qty = line.get(1).getAsInt();
        float price = fl(v, "orginal_price");
        String size = str(v, "sub_name").equals(str(it, "menu_name")) ? "" : str(v, "sub_name");
        return o("id", num(v, "id"), "menu_id", num(it, "id"), "res_id", rid, "menu_name", str(it, "menu_name"), "menu_type", str(it, "menu_type"),
                "menu_size", size, "Menu_price", price, "Addon_name", addons, "Addon_price", money(addon), "quantity", qty, "Total", money((price + addon) * qty));
    }

    /** HistoryCart rows (§3.6) from a JSON array of CartItem / DineinCartItem rows. */
    JsonArray historyRows(String cartJson, int orderId) {
        JsonArray out = new JsonArray();
        if (cartJson.isEmpty()) return out;
        for (JsonElement e : JsonParser.parseString(cartJson).getAsJsonArray()) {
            JsonObject ci = e.getAsJsonObject();
            int menuId = num(ci, "menu_id");
            JsonObject it = items.get(menuId);
            String size = str(ci, "menu_size");
            out.add(o("id", next("cartrow"), "order_id", orderId, "menu_id", menuId, "restaurant_id", num(ci, "res_id"),
                    "menu_name", str(ci, "menu_name") + (size.isEmpty() ? "" : " (" + size + ")"), "subaddons_name", str(ci, "Addon_name"),
                    "menu_price", fl(ci, "Menu_price"), "quantity", num(ci, "quantity"), "total_price", fl(ci, "Total"),
                    "menu_description", it == null ? "" : str(it, "menu_description"), "menu_image", it == null ? "" : str(it, "menu_image"),
                    "category_name", itemCategory.getOrDefault(menuId, ""), "instruction", str(ci, "instruction"),
                    "restaurant_menu", o("menu_type", str(ci, "menu_type"))));
        }
        return out;
    }

    /** Records an order from PlaceOrder / DineinPlaceOrder fields (§2.19, §2.20); payment checks are the caller's. */
    JsonObject recordOrder(Map<String, String> p, JsonObject c, JsonObject r, long created) {
        int id = next("order");
        JsonArray rows = historyRows(p.getOrDefault("cartdetails", ""), id);
        if (rows.size() == 0) throw new Fail("Your cart is empty");
        boolean dine = !p.containsKey("order_type") || p.get("order_type").isEmpty();
        JsonObject addr = null;
        for (JsonObject a : addressesOf(num(c, "id"))) if (str(a, "id").equals(p.getOrDefault("delivery_id", ""))) addr = a;
        if ("delivery".equals(p.get("order_type")) && addr == null) throw new Fail("Please select a delivery address");
        float tip = f(p, "driver_tip"), charity = f(p, "charity_amount");
        String slot = p.getOrDefault("delivery_time", "");
        JsonObject order = o("id", id, "order_number", String.valueOf(700000 + id), "customer_id", num(c, "id"), "restaurant_id", num(r, "id"),
                "status", "pending", "order_type", dine ? "" : p.get("order_type"), "payment_method", p.getOrDefault("payment_method", "cod"),
                "payment_status", "cod".equals(p.get("payment_method")) ? "unpaid" : "paid", "transaction_id", p.getOrDefault("transaction_id", ""),
                "card_id", "stripe".equals(p.get("payment_method")) ? (int) f(p, "card_id") : 0, "created", iso(created), "delivery_date", p.getOrDefault("delivery_date", ""),
                "delivery_time", slot, "assoonas", p.getOrDefault("assoonas", ""), "preparation", dine ? "" : slot,
                "address", addr == null ? "" : str(addr, "address") + ", " + str(addr, "zipcode"), "flat_no", addr == null ? "" : str(addr, "flat_no"),
                "delivery_instruction", p.getOrDefault("delivery_instruction", ""), "order_description", p.getOrDefault("order_description", ""),
                "dont_bell", (int) f(p, "dont_bell"), "voucher_code", p.getOrDefault("voucher_code", ""), "voucher_amount", f(p, "voucher_amount"),
                "voucher_percentage", f(p, "voucher_percentage"), "offer_amount", f(p, "offer_amount"), "offer_percentage", f(p, "offer_percentage"),
                "reward_used", p.getOrDefault("reward_used", "No").isEmpty() ? "No" : p.getOrDefault("reward_used", "No"),
                "reward_offer", f(p, "rewardPoint"), "reward_offer_percentage", f(p, "rewardPercentage"), "spent_point", f(p, "spent_point"),
                "order_point", f(p, "order_point"), "order_sub_total", f(p, "order_sub_total"), "service_charge", f(p, "service_charge"),
                "delivery_charge", f(p, "delivery_charge"), "tip_amount", tip, "driver_tip", Math.round(tip), "wallet_amount", 0f,
                "gratuity", f(p, "gratuity"), "charity_amount", Math.round(charity), "charity_message", p.getOrDefault("charity_message", ""),
                "tax_amount", f(p, "tax_amount"), "order_grand_total", f(p, "ordertotalprice"), "customer_name", name(c),
                "customer_email", str(c, "username"), "customer_phone", str(c, "phone_number"), "table_no", p.getOrDefault("table_no", ""),
                "no_of_guest", p.getOrDefault("no_of_guest", ""), "failed_reason", "", "driver_id", 0, "rating", 0f,
                "carts", rows, "dinein_carts", rows, "reviews", new JsonArray());
        for (JsonObject k : cards) if (num(order, "card_id") > 0 && num(k, "id") == num(order, "card_id") && num(k, "customer_id") == num(c, "id")) order.add("cardDetails", k);
        orders.add(order);
        r.addProperty("no_order_count", num(r, "no_order_count") + 1);
        return order;
    }

    static float f(Map<String, String> p, String k) {
        try {
            return money(Float.parseFloat(p.getOrDefault(k, "").trim().replace(',', '.')));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    JsonObject review(int orderId, int rid, int cid, float rating, String message, String first, String last, long created, String reply) {
        return o("id", String.valueOf(next("review")), "order_id", orderId, "restaurant_id", rid, "customer_id", cid, "rating", rating,
                "message", message, "responce", reply, "status", "1", "created", iso(created), "user", o("first_name", first, "last_name", last));
    }

    void addReview(JsonObject order, JsonObject c, float rating, String message) {
        JsonObject rv = review(num(order, "id"), num(order, "restaurant_id"), num(c, "id"), rating, message, str(c, "first_name"), str(c, "last_name"),
                System.currentTimeMillis(), "");
        order.getAsJsonArray("reviews").add(rv);
        order.addProperty("rating", rating);
        restaurant(num(order, "restaurant_id")).getAsJsonArray("reviews").add(rv);
    }

    static final String[][] STEPS = {
            {"delivery", "pending", "accepted", "waiting", "collected", "delivered"},
            {"pickup", "pending", "accepted", "waiting", "delivered"},
            {"", "pending", "accepted", "delivered"}};

    /** Moves the customer's oldest open order one status on and queues its notification; false when none is open. */
    boolean advanceOrder(JsonObject c) {
        for (JsonObject x : ordersOf(num(c, "id"))) {
            for (String[] chain : STEPS) {
                if (!chain[0].equals(str(x, "order_type"))) continue;
                for (int i = 1; i < chain.length - 1; i++) {
                    if (!chain[i].equals(str(x, "status"))) continue;
                    String next = chain[i + 1], num = str(x, "order_number"), rid = str(x, "restaurant_id");
                    x.addProperty("status", next);
                    if (next.equals("collected")) x.addProperty("driver_id", 1);
                    if (next.equals("delivered")) {
                        x.addProperty("payment_status", "paid");
                        x.addProperty("review_due", true);
                    }
                    System.out.println("[backend] order " + num(x, "id") + " -> " + next);
                    boolean dine = chain[0].isEmpty();
                    String title = dine ? (next.equals("accepted") ? "Dine in order accepted" : "Dine in order served")
                            : next.equals("accepted") ? "Order accepted" : next.equals("waiting") ? "Order accepted and being prepared"
                            : next.equals("collected") ? "Order on its way" : "Order delivered";
                    String content = dine ? (next.equals("accepted") ? "The restaurant has accepted your order #" + num : "Your order #" + num + " has been served. Enjoy!")
                            : next.equals("accepted") ? "Your order #" + num + " has been accepted."
                            : next.equals("waiting") ? "Your order #" + num + " is being prepared."
                            : next.equals("collected") ? "Your order #" + num + " is on its way."
                            : chain[0].equals("pickup") ? "Your order #" + num + " has been collected." : "Your order #" + num + " has been delivered.";
                    notify(c, next.equals("delivered") ? "order_delivered" : "order_accept", title, content, str(x, "id"), rid);
                    return true;
                }
            }
        }
        return false;
    }

    /** Asks for a review of an order delivered in this run, else reminds of a cart left for 20 s; false when neither is due. */
    boolean remind(JsonObject c) {
        for (JsonObject x : ordersOf(num(c, "id"))) {
            if (x.remove("review_due") == null || arr(x, "reviews").size() > 0) continue;
            notify(c, "order_delivered", "Please review your order", "How was your order #" + str(x, "order_number") + "? Tap to leave a review.",
                    str(x, "id"), str(x, "restaurant_id"));
            return true;
        }
        if (arr(c, "cart").size() == 0 || !c.has("cart_at") || System.currentTimeMillis() - c.get("cart_at").getAsLong() < 20000) return false;
        c.remove("cart_at");
        notify(c, "important_update", "Your basket is waiting", "You have left items in your cart. Complete your order now.", "0", "0");
        return true;
    }

    // ---- bookings, chat ----

    JsonObject addBooking(JsonObject b, JsonObject c, JsonObject r, String status) {
        int id = next("booking");
        b.addProperty("id", String.valueOf(id));
        b.addProperty("booking_id", "BK" + (5000 + id));
        b.addProperty("customer_id", str(c, "id"));
        b.addProperty("restaurant_id", str(r, "id"));
        b.addProperty("store_id", num(r, "id"));
        b.addProperty("store_name", str(r, "restaurant_name"));
        b.addProperty("status", status);
        b.addProperty("cancel_reason", "");
        b.addProperty("created", iso(System.currentTimeMillis()));
        b.addProperty("device_type", "ANDROID");
        for (String k : new String[]{"customer_name", "booking_email", "booking_phone"})
            if (!b.has(k)) b.addProperty(k, k.equals("customer_name") ? name(c) : str(c, k.equals("booking_email") ? "username" : "phone_number"));
        if (!b.has("booking_instruction")) b.addProperty("booking_instruction", "");
        bookings.add(b);
        return b;
    }

    /** A chat message; chat "support" (Alrovik support) or "restaurant" (about one order). */
    JsonObject message(String chat, int cid, int rid, int orderId, String text, int admin, int attach) {
        String now = iso(System.currentTimeMillis());
        JsonObject m = o("id", next("message"), "chat", chat, "customer_id", cid, "restaurant_id", rid, "order_id", orderId, "message", text,
                "admin", admin, "status", admin == 0 ? 1 : 0, "is_attach", attach, "created", now, "modified", now, "ms", System.currentTimeMillis());
        messages.add(m);
        return m;
    }

    int unread(int cid, String chat) {
        return where(messages, m -> num(m, "customer_id") == cid && num(m, "admin") == 1 && num(m, "status") == 0 && (chat == null || chat.equals(str(m, "chat")))).size();
    }
}
