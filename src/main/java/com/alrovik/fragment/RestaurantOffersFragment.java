/*
 * Builds the promotion cards for the restaurant opened in RestaurantDetailsActivity and shows them
 * in a two-column grid. The restaurant and the logged-in user are captured when the fragment
 * object is built. onViewCreated picks the dine-in or regular menu list, and initViews attaches
 * the adapter before calling setUpOffers. setUpOffers refills the shared offers list with loyalty
 * and referral cards from preferences, then with cards from the restaurant's weekday, date-range,
 * product and price offer lists, each as a title and description pair. findMenuItemById resolves
 * the names of free items against whichever menu list is active.
 */
package com.alrovik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.RestaurantDetailsActivity;
import com.alrovik.adapters.ExploreNearByRestaurantAdapter;
import com.alrovik.adapters.OffersAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.models.DayOffer;
import com.alrovik.models.DayPriceOffer;
import com.alrovik.models.DayProductOffer;
import com.alrovik.models.MenuItem;
import com.alrovik.models.Offer;
import com.alrovik.models.OfferSimplify;
import com.alrovik.models.PriceOffer;
import com.alrovik.models.ProductOffer;
import com.alrovik.models.Restaurant;
import com.alrovik.models.User;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RestaurantOffersFragment extends BaseFragment {

    private RecyclerView rvOffers, rvRestaurant;
    private OffersAdapter adapter;
    private ArrayList<Restaurant> categories = new ArrayList<>();
    /**
     * Read from RestaurantDetailsActivity's static field when this object is created, so that
     * field must already be set; the next initializer dereferences it straight away.
     */
    private Restaurant openedRestaurant = RestaurantDetailsActivity.openedRestaurant;
    /**
     * Starts as the regular menu; onViewCreated may switch it to the dine-in menu before any name
     * lookups happen.
     */
    private ArrayList<MenuItem> menuItems = openedRestaurant.restaurant_menus;
    /**
     * Backing list handed to OffersAdapter; setUpOffers clears and refills this same instance, so
     * the adapter's reference stays valid and only needs a change notification.
     */
    private ArrayList<OfferSimplify> offers = new ArrayList<>();
    /**
     * Captured once at construction, so the first-user check in setUpOffers sees the user who was
     * logged in when the fragment was made.
     */
    private User loggedInUser = myApp.getMyPreferences().getLoggedInUser();
    private ExploreNearByRestaurantAdapter restaurantAdapter;

    public RestaurantOffersFragment() {

    }

    /**
     * Attaches an empty argument Bundle; the fragment takes its restaurant and user from static
     * and preference state, not from arguments.
     */
    public static RestaurantOffersFragment getInstance() {
        RestaurantOffersFragment fragment = new RestaurantOffersFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_restaurant_offers, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The menu is chosen before the base onViewCreated runs, so any setup reached from that
        // call resolves free-item names against the menu for the current order mode.
        if (RestaurantDetailsActivity.isDineIn) {
            menuItems = openedRestaurant.dinein_restaurant_menus;

        } else {
            menuItems = openedRestaurant.restaurant_menus;

        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        rvOffers = rootView.findViewById(R.id.rvOffers);
        adapter = new OffersAdapter(getActivity(), offers, true);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvOffers.setLayoutManager(manager);
        rvOffers.setAdapter(adapter);
        // every third item spans the full width of the grid
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions are zero-based, so positions 2, 5 and 8 take both columns: items 0 and
                // 1 share a row, item 2 fills the next row alone, items 3 and 4 share the one
                // after.
                return (position + 1) % 3 == 0 ? 2 : 1;
            }
        });

        // Runs after the adapter is attached, so the notifyDataSetChanged at the end of
        // setUpOffers refreshes a list that is already bound.
        setUpOffers();
    }

    private void setUpOffers() {
        // Cleared first so that calling setUpOffers again does not duplicate cards.
        offers.clear();
        // EEEE gives the full weekday name in the device's default locale, which is compared
        // case-insensitively with each weekday offer's day field.
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String today = dayFormat.format(new Date());
        Date yourDate = null;
        try {
            // Formatting today and parsing it back drops the time of day, giving midnight today.
            // offer_from and offer_to also parse to midnight, so an offer that ends today is still
            // current because after() is false for equal dates.
            yourDate = simpleDateFormat.parse(simpleDateFormat.format(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The loyalty card needs both the app-level reward setting and the restaurant's
        // reward_option to equal yes, ignoring case; a null reward-point preference skips it.
        if (myApp.getMyPreferences().getRewardPoint() != null && myApp.getMyPreferences().getRewardPoint().reward_option.equalsIgnoreCase("yes") && openedRestaurant.reward_option.equalsIgnoreCase("yes")) {
            offers.add(new OfferSimplify("Earn loyalty points", "Earn loyalty points on your order"));
        }
        if (myApp.getMyPreferences().getReferral() != null && myApp.getMyPreferences().getReferral().referral_option.equalsIgnoreCase("yes")) {
            // invite_amount fills the %s slot through its string form.
            offers.add(new OfferSimplify("Recommend a friend", String.format("Receive %s reward points when you recommend a friend and they place an order with us", myApp.getMyPreferences().getReferral().invite_amount)));
        }
        // With reward_option no, the loyalty card above was already skipped, so at most the
        // referral card is shown. The early return does its own adapter refresh.
        if (openedRestaurant.reward_option.equalsIgnoreCase("no")) {
            adapter.notifyDataSetChanged();
            return;
        }
        if (openedRestaurant.Dayoffer != null) {
            for (DayOffer dayOffer : openedRestaurant.Dayoffer) {
                // The scan stops at the first entry whose day is not today or whose status is 0.
                // Later entries are not examined even if they match, so only a leading run of
                // active entries for today is listed.
                if (!today.equalsIgnoreCase(dayOffer.day)) {
                    break;
                }
                if (dayOffer.status == 0) {
                    break;
                }
                StringBuilder title = new StringBuilder();
                StringBuilder value = new StringBuilder();
                title.append("Earn ");
                // Type 1 gives a percentage title; for example, amount 10 reads Earn 10% OFF on
                // your next purchase. Any other type gives a flat title: Earn Flat, the currency
                // symbol, then 10.
                if (dayOffer.day_offer_type.equalsIgnoreCase("1")) {
                    title.append(dayOffer.offer_amount + "%");
                } else {
                    title.append("Flat ");
                    title.append(myApp.getCurrencySymbol());
                    title.append(dayOffer.offer_amount);
                }
                title.append(" OFF on your next purchase");

                value.append("Offer applicable on minimum purchase of ");
                value.append(myApp.getCurrencySymbol());
                value.append(MyApp.df.format(dayOffer.purchase_price));
                // Each order-type flag equal to 1 appends its own clause. With delivery and pickup
                // both set, the text ends: the price, and delivery orders and pickup orders.
                if (dayOffer.delivery_type == 1) {
                    value.append(" and delivery orders");
                }
                if (dayOffer.pickup_type == 1) {
                    value.append(" and pickup orders");
                }
                if (dayOffer.dinein_type == 1) {
                    value.append(" and dine-in orders");
                }
                OfferSimplify offer = new OfferSimplify(title.toString(), value.toString());
                offers.add(offer);
            }
        }
        if (openedRestaurant.DayProductoffer != null) {

            for (DayProductOffer dayOffer : openedRestaurant.DayProductoffer) {
                // Same stopping rule as the weekday discount loop: the first entry not for today,
                // or with status 0, ends this scan.
                if (!today.equalsIgnoreCase(dayOffer.day_product)) {
                    break;
                }
                if (dayOffer.status == 0) {
                    break;
                }
                StringBuilder title = new StringBuilder();
                StringBuilder value = new StringBuilder();
                // offer_id names the free item and menu_id the item that must be bought, both
                // looked up in the active menu. For example, offer_qty 1 and product_qty 2 give a
                // card saying 1 free offer item for buying 2 of the menu item.
                title.append("Get ").append(dayOffer.offer_qty).append(" FREE ").append(findMenuItemById(dayOffer.offer_id).menu_name);
                value.append("Offer applicable on minimum purchase of ");
                value.append(dayOffer.product_qty);
                value.append(" ");
                value.append(findMenuItemById(dayOffer.menu_id).menu_name);
                if (dayOffer.delivery_type == 1) {
                    value.append(" and delivery orders");
                }
                if (dayOffer.pickup_type == 1) {
                    value.append(" and pickup orders");
                }
                if (dayOffer.dinein_type == 1) {
                    value.append(" and dine-in orders");
                }
                OfferSimplify offer = new OfferSimplify(title.toString(), value.toString());
                offers.add(offer);
            }
        }
        if (openedRestaurant.DayPriceoffer != null) {

            // Price variant of the weekday product offer: the free item is earned by spending at
            // least purchase_price instead of buying a quantity. It uses the same stopping rule on
            // day and status.
            for (DayPriceOffer dayOffer : openedRestaurant.DayPriceoffer) {
                if (!today.equalsIgnoreCase(dayOffer.day)) {
                    break;
                }
                if (dayOffer.status == 0) {
                    break;
                }
                StringBuilder title = new StringBuilder();
                StringBuilder value = new StringBuilder();
                title.append("Get ").append(dayOffer.offer_qty).append(" FREE ").append(findMenuItemById(dayOffer.offer_id).menu_name);
                value.append("Offer applicable on minimum purchase of ");
                value.append(myApp.getCurrencySymbol());
                value.append(MyApp.df.format(dayOffer.purchase_price));
                if (dayOffer.delivery_type == 1) {
                    value.append(" and delivery orders");
                }
                if (dayOffer.pickup_type == 1) {
                    value.append(" and pickup orders");
                }
                if (dayOffer.dinein_type == 1) {
                    value.append(" and dine-in orders");
                }
                OfferSimplify offer = new OfferSimplify(title.toString(), value.toString());
                offers.add(offer);
            }
        }
        if (openedRestaurant.offers != null) {
            for (Offer offer : openedRestaurant.offers) {
                try {
                    // Each offer's date range is compared with midnight today, and the first offer
                    // that has ended or not yet started stops the loop. If either date fails to
                    // parse, the trace is printed and the offer is still turned into cards.
                    Date yourDatefrom = simpleDateFormat.parse(offer.offer_from);
                    Date yourDateTo = simpleDateFormat.parse(offer.offer_to);
                    if (yourDate.after(yourDateTo)) {
                        break;
                    }
                    if (yourDate.before(yourDatefrom)) {
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                StringBuilder title = new StringBuilder();
                StringBuilder value = new StringBuilder();
                // A first-user card is added only when the offer is flagged y and the logged-in
                // user's first_user is yes; the same offer can also produce a normal card below.
                if (offer.first_user.equalsIgnoreCase("y")) {
                    if (loggedInUser != null && loggedInUser.first_user != null && loggedInUser.first_user.equalsIgnoreCase("yes")) {
                        title.append("Get ");
                        // #.## prints at most two decimals and drops trailing zeros, so 10.0 shows
                        // as 10 and 12.5 as 12.5.
                        DecimalFormat df2 = new DecimalFormat("#.##");
                        String dx = df2.format(offer.free_percentage);
                        title.append(dx + "%");
                        title.append(" OFF ");
                        title.append(" on your next purchase");
                        value.append("Offer applicable on minimum purchase of ");
                        value.append(myApp.getCurrencySymbol());
                        value.append(MyApp.df.format(offer.free_price));
                        if (offer.delivery_type == 1) {
                            value.append(" and delivery orders");
                        }
                        if (offer.pickup_type == 1) {
                            value.append(" and pickup orders");
                        }
                        if (offer.dinein_type == 1) {
                            value.append(" and dine-in orders");
                        }
                        value.append(" and for first user only");
                        value.append(" and Valid till ");
                        // offer_to is shown in day-month-year order through
                        // CommonFunctions.formatDate.
                        value.append(CommonFunctions.formatDate(offer.offer_to, "dd-MM-yyyy"));
                        OfferSimplify offer1 = new OfferSimplify(title.toString(), value.toString());
                        offers.add(offer1);

                    }


                }
                if (offer.normal.equalsIgnoreCase("y")) {
                    // The builders are reset because the first-user branch may already have filled
                    // them for this offer.
                    title.setLength(0);
                    value.setLength(0);
                    title.append("Get ");
                    DecimalFormat df2 = new DecimalFormat("#.##");
                    String dx = df2.format(offer.normal_percentage);
                    title.append(dx + "%");
                    title.append(" OFF ");
                    title.append(" on your next purchase");
                    value.append("Offer applicable on minimum purchase of ");
                    value.append(myApp.getCurrencySymbol());
                    value.append(MyApp.df.format(offer.normal_price));
                    if (offer.delivery_type == 1) {
                        value.append(" and delivery orders");
                    }
                    if (offer.pickup_type == 1) {
                        value.append(" and pickup orders");
                    }
                    if (offer.dinein_type == 1) {
                        value.append(" and dine-in orders");
                    }
                    value.append(" and Valid till ");
                    value.append(CommonFunctions.formatDate(offer.offer_to, "dd-MM-yyyy"));
                    OfferSimplify offer1 = new OfferSimplify(title.toString(), value.toString());
                    offers.add(offer1);
                }
            }
        }
        if (openedRestaurant.productoffer != null) {

            for (ProductOffer offer : openedRestaurant.productoffer) {
                try {
                    // The date range is checked first, then status. An expired, not-yet-started or
                    // inactive entry ends the scan of the remaining product offers.
                    Date yourDatefrom = simpleDateFormat.parse(offer.offer_from);
                    Date yourDateTo = simpleDateFormat.parse(offer.offer_to);
                    if (yourDate.after(yourDateTo)) {
                        break;
                    }
                    if (yourDate.before(yourDatefrom)) {
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (offer.status == 0) {
                    break;
                }
                StringBuilder title = new StringBuilder();
                StringBuilder value = new StringBuilder();
                // The free item and the required item are resolved separately through
                // findMenuItemById, so both ids must exist in the active menu list.
                title.append("Get ").append(offer.offer_qty).append(" FREE ").append(findMenuItemById(offer.offer_id).menu_name);
                value.append("Offer applicable on minimum purchase of ");
                value.append(offer.product_qty);
                value.append(" ");
                value.append(findMenuItemById(offer.menu_id).menu_name);
                if (offer.delivery_type == 1) {
                    value.append(" and delivery orders");
                }
                if (offer.pickup_type == 1) {
                    value.append(" and pickup orders");
                }
                if (offer.dinein_type == 1) {
                    value.append(" and dine-in orders");
                }
                OfferSimplify offerGet = new OfferSimplify(title.toString(), value.toString());
                offers.add(offerGet);
            }
        }
        if (openedRestaurant.priceoffer != null) {

            for (PriceOffer offer : openedRestaurant.priceoffer) {
                try {
                    // Same date-range and status gate as the product offers; the free item is
                    // earned by reaching purchase_price, shown with the currency symbol and
                    // MyApp.df.
                    Date yourDatefrom = simpleDateFormat.parse(offer.offer_from);
                    Date yourDateTo = simpleDateFormat.parse(offer.offer_to);
                    if (yourDate.after(yourDateTo)) {
                        break;
                    }
                    if (yourDate.before(yourDatefrom)) {
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (offer.status == 0) {
                    break;
                }
                StringBuilder title = new StringBuilder();
                StringBuilder value = new StringBuilder();
                title.append("Get ").append(offer.offer_qty).append(" FREE ").append(findMenuItemById(offer.offer_id).menu_name);
                value.append("Offer applicable on minimum purchase of ");
                value.append(myApp.getCurrencySymbol());
                value.append(MyApp.df.format(offer.purchase_price));
                if (offer.delivery_type == 1) {
                    value.append(" and delivery orders");
                }
                if (offer.pickup_type == 1) {
                    value.append(" and pickup orders");
                }
                if (offer.dinein_type == 1) {
                    value.append(" and dine-in orders");
                }
                OfferSimplify offerGet = new OfferSimplify(title.toString(), value.toString());
                offers.add(offerGet);
            }
        }

        // One refresh covers every card added by the loops above.
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the entry of the active menu list that matches menuItemId, or null for -1, a null
     * list or no match. The probe MenuItem carries only the id, and indexOf finds it through
     * MenuItem's equals, so a match works only as far as that equals compares ids.
     */
    private MenuItem findMenuItemById(int menuItemId) {
        if (menuItemId == -1) {
            return null;
        }
        MenuItem item = new MenuItem();
        item.id = menuItemId;
        if (menuItems != null) {
            int index = menuItems.indexOf(item);
            if (index != -1) {
                return menuItems.get(index);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    private void restaurantClick(int pos, Object obj) {
    }

}
