// Stand-in for the backend's endpoints: every call the app makes, dispatched on path, page, action and
// addressAction, answering in the app's envelope {"status": "OK", "result": {"success", "message", ...}}.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import static stub.server.Store.Fail;
import static stub.server.Store.arr;
import static stub.server.Store.fl;
import static stub.server.Store.list;
import static stub.server.Store.money;
import static stub.server.Store.num;
import static stub.server.Store.o;
import static stub.server.Store.str;

class Handlers {
    final Store st;
    private final Set<String> chatQuestions = new HashSet<>();

    Handlers(Store st) {
        this.st = st;
        collectQuestions(st.data.getAsJsonObject("chat"));
    }

    private void collectQuestions(JsonElement e) {
        if (e.isJsonArray()) e.getAsJsonArray().forEach(this::collectQuestions);
        if (!e.isJsonObject()) return;
        e.getAsJsonObject().entrySet().forEach(en -> {
            if (en.getKey().equals("question")) chatQuestions.add(en.getValue().getAsString());
            else collectQuestions(en.getValue());
        });
    }

    static JsonObject ok(String message, Object... kv) {
        return env(o(kv), 1, message);
    }

    static JsonObject env(JsonObject result, int success, String message) {
        JsonObject r = o("success", success, "message", message);
        result.entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
        return o("status", "OK", "result", r);
    }

    /** Answers one request; null for an unknown path. */
    JsonObject handle(BackendServer.Req q) {
        String call = q.path.substring(q.path.lastIndexOf('/') + 1);
        String what = (q.s("page") + " " + q.s("action") + " " + q.s("addressAction")).trim();
        JsonObject out;
        synchronized (st) {
            try {
                out = q.path.startsWith("/systemsApi/") ? host2(q, call) : q.path.startsWith("/v5/") ? v5(q, call) : null;
            } catch (Fail f) {
                out = env(new JsonObject(), 0, f.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                out = env(new JsonObject(), 0, "Server error: " + e);
            }
        }
        if (out == null) return null;
        JsonElement res = out.get("result");
        String outcome = res != null && res.isJsonObject() && res.getAsJsonObject().has("success")
                ? "success " + str(res.getAsJsonObject(), "success") + " " + str(res.getAsJsonObject(), "message")
                : "success " + str(out, "success");
        if (!q.s("page").equals("notificationdata") || !arr(res.getAsJsonObject(), "notification").isEmpty())
            System.out.println("[backend] " + q.path + (what.isEmpty() ? "" : " [" + what + "]") + " -> " + outcome);
        return out;
    }

    private JsonObject host2(BackendServer.Req q, String call) {
        if (call.equals("mobile")) {
            for (JsonObject r : st.restaurants) {
                if (!q.s("apikey").isEmpty() && q.s("apikey").equals(str(r, "api_key"))) {
                    JsonArray result = new JsonArray();
                    result.add(o("buttonState", o("buttonState", r.get("buttonState"))));
                    result.add(o("appVersion", o("appVersion", o("android_app_version", str(st.site.getAsJsonObject("sitesettings"), "android_version")))));
                    result.add(o("bannerImages", images(q, arr(r, "bannerImages"), "banners", "image_path")));
                    result.add(o("galleryImages", images(q, arr(r, "gallery"), "gallery", "image_path")));
                    result.add(o("videoGallery", new JsonArray()));
                    return o("success", true, "result", result);
                }
            }
            return o("success", false, "result", new JsonArray());
        }
        if (call.equals("postcode")) {
            if (q.s("postcode").isEmpty()) return o("success", false, "result", "Please enter a postcode");
            JsonObject pc = st.postcode(q.s("postcode"));
            return pc == null ? o("success", false, "result", "Invalid postcode") : o("success", true, "result", o("record", pc));
        }
        return null;
    }

    private static JsonArray images(BackendServer.Req q, JsonArray names, String folder, String key) {
        JsonArray a = new JsonArray();
        for (JsonElement n : names) a.add(o(key, q.base + "/files/" + folder + "/" + n.getAsString()));
        return a;
    }

    private JsonObject cust(BackendServer.Req q) {
        JsonObject c = st.customer(q.i(q.p.containsKey("customer_id") ? "customer_id" : "user_id"));
        if (c == null) throw new Fail("Customer not found");
        return c;
    }

    private JsonObject rest(int id) {
        JsonObject r = st.restaurant(id);
        if (r == null) throw new Fail("Restaurant not found");
        return r;
    }

    private JsonObject loc(String postcode) {
        JsonObject pc = st.postcode(postcode);
        return pc == null ? o("latitude", "", "longitude", "") : pc;
    }

    private JsonObject details(BackendServer.Req q, JsonObject r, JsonObject c) {
        JsonObject pc = loc(q.s("postcode"));
        return ok("Restaurant details", "restDetails", st.restaurantJson(r, str(pc, "latitude"), str(pc, "longitude"), c, q.base),
                "menu_image", q.base + "/files/menu");
    }

    private JsonObject v5(BackendServer.Req q, String call) {
        switch (call) {
            case "siteSettings":
                return ok("Site settings", "sitesettings", st.site.get("sitesettings"), "rewardPoint", st.site.get("rewardPoint"), "referrals", st.site.get("referrals"));
            case "MenuDetails":
                return details(q, rest(q.i("resId")), null);
            case "DineinMenuDetails": {
                String code = q.s("qr_code").split(",")[0].trim();
                for (JsonObject r : st.restaurants)
                    if (!code.isEmpty() && code.equalsIgnoreCase(str(r, "qr_code")) && "1".equals(str(r, "dine_in"))) return details(q, r, null);
                throw new Fail("Invalid QR code, please scan the code on your table");
            }
            case "ProductDetails":
            case "DineinproductDetails": {
                JsonObject it = st.items.get(q.i("productId"));
                if (it == null) throw new Fail("Product not found");
                JsonArray vs = new JsonArray();
                for (JsonElement v : it.getAsJsonArray(call.startsWith("Dinein") ? "dinein_menu_details" : "menu_details")) {
                    JsonObject c = v.getAsJsonObject().deepCopy();
                    c.add("mainAddons", st.itemGroups.get(num(it, "id")).deepCopy());
                    vs.add(c);
                }
                return ok("Product details", "productDetails", o("Details", it, "variants", vs, "MainAddon", st.itemGroups.get(num(it, "id"))));
            }
            case "Searches":
                return search(q);
            case "Cuisineslist":
                return ok("Cuisines", "cuisinesList", cuisines());
            case "CustomerLogin": {
                JsonObject c = st.customerByEmail(q.s("username"));
                if (c == null || q.s("password").isEmpty() || !q.s("password").equals(str(c, "password")))
                    throw new Fail("Invalid username or password");
                c.addProperty("device_id", q.s("device_id"));
                JsonObject u = st.user(c, q.base);
                u.addProperty("Restaurants_path_logo", q.base + "/files/restaurants");
                u.add("Carts", c.get("cart"));
                JsonArray cart = c.getAsJsonArray("cart");
                if (cart.size() > 0) {
                    JsonObject r = st.restaurant(num(cart.get(0).getAsJsonObject(), "restaurant_id"));
                    if (r != null) u.add("Restaurants", o("id", num(r, "id"), "restaurant_name", str(r, "restaurant_name"), "logo_name", str(r, "logo_name")));
                }
                return env(u, 1, "Welcome Back");
            }
            case "CustomerSignUp":
                return signUp(q);
            case "SocialLogin": {
                JsonObject c = null;
                for (JsonObject x : st.customers) if (!q.s("social_id").isEmpty() && q.s("social_id").equals(str(x, "social_id"))) c = x;
                if (c == null) c = st.customerByEmail(q.s("username"));
                if (c == null) {
                    if (q.s("username").isEmpty() && q.s("social_id").isEmpty()) throw new Fail("Could not sign in with this account");
                    c = st.newCustomer(q.s("username"));
                    c.addProperty("first_name", q.s("first_name"));
                    c.addProperty("last_name", q.s("last_name"));
                    c.addProperty("is_social", 1);
                    c.addProperty("email_verify", "1");
                    c.addProperty("referral_code", referralCode(c));
                    st.customers.add(c);
                }
                if (str(c, "social_id").isEmpty()) c.addProperty("social_id", q.s("social_id"));
                c.addProperty("device_id", q.s("device_id"));
                return env(st.user(c, q.base), 1, "Welcome Back");
            }
            case "ForgetPassword": {
                JsonObject c = st.customerByEmail(q.s("username"));
                if (c == null) throw new Fail("No account found with this email address");
                String code = st.code("reset:" + num(c, "id"));
                System.out.println("[backend] password reset code for " + str(c, "username") + ": " + code);
                return ok("A reset code has been sent to " + str(c, "username"), "password", "", "customerId", num(c, "id"));
            }
            case "otpsend": {
                JsonObject c = cust(q);
                String type = q.s("type").equals("phone") ? "phone" : "email";
                String to = str(c, type.equals("phone") ? "phone_number" : "username");
                if (to.isEmpty()) throw new Fail(type.equals("phone") ? "Please add your phone number first" : "Please add your email address first");
                String code = st.code("otp:" + num(c, "id") + ":" + type);
                System.out.println("[backend] verification code for " + to + ": " + code);
                return ok("A verification code has been sent to " + to);
            }
            case "otpverify": {
                JsonObject c = cust(q);
                String type = q.s("type").equals("phone") ? "phone" : "email", key = "otp:" + num(c, "id") + ":" + type;
                if (q.s("otp").isEmpty() || !q.s("otp").equals(st.codes.get(key))) throw new Fail("Invalid verification code");
                st.codes.remove(key);
                c.addProperty(type + "_verify", "1");
                return ok((type.equals("phone") ? "Phone number" : "Email address") + " verified successfully");
            }
            case "Chatallcounts": {
                JsonObject c = st.customer(q.i("customer_id"));
                return ok("Counts", "message_count", c == null ? 0 : st.unread(num(c, "id"), null));
            }
            case "Accounthelp": {
                JsonArray cats = new JsonArray();
                JsonArray faq = st.data.getAsJsonArray("faq");
                for (int i = 0; i < faq.size(); i++) cats.add(o("id", String.valueOf(i + 1), "name", str(faq.get(i).getAsJsonObject(), "name")));
                int cid = q.i("customer_id");
                return ok("Help", "Accounthelp", cats, "message_count", st.unread(cid, "restaurant"), "tiffinchat_message_count", st.unread(cid, "support"));
            }
            case "AccountQuestion": {
                JsonArray faq = st.data.getAsJsonArray("faq");
                int i = q.i("account_id") - 1;
                if (i < 0 || i >= faq.size()) throw new Fail("No questions found");
                JsonArray qs = new JsonArray();
                for (JsonElement e : faq.get(i).getAsJsonObject().getAsJsonArray("questions"))
                    qs.add(o("question", str(e.getAsJsonArray(), 0), "answer", str(e.getAsJsonArray(), 1)));
                return ok("Questions", "AccountQuestion", qs);
            }
            case "getRewards":
                return rewards(q);
            case "PlaceOrder":
                return placeOrder(q, false);
            case "DineinPlaceOrder":
                return placeOrder(q, true);
            case "BookaTable":
                return bookTable(q);
            case "Becomepartner": {
                if (q.s("restaurant_name").isEmpty() || q.s("email").isEmpty()) throw new Fail("Please fill in the restaurant name and email");
                JsonObject a = o("id", st.next("partner"));
                q.p.forEach(a::addProperty);
                a.add("menu_images", Store.G.toJsonTree(q.files.getOrDefault("menu_image[]", new ArrayList<>())));
                a.addProperty("logo", q.file("logo") == null ? "" : q.file("logo"));
                st.partners.add(a);
                return ok("Thank you, our team will contact you soon");
            }
            case "Checkout":
                return checkout(q);
            case "MyAccount":
                return account(q);
            default:
                return null;
        }
    }

    private JsonArray cuisines() {
        JsonArray out = new JsonArray();
        JsonArray names = st.data.getAsJsonArray("cuisines");
        for (int i = 0; i < names.size(); i++)
            out.add(o("id", i + 1, "name", names.get(i).getAsString(), "cuisine_name", names.get(i).getAsString(), "isSelected", false));
        return out;
    }

    private JsonObject search(BackendServer.Req q) {
        JsonObject c = st.customer(q.i("customer_id"));
        String code = q.s("postcode").isEmpty() ? q.s("post_code") : q.s("postcode");
        JsonObject pc = st.postcode(code);
        String none = "There doesn't seem to be any restaurant available in your area.";
        if (!code.isEmpty() && pc == null) throw new Fail(none);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject r : st.restaurants) {
            JsonObject j = st.restaurantJson(r, pc == null ? "" : str(pc, "latitude"), pc == null ? "" : str(pc, "longitude"), c, q.base);
            boolean cuisine = q.s("cuisine").isEmpty() || arr(r, "cuisines").contains(new com.google.gson.JsonPrimitive(q.i("cuisine")))
                    || str(j, "cuisineLists").toLowerCase(Locale.ROOT).contains(q.s("cuisine").toLowerCase(Locale.ROOT));
            if ((pc == null || Store.fee(r, fl(j, "to_distance")) != null) && cuisine) found.add(j);
        }
        if (found.isEmpty()) throw new Fail(none);
        String sort = q.s("sort").toLowerCase(Locale.ROOT);
        java.util.Comparator<JsonObject> by = sort.contains("rating") ? java.util.Comparator.comparingDouble(j -> -fl(j, "finalReview"))
                : sort.contains("popular") ? java.util.Comparator.comparingDouble(j -> -fl(j, "no_order_count"))
                : sort.contains("minimum") ? java.util.Comparator.comparingDouble(j -> fl(j, "minimum_order"))
                : java.util.Comparator.comparingDouble(j -> fl(j, "to_distance"));
        found.sort(by);
        JsonArray list = list(found);
        List<String> favs = new ArrayList<>();
        if (c != null) for (JsonElement f : arr(c, "favourites")) favs.add(f.getAsString());
        return ok("Restaurants", "firstUser", c == null || st.ordersOf(num(c, "id")).isEmpty() ? "yes" : "no", "banner_path", q.base + "/files/banners/",
                "allCuisinesLists", cuisines(), "bannerLists", st.data.get("banners"), "restaurantLists", list, "FavouriteList", String.join(", ", favs));
    }

    private String referralCode(JsonObject c) {
        String base = (str(c, "first_name") + "XXXX").replaceAll("[^A-Za-z]", "").toUpperCase().substring(0, 4);
        return base + (100 + num(c, "id"));
    }

    private JsonObject signUp(BackendServer.Req q) {
        String email = q.s("username");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Please enter a valid email address");
        if (q.s("password").length() < 6) throw new Fail("Password must be at least 6 characters");
        if (q.s("first_name").isEmpty()) throw new Fail("Please enter first name");
        if (st.customerByEmail(email) != null) throw new Fail("Email already registered");
        String ref = q.s("referral_code");
        JsonObject referrer = null;
        for (JsonObject x : st.customers) if (!ref.isEmpty() && ref.equalsIgnoreCase(str(x, "referral_code"))) referrer = x;
        if (!ref.isEmpty() && referrer == null) throw new Fail("Invalid referral code");
        JsonObject c = st.newCustomer(email);
        for (String k : new String[]{"first_name", "last_name", "password", "phone_number", "device_id"}) c.addProperty(k, q.s(k));
        c.addProperty("referral_code", referralCode(c));
        c.addProperty("referred_by", referrer == null ? "" : str(referrer, "referral_code"));
        st.customers.add(c);
        return env(st.user(c, q.base), 1, "Registered successfully");
    }

    private JsonObject rewards(BackendServer.Req q) {
        JsonObject c = cust(q), r = rest(q.i("resid")), rp = st.site.getAsJsonObject("rewardPoint");
        float sub = q.f("subTotal");
        boolean on = "yes".equalsIgnoreCase(str(rp, "reward_option")) && "yes".equalsIgnoreCase(str(r, "reward_option"));
        int points = num(c, "points"), need = num(rp, "redeem_points");
        boolean redeem = on && points >= need && sub >= fl(rp, "minimum_order");
        JsonObject res = o("earn_point", on ? (int) Math.floor(sub * fl(rp, "points_per_unit")) : 0, "rewardPoint", redeem ? need : 0,
                "rewardPercentage", redeem ? fl(rp, "redeem_percentage") : 0, "rewardAmount", redeem ? money(sub * fl(rp, "redeem_percentage") / 100) : 0,
                "minimum_order", fl(rp, "minimum_order"), "userPoints", points, "rewardPoints", need, "miximum_value", 0);
        return env(res, 1, redeem ? "Rewards available" : "No rewards to redeem");
    }

    private JsonObject voucher(JsonObject r, String code, JsonObject c) {
        for (JsonElement v : arr(r, "vouchers")) {
            JsonObject x = v.getAsJsonObject();
            if (!code.isEmpty() && str(x, "voucher_code").equalsIgnoreCase(code) && Store.voucherValid(x)) {
                for (JsonElement u : arr(c, "used_vouchers"))
                    if (u.getAsString().equalsIgnoreCase(str(r, "id") + ":" + code)) throw new Fail("You have already used this voucher");
                return x;
            }
        }
        throw new Fail("Invalid voucher code");
    }

    private JsonObject placeOrder(BackendServer.Req q, boolean dine) {
        JsonObject c = cust(q), r = rest(q.i("resid"));
        String type = dine ? "" : q.s("order_type"), pm = q.s("payment_method").toLowerCase(Locale.ROOT);
        if (!"1".equals(str(r, "status")) || "no".equalsIgnoreCase(str(r, "online_order"))) throw new Fail(str(r, "restaurant_name") + " is not accepting orders at the moment");
        if (dine && !"1".equals(str(r, "dine_in"))) throw new Fail("Dine in is not available");
        if (!dine && !type.equals("delivery") && !type.equals("pickup")) throw new Fail("Please choose delivery or collection");
        if (!dine && !"yes".equalsIgnoreCase(str(r, type.equals("delivery") ? "restaurant_delivery" : "restaurant_pickup")))
            throw new Fail(str(r, "restaurant_name") + " is not providing " + (type.equals("delivery") ? "delivery" : "collections") + " at the moment");
        if (!Set.of("cod", "stripe", "paypal", "wallet", "credit").contains(pm)) throw new Fail("Please select a payment method");
        float total = q.f("ordertotalprice") + q.f("charity_amount"), balance = fl(c, "wallet_amount"), walletUsed = 0; // charity is sent apart from the total
        if (pm.equals("wallet") || pm.equals("credit")) {
            if (balance + 0.005f < total) throw new Fail("Insufficient credit in wallet");
            walletUsed = total;
        } else if ("yes".equalsIgnoreCase(q.s("payment_name"))) {
            walletUsed = Math.min(balance, q.f("wallet_amount") > 0 ? q.f("wallet_amount") : balance);
        }
        JsonObject intent = null;
        if (pm.equals("stripe")) {
            intent = st.intents.get(q.s("transaction_id"));
            if (intent == null || num(intent, "customer_id") != num(c, "id") || intent.get("used").getAsBoolean())
                throw new Fail("Card payment not found, please try again");
            q.p.put("card_id", str(intent, "card_id"));
        }
        if (pm.equals("paypal") && q.s("transaction_id").isEmpty()) throw new Fail("PayPal payment not found, please try again");
        String vcode = q.s("voucher_code");
        if (!vcode.isEmpty()) voucher(r, vcode, c);
        JsonObject rp = st.site.getAsJsonObject("rewardPoint");
        boolean redeem = q.s("reward_used").equalsIgnoreCase("yes");
        int spent = redeem ? (int) q.f("spent_point") : 0;
        if (spent > num(c, "points")) throw new Fail("You do not have enough points");
        boolean first = st.ordersOf(num(c, "id")).isEmpty();
        JsonObject order = st.recordOrder(q.p, c, r, System.currentTimeMillis());
        int id = num(order, "id");
        if (intent != null) intent.addProperty("used", true);
        if (walletUsed > 0) {
            c.addProperty("wallet_amount", money(balance - walletUsed));
            order.addProperty("wallet_amount", money(walletUsed));
            st.walletRow(c, walletUsed, "debit", "Order #" + str(order, "order_number"), id);
        }
        if (!vcode.isEmpty()) c.getAsJsonArray("used_vouchers").add(str(r, "id") + ":" + vcode.toUpperCase(Locale.ROOT));
        boolean rewardsOn = "yes".equalsIgnoreCase(str(rp, "reward_option")) && "yes".equalsIgnoreCase(str(r, "reward_option")) && !dine;
        int earned = rewardsOn ? (q.f("order_point") > 0 ? (int) q.f("order_point") : (int) Math.floor(q.f("order_sub_total") * fl(rp, "points_per_unit"))) : 0;
        order.addProperty("order_point", earned);
        c.addProperty("points", num(c, "points") - spent + earned);
        if (first && !str(c, "referred_by").isEmpty())
            for (JsonObject x : st.customers)
                if (str(x, "referral_code").equalsIgnoreCase(str(c, "referred_by")))
                    x.addProperty("points", num(x, "points") + num(st.site.getAsJsonObject("referrals"), "invite_amount"));
        if (!dine) c.add("cart", new JsonArray());
        st.notify(c, "order_place", dine ? "Dine in order placed" : "Order placed",
                "Your order #" + str(order, "order_number") + " has been placed with " + str(r, "restaurant_name") + ".", String.valueOf(id), str(r, "id"));
        return ok("Order placed successfully", "order_id", id, "order_number", str(order, "order_number"));
    }

    private static int minutes(String t) {
        t = t.trim().toUpperCase(Locale.ROOT);
        LocalTime lt = t.endsWith("AM") || t.endsWith("PM") ? LocalTime.parse(t, Store.TIME) : LocalTime.parse(t.length() == 4 ? "0" + t : t);
        return lt.getHour() * 60 + lt.getMinute();
    }

    private JsonObject bookTable(BackendServer.Req q) {
        JsonObject c = cust(q), r = rest(q.i("store_id"));
        if (!"yes".equalsIgnoreCase(str(r, "restaurant_booktable"))) throw new Fail(str(r, "restaurant_name") + " does not take table bookings");
        LocalDate d;
        int m;
        try {
            d = LocalDate.parse(q.s("booking_date"), DateTimeFormatter.ofPattern("dd-MM-yyyy"));
            m = minutes(q.s("booking_time"));
        } catch (RuntimeException e) {
            throw new Fail("Please select a valid date and time");
        }
        List<Integer> free = new ArrayList<>();
        for (String s : st.bookingSlots(r, d).split(",")) if (!s.isEmpty()) free.add(minutes(s));
        if (!free.contains(m)) throw new Fail("This time is not available, please choose another slot");
        int guests = q.i("guest_count");
        if (guests < 1 || guests > 20) throw new Fail("Please select number of guests");
        if (q.s("customer_name").isEmpty() || q.s("booking_phone").isEmpty()) throw new Fail("Please enter your name and phone number");
        JsonObject b = o("booking_date", q.s("booking_date"), "booking_time", q.s("booking_time"), "guest_count", String.valueOf(guests),
                "customer_name", q.s("customer_name"), "booking_email", q.s("booking_email"), "booking_phone", q.s("booking_phone"),
                "booking_instruction", q.s("booking_instruction"));
        st.addBooking(b, c, r, "pending");
        st.notify(c, "book_table", "Reservation placed", "Your table for " + guests + " at " + str(r, "restaurant_name") + " on "
                + q.s("booking_date") + " " + q.s("booking_time") + " is booked (" + str(b, "booking_id") + ").", "0", str(r, "id"));
        return ok("Booking Successful. Your booking id is " + str(b, "booking_id"), "booking_id", str(b, "booking_id"));
    }

    private JsonObject checkout(BackendServer.Req q) {
        switch (q.s("action")) {
            case "VoucherAdded": {
                JsonObject c = cust(q), r = rest(q.i("store_id"));
                return ok("Voucher applied", "voucherDetails", voucher(r, q.s("voucherCode"), c));
            }
            case "addressBookList": {
                JsonObject c = cust(q), r = rest(q.i("resid"));
                JsonArray in = new JsonArray(), out = new JsonArray();
                for (JsonObject a : st.addressesOf(num(c, "id"))) {
                    String fee = Store.fee(r, Store.distance(r, str(a, "latitude"), str(a, "longitude")));
                    if (Store.distance(r, str(a, "latitude"), str(a, "longitude")) < 0) fee = null;
                    JsonObject x = a.deepCopy();
                    x.addProperty("deliveryCharge", fee == null ? "0.00" : fee);
                    x.addProperty("is_deliverable", fee != null);
                    (fee != null ? in : out).add(x);
                }
                return ok("Addresses", "addressList", in, "outOfDelivery", out);
            }
            case "restaurantBookingTiming": {
                JsonObject r = rest(q.i("resid"));
                LocalDate d;
                try {
                    d = LocalDate.parse(q.s("date"), DateTimeFormatter.ofPattern("dd-MM-yyyy"));
                } catch (RuntimeException e) {
                    throw new Fail("Please select a valid date");
                }
                String slots = st.bookingSlots(r, d);
                if (slots.isEmpty()) throw new Fail("No tables are available on this date");
                return ok("Time slots", "timeList", slots);
            }
            default:
                throw new Fail("Unknown checkout action");
        }
    }

    private JsonObject orderView(JsonObject x, String base) {
        JsonObject v = x.deepCopy(), r = st.restaurant(num(x, "restaurant_id"));
        v.add("restaurant", o("id", num(r, "id"), "restaurant_name", str(r, "restaurant_name"), "logo_name", str(r, "logo_name"),
                "restaurant_logo", Store.logo(r, base), "restaurant_phone", str(r, "restaurant_phone"), "street_address", str(r, "street_address")));
        v.addProperty("finalReview", st.finalReview(r));
        v.add("promotionList", Store.promotions(r, base));
        return v;
    }

    private JsonArray orders(JsonObject c, BackendServer.Req q, boolean dine, String base) {
        List<JsonObject> l = st.where(st.ordersOf(num(c, "id")), x -> str(x, "order_type").isEmpty() == dine
                && (q.s("restaurant_id").isEmpty() || q.s("restaurant_id").equals(str(x, "restaurant_id"))));
        Collections.reverse(l);
        JsonArray a = new JsonArray();
        for (JsonObject x : l) a.add(orderView(x, base));
        return a;
    }

    private JsonObject order(JsonObject c, String id) {
        for (JsonObject x : st.ordersOf(num(c, "id"))) if (str(x, "id").equals(id.replaceAll("\\D", ""))) return x;
        throw new Fail("Order not found");
    }

    private JsonObject account(BackendServer.Req q) {
        String page = q.s("page");
        JsonObject c = cust(q);
        int cid = num(c, "id");
        switch (page) {
            case "CustomerDetails":
                return env(st.user(c, q.base), 1, "Customer details");
            case "ProfileUpdate": {
                List<String> changed = new ArrayList<>();
                if (q.p.containsKey("email") && !q.s("email").equalsIgnoreCase(str(c, "username"))) {
                    if (st.customerByEmail(q.s("email")) != null) throw new Fail("Email already registered");
                    if (!q.s("email").isEmpty()) {
                        c.addProperty("username", q.s("email"));
                        c.addProperty("email_verify", "0");
                        changed.add("email");
                    }
                }
                if (!q.s("first_name").isEmpty() && !q.s("first_name").equals(str(c, "first_name"))
                        || q.p.containsKey("last_name") && !q.s("last_name").equals(str(c, "last_name"))) changed.add("name");
                if (!q.s("first_name").isEmpty()) c.addProperty("first_name", q.s("first_name"));
                if (q.p.containsKey("last_name")) c.addProperty("last_name", q.s("last_name"));
                if (q.p.containsKey("phone") && !q.s("phone").equals(str(c, "phone_number"))) {
                    c.addProperty("phone_number", q.s("phone"));
                    c.addProperty("phone_verify", "0");
                    changed.add("phone number");
                }
                if (q.file("image") != null) {
                    c.addProperty("image", q.file("image"));
                    changed.add("picture");
                }
                if (changed.isEmpty()) return ok("Your details are unchanged");
                String said = String.join(" and ", changed) + " updated successfully";
                return ok(Character.toUpperCase(said.charAt(0)) + said.substring(1));
            }
            case "ProfileremoveImage":
                c.addProperty("image", "");
                return ok("Profile picture removed");
            case "ProfileStatusUpdate":
                for (String s : Store.SETTINGS) if (q.p.containsKey(s)) c.addProperty(s, String.valueOf(Math.max(0, Math.min(7, q.i(s)))));
                return ok("Notification settings updated successfully");
            case "ChangePassword": {
                String old = q.s("oldPassword"), code = st.codes.get("reset:" + cid);
                if (old.isEmpty() || !(old.equals(str(c, "password")) || old.equals(code))) throw new Fail(code != null ? "Invalid code or current password" : "Current password is incorrect");
                if (q.s("password").length() < 6) throw new Fail("Password must be at least 6 characters");
                c.addProperty("password", q.s("password"));
                st.codes.remove("reset:" + cid);
                return ok("Password changed successfully");
            }
            case "AppFeedback":
                if (q.s("message").isEmpty()) throw new Fail("Please enter your Feedback");
                st.feedback.add(o("id", st.next("feedback"), "customer_id", cid, "subject", q.s("subject"), "message", q.s("message"), "created", Store.iso(System.currentTimeMillis())));
                return ok("Feedback posted successfully");
            case "ReferHistory": {
                JsonArray l = new JsonArray();
                for (JsonObject x : st.customers)
                    if (!str(c, "referral_code").isEmpty() && str(c, "referral_code").equalsIgnoreCase(str(x, "referred_by")))
                        l.add(o("first_name", str(x, "first_name"), "last_name", str(x, "last_name"), "username", str(x, "username"),
                                "amount", fl(st.site.getAsJsonObject("referrals"), "invite_amount"),
                                "status", st.ordersOf(num(x, "id")).isEmpty() ? "pending" : "completed", "created", str(x, "created")));
                if (l.size() == 0) throw new Fail("No referrals yet");
                return ok("Referrals", "referredList", l);
            }
            case "cartupdates": {
                JsonArray rows = st.historyRows(q.s("cartdetails"), 0);
                c.add("cart", rows);
                c.addProperty("cart_at", System.currentTimeMillis());
                return ok(rows.size() == 0 ? "Cart cleared" : "Cart updated");
            }
            case "AddressBookList":
                return ok("Addresses", "addressBook", list(st.addressesOf(cid)));
            case "AddressBookAdd": {
                if (q.s("address").isEmpty() || q.s("zipcode").isEmpty()) throw new Fail("Please enter the address and postcode");
                JsonObject a = st.saveAddress(new JsonObject(), c, Store.G.toJsonTree(q.p).getAsJsonObject());
                if (!q.s("resid").isEmpty()) { // checkout uses the returned address's fee
                    JsonObject r = rest(q.i("resid"));
                    String fee = Store.fee(r, Store.distance(r, str(a, "latitude"), str(a, "longitude")));
                    a = a.deepCopy();
                    a.addProperty("deliveryCharge", fee == null ? "0.00" : fee);
                }
                return ok("Address added successfully", "Address", a);
            }
            case "AddressBook": {
                JsonObject a = null;
                for (JsonObject x : st.addressesOf(cid)) if (str(x, "id").equals(q.s("addressBookId"))) a = x;
                if (a == null) throw new Fail("Address not found");
                if (q.s("addressAction").equals("AddressBookDelete")) {
                    st.addresses.remove(a);
                    return ok("Address removed successfully");
                }
                if (q.s("address").isEmpty() || q.s("zipcode").isEmpty()) throw new Fail("Please enter the address and postcode");
                for (String k : new String[]{"latitude", "longitude"}) if (!q.p.containsKey(k)) a.addProperty(k, "");
                return ok("Address updated successfully", "Address", st.saveAddress(a, c, Store.G.toJsonTree(q.p).getAsJsonObject()));
            }
            case "getStripeCard": {
                List<JsonObject> l = st.where(st.cards, k -> num(k, "customer_id") == cid);
                if (l.isEmpty()) throw new Fail("No cards found");
                return ok("Cards", "cardDetails", list(l));
            }
            case "addCard": {
                if (q.s("stripe_token_id").isEmpty() || q.s("card_number").isEmpty()) throw new Fail("Invalid card details");
                int year = q.i("exp_year");
                JsonObject k = o("card_brand", q.s("card_brand"), "card_number", q.s("card_number").substring(Math.max(0, q.s("card_number").length() - 4)),
                        "exp_month", q.i("exp_month"), "exp_year", year < 100 ? 2000 + year : year, "customer_name", q.s("customer_name"),
                        "country", q.s("country"), "stripe_token_id", q.s("stripe_token_id"), "client_ip", "127.0.0.1");
                st.addCard(c, k);
                return ok("Card successfully added", "cardDetails", k);
            }
            case "SavedCardDelete": {
                JsonObject k = card(c, q.s("stripeId"));
                st.cards.remove(k);
                return ok("Card removed successfully");
            }
            case "createpaymentintent": {
                JsonObject k = card(c, q.s("card_id"));
                if (q.f("amount") <= 0) throw new Fail("Invalid amount");
                String id = "pi_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
                st.intents.put(id, o("id", id, "customer_id", cid, "card_id", num(k, "id"), "amount", q.f("amount"), "resid", q.s("resid"), "used", false));
                return ok("Payment intent created", "paymentintent", id + "_secret_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16));
            }
            case "MyWallet": {
                List<JsonObject> l = st.where(st.walletRows, w -> num(w, "customer_id") == cid);
                if (l.isEmpty()) throw new Fail("No transactions found");
                Collections.reverse(l);
                return ok("Wallet", "walletAmount", money(fl(c, "wallet_amount")), "walletHistory", list(l));
            }
            case "MyWalletAddMoney": {
                card(c, q.s("card_id"));
                float amount = q.f("amount");
                if (amount <= 0) throw new Fail("Please enter valid amount");
                c.addProperty("wallet_amount", money(fl(c, "wallet_amount") + amount));
                st.walletRow(c, amount, "credit", "Money added", 0);
                return ok("Money added successfully", "walletAmount", fl(c, "wallet_amount"));
            }
            case "LastOrder": {
                JsonObject res = o("restaurant_logo", q.base + "/files/restaurants/", "restaurant_logo_folder_name", "storeLogo");
                JsonArray d = orders(c, q, false, q.base), di = orders(c, q, true, q.base);
                if (d.size() > 0) res.add("Lastorders", d.get(0));
                if (di.size() > 0) res.add("LastDineinorders", di.get(0));
                return env(res, 1, "Last order");
            }
            case "OrderList":
                return ok("Orders", "orderLists", orders(c, q, false, q.base));
            case "DineinOrderList":
                return ok("Orders", "orderLists", orders(c, q, true, q.base));
            case "OrderDetail":
            case "DineinOrderDetail":
                return ok("Order details", "OrderDetail", orderView(order(c, q.s("orderId")), q.base));
            case "OrderReview":
            case "DineinOrderReview": {
                JsonObject x = order(c, q.s("order_id"));
                if (!str(x, "status").equals("delivered")) throw new Fail("You can review an order once it is delivered");
                for (JsonElement rv : arr(x, "reviews")) if (num(rv.getAsJsonObject(), "customer_id") == cid) throw new Fail("You have already reviewed this order");
                float rating = q.f("rating");
                if (rating < 1 || rating > 5) throw new Fail("Please enter rating");
                st.addReview(x, c, rating, q.s("message"));
                return ok("Review posted successfully");
            }
            case "AlrovikChatMessageAll":
            case "RestaurantChatMessageAll": {
                boolean support = page.startsWith("Alrovik");
                int after = q.i("message_id"), orderId = q.i("order_id");
                List<JsonObject> l = st.where(st.messages, m -> num(m, "customer_id") == cid && num(m, "id") > after
                        && (support ? str(m, "chat").equals("support") : str(m, "chat").equals("restaurant") && num(m, "order_id") == orderId));
                for (JsonObject m : l) if (num(m, "admin") == 1) m.addProperty("status", 1);
                if (l.isEmpty() && support && (after > 0 || st.chatListed.contains(cid))) throw new Fail("No new messages");
                return ok("Messages", support ? "AlrovikChatDetails" : "ChatDetails", list(l), "image_path", q.base + "/files/chat/");
            }
            case "AlrovikChatList":
                st.chatListed.add(cid);
                return ok("Questions", "AlrovikChatListDetails", st.data.getAsJsonObject("chat").get("main"));
            case "AlrovikChatAfterOrderList":
                return ok("Questions", "AlrovikChatAfterOrderList", st.data.getAsJsonObject("chat").get("afterOrder"));
            case "AlrovikChatOrderList": {
                JsonArray l = new JsonArray();
                List<JsonObject> mine = st.ordersOf(cid);
                Collections.reverse(mine);
                for (JsonObject x : mine)
                    l.add(o("order_number", str(x, "order_number"), "status", str(x, "status"), "delivery_date", str(x, "created"),
                            "restaurant", o("id", num(x, "restaurant_id"), "restaurant_name", str(st.restaurant(num(x, "restaurant_id")), "restaurant_name"))));
                if (l.size() == 0) throw new Fail("You have no orders yet");
                return ok("Orders", "orderLists", l);
            }
            case "AlrovikChatMessage":
            case "RestaurantChatMessage":
                return chatMessage(q, c, page.startsWith("Alrovik"));
            case "BookingHistory": {
                List<JsonObject> l = st.where(st.bookings, b -> str(b, "customer_id").equals(String.valueOf(cid))
                        && (q.s("restaurant_id").isEmpty() || q.s("restaurant_id").equals(str(b, "restaurant_id"))));
                Collections.reverse(l);
                JsonArray a = new JsonArray();
                for (JsonObject b : l) {
                    JsonObject v = b.deepCopy(), r = st.restaurant(num(b, "store_id"));
                    v.add("restaurant", o("id", num(r, "id"), "restaurant_name", str(r, "restaurant_name"), "logo_name", str(r, "logo_name"), "restaurant_logo", Store.logo(r, q.base)));
                    v.add("promotionList", Store.promotions(r, q.base));
                    a.add(v);
                }
                return ok(a.size() == 0 ? "No reservations yet" : "Reservations", "bookings", a);
            }
            case "CancelBooking": {
                for (JsonObject b : st.bookings) {
                    if (!str(b, "id").equals(q.s("booking_id")) || num(b, "customer_id") != cid) continue;
                    if (!str(b, "status").equals("pending")) throw new Fail("Only pending bookings can be cancelled");
                    b.addProperty("status", "cancelled");
                    b.addProperty("cancel_reason", q.s("cancel_reason"));
                    st.notify(c, "book_status", "Reservation cancelled", "Your booking " + str(b, "booking_id") + " has been cancelled.", "0", str(b, "restaurant_id"));
                    return ok("Booking cancelled successfully");
                }
                throw new Fail("Booking not found");
            }
            case "restaurantfavouriteChange": {
                JsonObject r = rest(q.i("restaurant_id"));
                JsonArray favs = c.getAsJsonArray("favourites");
                favs.remove(r.get("id"));
                if (q.s("is_favourite").equals("1")) favs.add(r.get("id"));
                return ok(str(r, "restaurant_name") + (q.s("is_favourite").equals("1") ? " added to favourites" : " removed from favourites"));
            }
            case "Listfavouriterestaurant": {
                JsonArray l = new JsonArray();
                for (JsonElement id : arr(c, "favourites")) {
                    JsonObject r = st.restaurant(id.getAsInt());
                    if (r != null) l.add(o("RestaurantsDetails", st.restaurantJson(r, q.s("latitudeTo"), q.s("longitudeTo"), c, q.base)));
                }
                if (l.size() == 0) throw new Fail("No favourite restaurants yet");
                return ok("Favourites", "FavouriteRestaurants", l);
            }
            case "notificationdata": {
                List<JsonObject> unread = st.where(st.notes, n -> num(n, "customer_id") == cid && !n.get("read").getAsBoolean());
                if (unread.isEmpty() && (st.advanceOrder(c) || st.remind(c))) unread = st.where(st.notes, n -> num(n, "customer_id") == cid && !n.get("read").getAsBoolean());
                return ok("Notifications", "notification", list(unread));
            }
            case "notificationstatuschange":
                for (JsonObject n : st.notes)
                    if (num(n, "customer_id") == cid && str(n, "order_id").equals(q.s("order_id")) && str(n, "resid").equals(q.s("resid"))) n.addProperty("read", true);
                return ok("Notifications updated");
            default:
                throw new Fail("Unknown page " + page);
        }
    }

    private JsonObject card(JsonObject c, String id) {
        for (JsonObject k : st.cards) if (str(k, "id").equals(id) && num(k, "customer_id") == num(c, "id")) return k;
        throw new Fail("Card not found");
    }

    private JsonObject chatMessage(BackendServer.Req q, JsonObject c, boolean support) {
        int cid = num(c, "id"), attach = q.i("is_attach");
        String text = q.s("message");
        if (attach != 0) {
            text = q.file("attach");
            if (text == null) throw new Fail("Please attach a file");
        } else if (text.isEmpty()) throw new Fail("Please enter a message");
        int orderId = 0, rid = 0;
        for (JsonObject x : st.ordersOf(cid))
            if (!q.s("order_id").isEmpty() && (support ? str(x, "order_number") : str(x, "id")).equals(q.s("order_id"))) {
                orderId = num(x, "id");
                rid = num(x, "restaurant_id");
            }
        if (!support && orderId == 0) throw new Fail("Order not found");
        String chat = support ? "support" : "restaurant";
        final int oid = orderId;
        long recent = System.currentTimeMillis() - 10 * 60 * 1000;
        boolean answered = !st.where(st.messages, m -> num(m, "customer_id") == cid && str(m, "chat").equals(chat) && num(m, "admin") == 1
                && (support || num(m, "order_id") == oid) && m.get("ms").getAsLong() > recent).isEmpty();
        JsonObject m = st.message(chat, cid, rid, orderId, text, 0, attach);
        boolean menuChoice = support && attach == 0 && (chatQuestions.contains(text) || text.startsWith("Order #"));
        if (!answered && !menuChoice) {
            JsonObject r = st.restaurant(rid);
            String who = support ? "Thanks for your message. A member of our support team will get back to you shortly."
                    : "Thanks, " + str(r, "restaurant_name") + " has received your message about order #" + orderNumber(oid) + " and will reply shortly.";
            JsonObject reply = st.message(chat, cid, rid, orderId, who, 1, 0);
            if (support) st.notify(c, "important_update", "Alrovik support reply", who, "0", "0");
            else st.notify(c, "important_update", "New chat message from " + str(r, "restaurant_name"), who, String.valueOf(oid), String.valueOf(rid));
        }
        return ok("Message sent", "MessageDetail", m);
    }

    private String orderNumber(int id) {
        for (JsonObject x : st.orders) if (num(x, "id") == id) return str(x, "order_number");
        return "";
    }
}
