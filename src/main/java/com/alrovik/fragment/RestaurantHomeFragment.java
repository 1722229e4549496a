/*
 * Shows one restaurant's menu screen: an allergen block, recommended and categorised menu items,
 * an offers carousel and a bottom strip holding the cart summary and last-order cards. The user
 * can add items to either the delivery/pickup cart or the dine-in cart. onCreateView reads the
 * dine-in arguments, onViewCreated wires views and listeners and then calls fetchData, whose
 * response fills restaurant, the allergen lists, feed, filtered, categories and offers through
 * setUpAdapters and setUpOffers. Cart writes run on background threads against the app database,
 * then checkAndUpdateCheckoutLayout refreshes the badge and the strip, which in turn fetches the
 * last orders. The static MyApp.isDineInOpen flag picks the cart, menu list, API call and checkout
 * destination throughout.
 */
package com.alrovik.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.airbnb.lottie.LottieAnimationView;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.AuthActivity;
import com.alrovik.activity.DineinScanActivity;
import com.alrovik.activity.MainActivity;
import com.alrovik.activity.NoInternetActivity;
import com.alrovik.activity.TransportActivity;
import com.alrovik.adapters.OffersAdapter;
import com.alrovik.adapters.RestaurantMenuAdapter;
import com.alrovik.adapters.RestaurantMenuCategoryAdapter;
import com.alrovik.adapters.SnippetAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.MyLocation;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.models.Allergy;
import com.alrovik.models.AllergyCaution;
import com.alrovik.models.AllergyItem;
import com.alrovik.models.CartItem;
import com.alrovik.models.CartSummary;
import com.alrovik.models.Category;
import com.alrovik.models.DayOffer;
import com.alrovik.models.DayPriceOffer;
import com.alrovik.models.DayProductOffer;
import com.alrovik.models.DineinCartItem;
import com.alrovik.models.Header;
import com.alrovik.models.MenuItem;
import com.alrovik.models.Offer;
import com.alrovik.models.OfferSimplify;
import com.alrovik.models.OrderHistory;
import com.alrovik.models.Postcode;
import com.alrovik.models.PriceOffer;
import com.alrovik.models.ProductOffer;
import com.alrovik.models.Restaurant;
import com.alrovik.models.RestaurantMiniSnippet;
import com.alrovik.models.TimeSlots;
import com.alrovik.models.User;
import com.alrovik.models.Variant;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.Constants;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

/**
 * Much of the state here is shared between the main thread and the worker threads started by its
 * methods. The lists feed, filtered, categories and snippetArrayList are read by adapters, so
 * their contents must be settled before the matching notify call runs.
 */
public class RestaurantHomeFragment extends BaseFragment {

    /**
     * Request code passed to requestPermissions for fine location and matched again in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_LOCATION = 1;
    private ScrollingPagerIndicator recyclerIndicator, offersIndicator;
    private RecyclerView rvMenu, rvMenuCategory;
    private SnippetAdapter snippetAdapter;
    View rootView;
    private RestaurantMenuAdapter menuAdapter;
    private RestaurantMenuCategoryAdapter categoryAdapter;
    private RelativeLayout customToolbar;
    private AppBarLayout appBarLayout;
    private TextView tvTotal, tvChangeLocation, tvRestaurantName, tvLocation;
    private EditText etPostcode, etSearch;
    private ImageView ivReservation, ivSearchPostcode, ivCurrentLocation, ivLocationBack, ivBackTop, ivSearchTop, ivShareTop, ivRestaurant;
    LinearLayoutManager menuLayoutManager, categoryLayoutManager;
    RecyclerView.SmoothScroller menuSmoothScroller, categorySmoothScroller;
    private String message;
    private RelativeLayout llCheckout, llMiniSnippet;
    private LinearLayout llFilter, llLocation, llPostcode, llDineIn, llOffers;
    private CoordinatorLayout llData;
    private LinearLayout llLoading;
    private RecyclerView rvBottomSnippet, rvOffers;
    private LottieAnimationView postcodeAnimation, dineinAnimationView;
    /**
     * Backing list of snippetAdapter: updateMiniView adds the RestaurantMiniSnippet cart card and
     * fetchLastOrderDetails adds OrderHistory cards, so clicks arrive in manageLastOrderClick as
     * either type.
     */
    private ArrayList<Object> snippetArrayList = new ArrayList<>();
    /**
     * feed is the full menu in display order: Allergy block, allergen caution, optional
     * Recommended header with featured items, then each category header followed by its items.
     * filtered is the list menuAdapter actually shows, either a copy of feed or the latest search
     * results.
     */
    private ArrayList<Object> filtered = new ArrayList<>(), feed = new ArrayList<>();
    /**
     * Entries for the horizontal category bar, in the same order their headers appear in feed; the
     * Recommended entry uses id 0.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    /**
     * The allergen list currently shown inside the Allergy feed entry, either the short form from
     * setUpLessAllergies or the full form from setUpAllAllergies.
     */
    private ArrayList<AllergyItem> allergies = new ArrayList<>();
    /**
     * Starts as the globally opened restaurant and is replaced by the parsed response in
     * fetchRestaurantDetails.
     */
    private Restaurant restaurant = MyApp.openedRestaurant;
    private ArrayList<MenuItem> menuItems = new ArrayList<>();
    /**
     * Read once when the fragment is built; null means a guest, which sends checkout and
     * reservation taps to AuthActivity and skips the bottom strip.
     */
    private User loggedInUser = myApp.getMyPreferences().getLoggedInUser();
    /**
     * Loaded from preferences in initViews and replaced by a successful searchPostcode; its
     * post_code is sent with the restaurant details request.
     */
    private Postcode currentPostcode;
    /**
     * Every allergen the restaurant flags, built by initlizeAlergies; allergies is always filled
     * from this list.
     */
    private ArrayList<AllergyItem> mainAllergyItems = new ArrayList<>();
    /**
     * Continuation for a dine-in menu click that must wait for the basket check; it runs the click
     * only when handed the string "confirm".
     */
    private DialogDismissListener clearBasketLister;
    /**
     * Dine-in arguments forwarded to the dine-in checkout; a non-empty qr_code together with
     * dine-in mode makes fetchRestaurantDetails use the dine-in endpoint.
     */
    private String table_number, qr_code;
    /**
     * Guest count from the "guests" argument; getInt gives 0 when the argument is absent.
     */
    private int guest_count;
    /**
     * Featured items of the active menu; setUpAdapters rewrites their category_id to 0 so they map
     * to the Recommended category.
     */
    private ArrayList<MenuItem> suggested = new ArrayList<>();

    private OffersAdapter offersAdapter;
    /**
     * Carousel cards rebuilt from scratch on every setUpOffers call.
     */
    private ArrayList<OfferSimplify> offers = new ArrayList<>();

    public RestaurantHomeFragment() {
    }

    /**
     * Creates the fragment with no arguments, so onCreateView treats it as the normal, non-dine-in
     * screen.
     */
    public static RestaurantHomeFragment getInstance() {
        return new RestaurantHomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments decide the mode: "is_dinein" defaults to false, and without any arguments
        // dine-in is switched off and qr_code cleared so no dine-in request can be made.
        if (getArguments() != null) {
            MyApp.isDineInOpen = getArguments().getBoolean("is_dinein", false);
            qr_code = getArguments().getString("qr_code");
            table_number = getArguments().getString("table_number");
            guest_count = getArguments().getInt("guests");
        } else {
            MyApp.isDineInOpen = false;
            qr_code = null;
        }
        rootView = inflater.inflate(R.layout.fragment_restaurant_home, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // For a guest the dine-in button is re-anchored to the parent's right edge with all
        // margins removed; this needs llDineIn to be bound already.
        if (loggedInUser == null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llDineIn.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.setMargins(0, 0, 0, 0);
            llDineIn.setLayoutParams(params);
        }
        // Views are configured and listeners attached before fetchData, so the asynchronous
        // response finds everything ready to be filled.
        updateViews();
        displayAddress();
        setListeners();

        fetchData();
    }


    @Override
    protected void initViews(View v) {
        super.initViews(v);
        appBarLayout = v.findViewById(R.id.filterAppbar);
        llData = v.findViewById(R.id.llData);
        postcodeAnimation = v.findViewById(R.id.animationPostcode);
        // Read here so the first fetchRestaurantDetails call can send the saved postcode.
        currentPostcode = myApp.getMyPreferences().getCurrentPostcode();

        //custom toolbar
        tvUserName = v.findViewById(R.id.tvUserName);

        tvChangeLocation = v.findViewById(R.id.tvChangeLocation);
        llFilter = v.findViewById(R.id.llFilter);
        customToolbar = v.findViewById(R.id.customToolbar);
        etSearch = v.findViewById(R.id.etSearch);
        tvLocation = v.findViewById(R.id.tvLocation);
        ivReservation = v.findViewById(R.id.ivReservation);
        ivSearchPostcode = v.findViewById(R.id.ivSearch);
        llLocation = v.findViewById(R.id.llLocation);
        llDineIn = v.findViewById(R.id.llDineIn);
        llPostcode = v.findViewById(R.id.llPostcode);
        etPostcode = v.findViewById(R.id.etPostcode);
        ivCurrentLocation = v.findViewById(R.id.ivCurrentLocation);
        ivLocationBack = v.findViewById(R.id.ivBackArrow);
        ivBackTop = v.findViewById(R.id.ivBackArrowTop);

        rvBottomSnippet = v.findViewById(R.id.rvSnippetItems);
        recyclerIndicator = v.findViewById(R.id.recyclerIndicator);

        llCheckout = v.findViewById(R.id.llCheckout);
        tvTotal = v.findViewById(R.id.tvTotal);

        dineinAnimationView = v.findViewById(R.id.dinein_animation_view);
        ivRestaurant = v.findViewById(R.id.ivRestaurant);
        tvRestaurantName = v.findViewById(R.id.tvRestaurant);
        ivSearchTop = v.findViewById(R.id.ivSearchTop);
        ivShareTop = v.findViewById(R.id.ivShare);

        llLoading = v.findViewById(R.id.llLoading);
        llMiniSnippet = v.findViewById(R.id.llMiniSnippet);
        tvTotal = v.findViewById(R.id.tvTotal);

        rvMenu = v.findViewById(R.id.rvMenu);
        rvMenuCategory = v.findViewById(R.id.rvMenuCategory);
        rvOffers = v.findViewById(R.id.rvOffers);
        llOffers = v.findViewById(R.id.llOffers);
        offersIndicator = v.findViewById(R.id.offersIndicator);

        // The offers list is a horizontal pager: PagerSnapHelper settles on one card at a time and
        // the indicator draws a dot per card.
        offersAdapter = new OffersAdapter(getActivity(), offers);
        rvOffers.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        SnapHelper snapHelperOffers = new PagerSnapHelper();
        snapHelperOffers.attachToRecyclerView(rvOffers);
        rvOffers.setAdapter(offersAdapter);
        offersIndicator.attachToRecyclerView(rvOffers);

        // menuAdapter shows filtered; the image flag is true when no restaurant or image_type is
        // known, and fetchRestaurantDetails later overwrites it from the loaded restaurant.
        menuAdapter = new RestaurantMenuAdapter(getActivity(), filtered,
                restaurant == null || restaurant.image_type == null || restaurant.image_type.equalsIgnoreCase("yes"),
                (position, data) -> {
                    // Checks run in a fixed order: no online ordering blocks every tap, a Header
                    // with addonId 1 opens menu search, closing hours apply only outside dine-in,
                    // dine-in taps wait on the basket check, and anything else goes straight to
                    // menuItemClick.
                    if (MyApp.openedRestaurant.online_order.equalsIgnoreCase("no")) {
                        showRestaurantIsClosed("Unfortunately, " + restaurant.restaurant_name + " is currently not accepting online orders", false);
                    } else if (data instanceof Header) {
                        // Only a header with addonId 1 reacts; other headers do nothing.
                        if (((Header) data).addonId == 1) {
                            startActivityForResult(new Intent(getActivity(), TransportActivity.class)
                                            .putExtra("destination", "search_menu")
                                            .putExtra("name", restaurant.restaurant_name)
                                            .putExtra("hideToolbar", true),
                                    Constants.CODE_REFRESH);
                        }
                    } else if (!MyApp.isDineInOpen && isRestaurantClosed()) {
                        // Outside dine-in, isRestaurantClosed blocks adding items, with the same
                        // message used at checkout.
                        showRestaurantIsClosed("Unfortunately, " + restaurant.restaurant_name + " is currently closed", false);
                    } else if (MyApp.isDineInOpen) {
                        // Replaced on every dine-in tap, so only the latest pending tap can
                        // continue once checkForItemsInCart or the clear-basket dialog answers
                        // "confirm".
                        clearBasketLister = object -> {
                            if (object instanceof String && ((String) object).equalsIgnoreCase("confirm")) {
                                menuItemClick(position, data);
                            }
                        };
                        // Looks up the delivery cart's restaurant id; a non-empty delivery cart
                        // must be cleared before a dine-in item is added.
                        checkForItemsInCart();
                    } else {
                        menuItemClick(position, data);
                    }
                });

        // The vertical manager is kept in a field because the scroll listener and scrollToCategory
        // both query and drive it.
        menuLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        rvMenu.setLayoutManager(menuLayoutManager);
        rvMenu.setAdapter(menuAdapter);

        // Tapping a category scrolls the menu to that category's header.
        categoryAdapter = new RestaurantMenuCategoryAdapter(categories, (position, data) -> scrollToCategory(position, data));
        categoryLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        rvMenuCategory.setLayoutManager(categoryLayoutManager);
        rvMenuCategory.setAdapter(categoryAdapter);

        // Both scrollers use SNAP_TO_START so the target row settles at the top of the list
        // instead of just coming into view.
        categorySmoothScroller = new LinearSmoothScroller(getActivity()) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        menuSmoothScroller = new LinearSmoothScroller(getActivity()) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };


        // The bottom strip pages one card at a time, with recyclerIndicator showing which card is
        // in view.
        rvBottomSnippet.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        SnapHelper snapHelper1 = new PagerSnapHelper();
        snapHelper1.attachToRecyclerView(rvBottomSnippet);
        // Taps on strip cards are dispatched by type in manageLastOrderClick.
        snippetAdapter = new SnippetAdapter(snippetArrayList, (position, data) -> manageLastOrderClick(data));
        rvBottomSnippet.setAdapter(snippetAdapter);
        recyclerIndicator.attachToRecyclerView(rvBottomSnippet);
    }

    /**
     * Turns each allergen count above zero into a labelled icon, in a fixed order starting with
     * Halal and ending with Sulphite. When restaurant or its alergies is null, both lists stay
     * empty.
     */
    private void initlizeAlergies() {
        allergies.clear();
        mainAllergyItems.clear();
        if (restaurant != null && restaurant.alergies != null) {
            if (restaurant.alergies.halal > 0)
                mainAllergyItems.add(new AllergyItem("Halal", R.drawable.allergy_halal));
            if (restaurant.alergies.vegan > 0)
                mainAllergyItems.add(new AllergyItem("Vegan", R.drawable.allergy_vegan));
            if (restaurant.alergies.vegetarian > 0)
                mainAllergyItems.add(new AllergyItem("Vegetarian", R.drawable.allergy_vegetarian));
            if (restaurant.alergies.contains_nuts > 0)
                mainAllergyItems.add(new AllergyItem("Nuts", R.drawable.allergy_nuts));
            if (restaurant.alergies.gluten_free > 0)
                mainAllergyItems.add(new AllergyItem("Gluten", R.drawable.allergy_gluten));
            if (restaurant.alergies.milk > 0)
                mainAllergyItems.add(new AllergyItem("Dairy", R.drawable.allergy_milk));
            if (restaurant.alergies.crustaceans > 0)
                mainAllergyItems.add(new AllergyItem("Crustaceans", R.drawable.allergy_crab));
            if (restaurant.alergies.molluscs > 0)
                mainAllergyItems.add(new AllergyItem("Molluscs", R.drawable.allergy_shell));
            if (restaurant.alergies.fish > 0)
                mainAllergyItems.add(new AllergyItem("Fish", R.drawable.allergy_fish));
            if (restaurant.alergies.sulphur_dioxide > 0)
                mainAllergyItems.add(new AllergyItem("Sulphur dioxide", R.drawable.allergy_so2));
            if (restaurant.alergies.eggs > 0)
                mainAllergyItems.add(new AllergyItem("Eggs", R.drawable.allergy_eggs));
            if (restaurant.alergies.sulphites > 0)
                mainAllergyItems.add(new AllergyItem("Sulphite", R.drawable.allergy_sulphite));
        }
    }

    /**
     * Shows every allergen and adds a "Less" toggle, with icon -1, only when there are more than
     * 8. Example: 9 allergens give 10 entries; 8 allergens give 8 entries and no toggle.
     */
    private void setUpAllAllergies() {
        allergies.clear();
        allergies.addAll(mainAllergyItems);
        if (allergies.size() > 8) {
            allergies.add(new AllergyItem("Less", -1));
        }
    }

    /**
     * The short form applies when there are more than 7 allergens: subList(0, 6) keeps the first 6
     * and a "More" toggle follows. Example: 10 allergens give 7 entries; 7 allergens are shown in
     * full with no toggle.
     */
    private void setUpLessAllergies() {
        allergies.clear();
        if (mainAllergyItems.size() > 7) {
            // allergies is replaced by a new list here, so any Allergy object built from the old
            // list no longer sees it; that is why each toggle is followed by setUpAdapters, which
            // wraps the current list in a new Allergy.
            allergies = new ArrayList<>(mainAllergyItems.subList(0, 6));
            allergies.add(new AllergyItem("More", -1));
        } else {
            allergies.addAll(mainAllergyItems);
        }
    }

    /**
     * Attaches every click, key, text and scroll handler; onViewCreated calls it after the views
     * exist and before fetchData.
     */
    private void setListeners() {
        message = "Checkout " + getString(R.string.app_name) + " App." +
                "iOS - https://apps.apple.com/in/app/idAPP_STORE_ID\n" +
                "Android - https://play.google.com/store/apps/details?id=PLAY_STORE_APP_ID";
        // Opens the system chooser with the plain-text share message built above.
        ivShareTop.setOnClickListener(view -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, message);

            LogUtils.e("message::", message);
            startActivity(Intent.createChooser(share, "Share using"));
        });

        // Returning false leaves every key event to the EditText's normal handling.
        etSearch.setOnKeyListener((v, keyCode, event) -> false);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty box restores the full feed; any other text reruns searchMenu on every
                // change.
                if (editable.toString().length() == 0) {
                    filtered.clear();
                    filtered.addAll(feed);
                    menuAdapter.notifyDataSetChanged();
                } else {
                    searchMenu();
                }
            }
        });

        // The scanner opens at once only when camera permission is already granted; otherwise the
        // grant arrives in onRequestPermissionsResult, which opens it.
        llDineIn.setOnClickListener(view -> {
            if (checkCameraPermission()) {
                openDineinScan();
            }
        });

        // Back on key-up closes the screen; Enter on key-down starts the postcode lookup on a new
        // thread when the box has text. Returning false lets the event continue to the view either
        // way.
        etPostcode.setOnKeyListener((v, keyCode, event) -> {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                getActivity().onBackPressed();
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (!Validators.isNullOrEmpty(etPostcode.getText().toString())) {
                    // searchPostcode posts its own UI work through runOnUiThread, so it can be
                    // started from this worker thread.
                    new Thread(this::searchPostcode).start();
                    if (getActivity() != null) {
                        CommonFunctions.hideKeyboard(getActivity(), etPostcode);
                    }
                } else {
                    ToastUtils.makeToast(getActivity(), "Please enter postcode");
                }
            }
            return false;
        });

        // Same permission flow as the scanner: already granted starts the location lookup now,
        // otherwise onRequestPermissionsResult starts it after the grant.
        ivCurrentLocation.setOnClickListener(view -> {
            if (checkLocationServicePermission()) {
                startLocationService();
            }
        });

        // Switches into postcode-entry mode by hiding the filters, menu and bottom strip and
        // showing the input and its animation.
        llLocation.setOnClickListener(view -> {
            llFilter.setVisibility(View.GONE);
            llLocation.setVisibility(View.GONE);
            llPostcode.setVisibility(View.VISIBLE);
            postcodeAnimation.setVisibility(View.VISIBLE);
            llMiniSnippet.setVisibility(View.GONE);
            llData.setVisibility(View.GONE);
        });

        // Leaves postcode-entry mode; the bottom strip comes back only if it has cards, matching
        // displayAddress.
        ivLocationBack.setOnClickListener(view -> {
            llFilter.setVisibility(View.VISIBLE);
            llLocation.setVisibility(View.VISIBLE);
            llPostcode.setVisibility(View.GONE);
            llData.setVisibility(View.VISIBLE);
            postcodeAnimation.setVisibility(View.GONE);
            // An empty strip stays hidden, so returning never shows an empty pager.
            if (snippetArrayList.size() > 0) {
                llMiniSnippet.setVisibility(View.VISIBLE);
            }
            if (getActivity() != null) {
                CommonFunctions.hideKeyboard(getActivity(), etPostcode);
            }
        });

        ivSearchPostcode.setOnClickListener(view -> {
            if (Validators.isNullOrEmpty(etPostcode.getText().toString())) {
                ToastUtils.makeToast(getActivity(), "Please enter postcode");
            } else {
                new Thread(this::searchPostcode).start();
            }
        });

        // Keeps the category bar in step with the menu: the first fully visible row selects its
        // category, and the header collapses into the compact form once the list has scrolled.
        rvMenu.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // Returns -1 when no row is fully visible, in which case the category
                        // selection is left unchanged.
                        int firstItem = menuLayoutManager.findFirstCompletelyVisibleItemPosition();
                        int firstVisibleItemPosition = menuLayoutManager.findFirstVisibleItemPosition();
                        if (firstItem != -1) {

                            // The row positions come from the list on screen and are used to index
                            // feed.
                            if (feed.get(firstItem) instanceof Category) {
                                int pos = categories.indexOf(feed.get(firstItem));
                                if (pos != -1) {
                                    RestaurantMenuCategoryAdapter.selectedCategory = categories.get(pos).category_id;
                                    categoryAdapter.notifyDataSetChanged();
                                    rvMenuCategory.smoothScrollToPosition(pos);
                                }
                            } else if (feed.get(firstItem) instanceof MenuItem) {
                                MenuItem it = (MenuItem) feed.get(firstItem);
                                // A probe Category with only the id is matched with indexOf, so
                                // this finds an entry only if Category.equals compares by
                                // category_id. Featured items carry id 0 and therefore select
                                // Recommended.
                                Category c = new Category("", it.category_id);
                                int pos = categories.indexOf(c);
                                if (pos != -1) {
                                    RestaurantMenuCategoryAdapter.selectedCategory = categories.get(pos).category_id;
                                    categoryAdapter.notifyDataSetChanged();
                                    rvMenuCategory.smoothScrollToPosition(pos);
                                }
                            }
                        }
                        // Positions 0 and 1 are the allergen block and the caution row, so the
                        // compact header appears once the first visible row is position 2 or
                        // later. Example: the first visible row at 1 keeps the full header; at 2
                        // the name and share icon replace the logo.
                        if (firstVisibleItemPosition > 1) {
                            hideDefaultUI();
                        } else {
                            showDefaultUI();
                        }
                    }
                }
        );

        // Guests are sent to sign in; signed-in users get the reservation sheet for this
        // restaurant's id.
        ivReservation.setOnClickListener(view -> {
            if (loggedInUser == null) {
                startActivity(new Intent(getActivity(), AuthActivity.class));
            } else {
                MakeReservationBottomSheetFragment.getInstance(restaurant.id)
                        .show(getChildFragmentManager(), "make_reservation");
            }
        });

        // Unlike the header tap in the menu adapter, this search also passes the current dine-in
        // flag.
        ivSearchTop.setOnClickListener(view -> {
            startActivityForResult(new Intent(getActivity(), TransportActivity.class)
                            .putExtra("destination", "search_menu")
                            .putExtra("name", restaurant.restaurant_name)
                            .putExtra("hideToolbar", true)
                            .putExtra("is_dinein", MyApp.isDineInOpen),
                    Constants.CODE_REFRESH);
        });

        // Guests are sent to sign in before any closed-restaurant check or checkout.
        llCheckout.setOnClickListener(view -> {
            if (loggedInUser == null) {
                startActivity(new Intent(getActivity(), AuthActivity.class));
            } else {
                validateRestaurantOpeningAndCheckout();
            }
        });

        ivBackTop.setOnClickListener(view -> {
            getActivity().onBackPressed();
        });
    }

    /**
     * Reads the delivery cart's restaurant id on a worker thread, since the database is not
     * queried on the main thread. A positive id means that cart has items and the warning dialog
     * is shown; otherwise the pending click is confirmed straight from the worker thread.
     */
    private void checkForItemsInCart() {
        new Thread(() -> {
            int restoId = myApp.getAppDatabase().cartDao().getRestaurantId();
            if (restoId > 0) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showOtherRestaurantCartWarning();
                    });
                }
            } else {
                // clearBasketLister is null only if no dine-in tap has set it yet, in which case
                // there is nothing to resume.
                if (clearBasketLister != null) {
                    clearBasketLister.onDialogDismiss("confirm");
                }
            }
        }).start();
    }

    /**
     * Asks whether to start a new basket. Confirm wipes the delivery cart and then resumes the
     * pending dine-in click; Cancel drops it. setCancelable(false) means only these two buttons
     * close the dialog.
     */
    private void showOtherRestaurantCartWarning() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_remove_card, null);
        TextView tvTitle = dialogView.findViewById(R.id.tvTitle);
        TextView tvMessage = dialogView.findViewById(R.id.tvMessage);
        TextView tvCancel = dialogView.findViewById(R.id.tvCancel);
        TextView tvConfirm = dialogView.findViewById(R.id.tvConfirm);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText("Start new basket?");
        tvMessage.setText("Your basket already contains some items. Do you wish to clear the basket?");
        // The order-restaurant preference is deleted and the cart table emptied before the empty
        // cart is uploaded and the pending click resumed, all on one worker thread. The badge
        // reset and dismiss run immediately on the main thread without waiting for it.
        tvConfirm.setOnClickListener(view1 -> {
            new Thread(() -> {
                myApp.getMyPreferences().deleteOrderRestaurant();
                myApp.getAppDatabase().cartDao().nukeTable();
                saveCartOnline();
                if (clearBasketLister != null) {
                    clearBasketLister.onDialogDismiss("confirm");
                }
            }).start();
            // The badge is a static view on MainActivity, updated directly from here.
            MainActivity.tvCartItemsCountBadge.setText("0");
            MainActivity.tvCartItemsCountBadge.setVisibility(View.GONE);
            dialog.dismiss();
        });
        tvCancel.setOnClickListener(view1 -> dialog.dismiss());
        dialog.setView(dialogView);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void openDineinScan() {
        startActivity(new Intent(getActivity(), DineinScanActivity.class));
    }

    /**
     * Compact header used once the menu has scrolled: the logo, greeting, search icon and dine-in
     * button hide, and the restaurant name and share icon show.
     */
    public void hideDefaultUI() {
        ivRestaurant.setVisibility(View.GONE);
        tvUserName.setVisibility(View.GONE);
        tvRestaurantName.setVisibility(View.VISIBLE);
        ivSearchTop.setVisibility(View.GONE);
        ivShareTop.setVisibility(View.VISIBLE);
        llDineIn.setVisibility(View.GONE);
    }

    /**
     * Full header used near the top of the menu. The greeting follows the login state read fresh
     * from preferences, and dine-in shows only outside dine-in mode for a restaurant whose dine_in
     * is "1".
     */
    public void showDefaultUI() {
        ivRestaurant.setVisibility(View.VISIBLE);
        if (MyApp.getInstance().getMyPreferences().getLoggedInUser() != null) {
            tvUserName.setVisibility(View.VISIBLE);
        } else {
            tvUserName.setVisibility(View.GONE);
        }
        tvRestaurantName.setVisibility(View.GONE);
        ivSearchTop.setVisibility(View.GONE);
        ivShareTop.setVisibility(View.GONE);
        // restaurant must be non-null here; it is dereferenced without a check.
        if (!MyApp.isDineInOpen && restaurant.dine_in.equals("1")) {
            llDineIn.setVisibility(View.VISIBLE);
        } else {
            llDineIn.setVisibility(View.GONE);
        }
    }

    /**
     * Dine-in checkout gets the table, guest count, QR code and restaurant id. Otherwise the local
     * cart upload is started on its own thread and the cart screen is opened at the same moment,
     * without waiting for the upload.
     */
    private void openCheckoutScreen() {
        if (MyApp.isDineInOpen) {
            startActivityForResult(new Intent(getActivity(), TransportActivity.class)
                            .putExtra("destination", "dinein_checkout")
                            .putExtra("is_dinein", true)
                            .putExtra("name", "Dine in Checkout")
                            .putExtra("table_number", table_number)
                            .putExtra("guests", guest_count)
                            .putExtra("qr_code", qr_code)
                            .putExtra("resId", restaurant.id),
                    Constants.CODE_REFRESH);
        } else {
            // saveCartOnline reads the database, so it is always given its own thread.
            new Thread(this::saveCartOnline).start();
            startActivityForResult(new Intent(getActivity(), TransportActivity.class)
                            .putExtra("destination", "cart")
                            .putExtra("name", "Checkout")
                            .putExtra("hideToolbar", true),
                    Constants.CODE_REFRESH);
        }
    }

    /**
     * Closing hours only gate non-dine-in checkout; a dine-in table can check out whatever the
     * delivery and pickup state.
     */
    private void validateRestaurantOpeningAndCheckout() {
        if (!MyApp.isDineInOpen) {
            if (isRestaurantClosed()) {
                showRestaurantIsClosed("Unfortunately, " + restaurant.restaurant_name + " is currently closed", false);
                return;
            }
        }
        openCheckoutScreen();
    }

    /**
     * Closed when status is "0", when delivery and pickup are both "no", or when every service set
     * to "yes" has no time slots left. Example: status "1", delivery "yes" with empty slots for
     * all three days and pickup "no" gives closed; the same restaurant with any delivery slot
     * today gives open.
     */
    private boolean isRestaurantClosed() {
        return restaurant.status.equalsIgnoreCase("0") || // Restaurant Offline
                ((restaurant.restaurant_delivery.equalsIgnoreCase("no") && restaurant.restaurant_pickup.equalsIgnoreCase("no")) ||
                        (((restaurant.restaurant_delivery.equalsIgnoreCase("no") || !isSlotsAvailable(restaurant.delivery_time_slot)) &&
                                (restaurant.restaurant_pickup.equalsIgnoreCase("no") || !isSlotsAvailable(restaurant.pickup_time_slot)))));
    }

    /**
     * True when any of today, tomorrow or the day after has at least one slot; each list is
     * checked with Validators.isNullOrEmpty.
     */
    private boolean isSlotsAvailable(TimeSlots timeSlots) {
        return !Validators.isNullOrEmpty(timeSlots.today) || !Validators.isNullOrEmpty(timeSlots.tomorrow) || !Validators.isNullOrEmpty(timeSlots.dayaftertomorrow);
    }

    /**
     * Shows the closed dialog; with finishOnDismiss true, dismissing it also backs out of the
     * screen. Every caller here passes false, so dismissal only closes the dialog.
     */
    private void showRestaurantIsClosed(String message, boolean finishOnDismiss) {
        RestaurantClosedDialogFragment closedDialogFragment = RestaurantClosedDialogFragment.getInstance(message);
        closedDialogFragment.show(getChildFragmentManager(), "restaurant_closed");
        closedDialogFragment.setDialogDismissListener(object -> {
            if (finishOnDismiss && getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Finds the tapped category object in feed and scrolls there, falling back to the top when it
     * is not in feed.
     */
    private void scrollToCategory(int position, Object data) {
        int index = feed.indexOf(data);
        if (index != -1) {
            menuSmoothScroller.setTargetPosition(index);
        } else {
            menuSmoothScroller.setTargetPosition(0);
        }
        // The app bar is collapsed first so the smooth scroll runs against the expanded list area.
        appBarLayout.setExpanded(false, true);
        menuLayoutManager.startSmoothScroll(menuSmoothScroller);
    }

    /**
     * Sets header buttons from the loaded restaurant: dine-in when dine_in is "1" outside dine-in
     * mode, reservation when restaurant_booktable is "yes".
     */
    private void updateViews() {
        ivReservation.setVisibility(View.VISIBLE);
        ivBackTop.setVisibility(View.GONE);
        if (restaurant != null) {
            tvRestaurantName.setText(MyApp.openedRestaurant.restaurant_name);
            if (restaurant.dine_in.equalsIgnoreCase("1") && !MyApp.isDineInOpen) {
                llDineIn.setVisibility(View.VISIBLE);
            } else {
                llDineIn.setVisibility(View.GONE);
            }
            if (restaurant.restaurant_booktable.equalsIgnoreCase("yes")) {
                ivReservation.setVisibility(View.VISIBLE);
            } else {
                ivReservation.setVisibility(View.GONE);
            }
        } else {
            llDineIn.setVisibility(View.GONE);
            ivReservation.setVisibility(View.GONE);
            ivBackTop.setVisibility(View.GONE);
        }

        // Applied last so it overrides the choices above: a QR-opened dine-in session shows the
        // back arrow and hides reservation. INVISIBLE keeps the dine-in button's space in the
        // layout, unlike GONE.
        if (MyApp.isDineInOpen && !Validators.isNullOrEmpty(qr_code)) {
            ivBackTop.setVisibility(View.VISIBLE);
            llDineIn.setVisibility(View.INVISIBLE);
            ivReservation.setVisibility(View.GONE);
        }
    }

    /**
     * Routes a confirmed tap: a MenuItem is added to the active cart, a String toggles the
     * allergen list, a Header with addonId 1 opens menu search.
     */
    private void menuItemClick(int position, Object object) {
        if (object instanceof MenuItem) {
            MenuItem item = (MenuItem) object;
            // Items with several prices or add-ons need choices, so the detail sheet opens and
            // addItemCartDialogListener runs when it closes; any other item is added with its
            // first variant.
            if (item.price_option.equalsIgnoreCase("multiple")
                    || item.menu_addon.equalsIgnoreCase("yes")) {
                MenuItemDetailBottomsheetFragment bottomsheetFragment = MenuItemDetailBottomsheetFragment.getInstance(item, MyApp.isDineInOpen);
                bottomsheetFragment.show(getChildFragmentManager(), "addon");
                bottomsheetFragment.setDialogDismissListener(addItemCartDialogListener);
            } else {
                if (MyApp.isDineInOpen) {
                    addItemToDineInCart((MenuItem) object, position);
                } else {
                    addItemToCart((MenuItem) object, position);
                }
            }
        } else if (object instanceof String) {
            // Only "more" expands the allergens; every other string, such as the "Less" toggle,
            // collapses them. The feed is then rebuilt so the Allergy row gets the new list.
            String s = (String) object;
            if (s.equalsIgnoreCase("more")) {
                setUpAllAllergies();
            } else {
                setUpLessAllergies();
            }
            setUpAdapters();
        } else if (object instanceof Header) {
            if (((Header) object).addonId == 1) {
                startActivityForResult(new Intent(getActivity(), TransportActivity.class)
                                .putExtra("destination", "search_menu")
                                .putExtra("name", restaurant.restaurant_name)
                                .putExtra("hideToolbar", true),
                        Constants.CODE_REFRESH);
            }
        }
    }

    /**
     * Adds one unit of an item's first variant to the delivery cart on a worker thread. A new row
     * starts at quantity 1; an existing row gets quantity + 1 with its price refreshed from the
     * variant. Total is quantity × (Menu_price + Addon_price). Example: a row at 2 × 4.50 with no
     * add-on becomes 3 × 4.50 = 13.50. An item without variants writes nothing.
     */
    private void addItemToCart(MenuItem item, int position) {
        new Thread(() -> {
            // The row key is the item id plus the first variant's sub_name, stored as "" when it
            // equals the item name and left null when the item has no variants.
            String subName = null;
            if (item.menu_details != null && item.menu_details.size() > 0) {
                subName = item.menu_details.get(0).sub_name;
                if (item.menu_name.equalsIgnoreCase(subName)) {
                    subName = "";
                }
            }

            // The lookup must use the same sub_name rule as menu_size below, or a second tap would
            // insert a duplicate row instead of incrementing.
            CartItem cartItem = myApp.getAppDatabase().cartDao().getCartMenuItem(item.id, subName);
            if (cartItem == null) {
                cartItem = new CartItem();
                if (item.menu_details != null && item.menu_details.size() > 0) {
                    Variant variant = item.menu_details.get(0);
                    cartItem.quantity = 1;
                    cartItem.Menu_price = variant.orginal_price;
                    cartItem.menu_id = variant.menu_id;
                    cartItem.id = variant.id;
                    cartItem.menu_name = item.menu_name;
                    cartItem.menu_size = item.menu_name.equalsIgnoreCase(variant.sub_name) ? "" : variant.sub_name;
                    cartItem.res_id = item.restaurant_id;
                    cartItem.menu_type = item.menu_type;
                    cartItem.Addon_name = "";
                    cartItem.Addon_price = 0;
                    cartItem.Total = cartItem.quantity * (cartItem.Menu_price + cartItem.Addon_price);
                    myApp.getAppDatabase().cartDao().insertAll(cartItem);
                }
            } else {
                // On an existing row Addon_price keeps its stored value and goes into the new
                // total.
                if (item.menu_details != null && item.menu_details.size() > 0) {
                    Variant variant = item.menu_details.get(0);
                    cartItem.quantity = cartItem.quantity + 1;
                    cartItem.Menu_price = variant.orginal_price;
                    cartItem.Total = cartItem.quantity * (cartItem.Menu_price + cartItem.Addon_price);
                    myApp.getAppDatabase().cartDao().update(cartItem);
                }
            }
            // The row and checkout strip are refreshed on the main thread only while the fragment
            // is still attached.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    menuAdapter.notifyItemChanged(position);
                    checkAndUpdateCheckoutLayout();
                });
            }
        }).start();
    }


    /**
     * Same flow as addItemToCart, but it reads dinein_menu_details and writes through the dine-in
     * cart DAO, so the two carts stay separate.
     */
    private void addItemToDineInCart(MenuItem item, int position) {
        new Thread(() -> {
            String subName = null;
            if (item.dinein_menu_details != null && item.dinein_menu_details.size() > 0) {
                subName = item.dinein_menu_details.get(0).sub_name;
                if (item.menu_name.equalsIgnoreCase(subName)) {
                    subName = "";
                }
            }

            DineinCartItem cartItem = myApp.getAppDatabase().dineinCartItemDao().getCartMenuItem(item.id, subName);
            if (cartItem == null) {
                cartItem = new DineinCartItem();
                if (item.dinein_menu_details != null && item.dinein_menu_details.size() > 0) {
                    Variant variant = item.dinein_menu_details.get(0);
                    cartItem.quantity = 1;
                    cartItem.Menu_price = variant.orginal_price;
                    cartItem.menu_id = variant.menu_id;
                    cartItem.id = variant.id;
                    cartItem.menu_name = item.menu_name;
                    cartItem.menu_size = item.menu_name.equalsIgnoreCase(variant.sub_name) ? "" : variant.sub_name;
                    cartItem.res_id = item.restaurant_id;
                    cartItem.menu_type = item.menu_type;
                    cartItem.Addon_name = "";
                    cartItem.Addon_price = 0;
                    cartItem.Total = cartItem.quantity * (cartItem.Menu_price + cartItem.Addon_price);
                    myApp.getAppDatabase().dineinCartItemDao().insertAll(cartItem);
                }
            } else {
                if (item.dinein_menu_details != null && item.dinein_menu_details.size() > 0) {
                    Variant variant = item.dinein_menu_details.get(0);
                    cartItem.quantity = cartItem.quantity + 1;
                    cartItem.Menu_price = variant.orginal_price;
                    cartItem.Total = cartItem.quantity * (cartItem.Menu_price + cartItem.Addon_price);
                    myApp.getAppDatabase().dineinCartItemDao().update(cartItem);
                }
            }
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    menuAdapter.notifyItemChanged(position);
                    checkAndUpdateCheckoutLayout();
                });
            }
        }).start();
    }

    /**
     * Starts the details request from a worker thread; fetchRestaurantDetails posts its own loader
     * changes to the main thread.
     */
    private void fetchData() {
        new Thread(this::fetchRestaurantDetails).start();
    }

    /**
     * Shows the loader, chooses the request and parses the answer into restaurant before
     * rebuilding the screen.
     */
    private void fetchRestaurantDetails() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                llLoading.setVisibility(View.VISIBLE);
            });
        }

        ANRequest request;

        // Without a saved postcode an empty string is sent in its place; the endpoint choice is
        // the same in both branches.
        if (currentPostcode == null) {
            if (MyApp.isDineInOpen && !Validators.isNullOrEmpty(qr_code)) {
                request = ApiUtils.getDineInRestaurant(qr_code, "");
            } else {
                // Dine-in without a QR code falls back to the normal restaurant and switches the
                // global flag off, so every later check sees normal mode.
                MyApp.isDineInOpen = false;
                request = ApiUtils.getRestaurantDetails(MyApp.RESTAURANT_ID, "");
            }
        } else {
            if (MyApp.isDineInOpen && !Validators.isNullOrEmpty(qr_code)) {
                request = ApiUtils.getDineInRestaurant(qr_code, currentPostcode.post_code);
            } else {
                MyApp.isDineInOpen = false;
                request = ApiUtils.getRestaurantDetails(MyApp.RESTAURANT_ID, currentPostcode.post_code);
            }
        }
        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // checkErrorMessage returns null for a usable response; any other value is logged
                // and shown as a toast.
                String errorMessage = myApp.checkErrorMessage(response);
                if (errorMessage == null) {
                    try {
                        // The loaded restaurant replaces the field, the global and the stored copy
                        // together, so menuAdapter's click handler and later screens read the same
                        // object.
                        restaurant = new Gson().fromJson(String.valueOf(response.getJSONObject("result").getJSONObject("restDetails")), Restaurant.class);
                        MyApp.openedRestaurant = restaurant;
                        myApp.getMyPreferences().saveCurrentRestaurant(restaurant);
                        if (MyApp.isDineInOpen) {
                            ivBackTop.setVisibility(View.VISIBLE);
                        } else {
                            ivBackTop.setVisibility(View.GONE);
                        }
                        MyApp.menu_image_path = response.getJSONObject("result").getString("menu_image");
                        initlizeAlergies();
                        setUpLessAllergies();
                        // Order matters: allergens are rebuilt in short form before setUpAdapters
                        // wraps them into the feed, and updateViews runs against the new
                        // restaurant first.
                        menuAdapter.showMenuImage = restaurant.image_type.equalsIgnoreCase("yes");
                        updateViews();
                        setUpAdapters();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.e(e.getLocalizedMessage());
                        ToastUtils.makeToast(getActivity(), e.getLocalizedMessage());
                    }
                } else {
                    LogUtils.e(errorMessage);
                    ToastUtils.makeToast(getActivity(), errorMessage);
                }
                // The loader is hidden on every path, including error messages and parse failures.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        llLoading.setVisibility(View.GONE);
                    });
                }
            }

            // Hides the loader and, only when the device has no connection, opens the no-internet
            // screen; a RESULT_OK return from it makes onActivityResult call fetchData again.
            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        llLoading.setVisibility(View.GONE);
                    });
                }
                if (!CommonFunctions.isConnected(getActivity())) {
                    startActivityForResult(new Intent(getActivity(), NoInternetActivity.class), Constants.CODE_NO_INTERNET);
                }
            }
        });
    }

    /**
     * Case-insensitive substring search on item names. Matching featured items come first under a
     * Recommended header with id 0, then each category with at least one match is listed with its
     * own header. Example: "chi" matches "Chilli Chicken" and "Kimchi". Allergen rows are not
     * included in the results.
     */
    private void searchMenu() {
        filtered.clear();
        ArrayList<Object> recommended = new ArrayList<>();
        for (MenuItem item : suggested) {
            if (item.menu_name.toLowerCase().contains(etSearch.getText().toString().toLowerCase())) {
                recommended.add(item);
            }
        }
        // A header is added only when its group has matches, so the list never contains an empty
        // section.
        if (recommended.size() > 0) {
            filtered.add(new Category("Recommended", 0));
            filtered.addAll(recommended);

        }
        // Categories are read from restaurant.menusDetails, which must be non-null here.
        for (Category category : restaurant.menusDetails) {
            ArrayList<Object> list = new ArrayList<>();
            for (MenuItem item : category.menu) {
                if (item.menu_name.toLowerCase().contains(etSearch.getText().toString().toLowerCase())) {
                    list.add(item);
                }
            }

            if (list.size() > 0) {
                filtered.add(category);
                filtered.addAll(list);
            }
        }
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds feed, categories and suggested from the loaded restaurant, copies feed into
     * filtered, then refreshes the checkout strip and offers.
     */
    private void setUpAdapters() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                llLoading.setVisibility(View.GONE);
            });
        }
        // All three lists are cleared first, so repeated calls, such as the allergen toggle, do
        // not duplicate sections.
        feed.clear();
        categories.clear();
        suggested.clear();

        // The allergen block and caution always take positions 0 and 1; the scroll listener's
        // compact-header threshold depends on that.
        Allergy allergy = new Allergy(allergies);
        feed.add(allergy);
        feed.add(new AllergyCaution("Please contact the restaurant directly if you require further information about allergens", R.drawable.ic_outline_info_24));
        // Dine-in mode reads dinein_restaurant_menus and normal mode restaurant_menus. menuItems
        // keeps the full list so findMenuItemById can name offer products.
        if (MyApp.isDineInOpen) {
            menuItems.clear();
            menuItems.addAll(restaurant.dinein_restaurant_menus);
            for (MenuItem item : restaurant.dinein_restaurant_menus) {
                if (item.featured.equalsIgnoreCase("yes")) {
                    item.category_id = 0;
                    suggested.add(item);
                }
            }
        } else {
            menuItems.clear();
            menuItems.addAll(restaurant.restaurant_menus);
            for (MenuItem item : restaurant.restaurant_menus) {
                if (item.featured.equalsIgnoreCase("yes")) {
                    item.category_id = 0;
                    suggested.add(item);
                }
            }
        }


        // The Recommended section and its bar entry exist only when at least one item is featured.
        if (suggested.size() > 0) {
            feed.add(new Category("Recommended", 0));
            feed.addAll(suggested);
            Category category = new Category();
            category.category_name = "Recommended";
            category.category_id = 0;
            categories.add(category);
        }

        if (restaurant.menusDetails != null) {
            for (Category category : restaurant.menusDetails) {
                categories.add(category);
                feed.add(category);
                feed.addAll(category.menu);
                // The notify calls are posted once per category, after the lists above have been
                // changed on this thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        categoryAdapter.notifyDataSetChanged();
                        menuAdapter.notifyDataSetChanged();
                    });
                }
            }
        }

        // Any search text still in the box is not reapplied; the full feed is shown.
        filtered.clear();
        filtered.addAll(feed);

        // setUpOffers runs last because its product names come from menuItems, filled above.
        checkAndUpdateCheckoutLayout();

        setUpOffers();
    }

    /**
     * Builds the carousel cards for today. dayName is the full weekday name in the default locale
     * and is compared case-insensitively with each day offer. selectedDate is today at midnight,
     * made by formatting and re-parsing with yyyy-MM-dd, so date-range checks ignore the time of
     * day.
     */
    private void setUpOffers() {
        offers.clear();
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        String dayName = sdf.format(new Date());
        Date selectedDate = null;
        try {
            selectedDate = sdf1.parse(sdf1.format(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The loyalty card and the referral card come first; the referral text fills in the invite
        // amount from stored preferences.
        if (restaurant.reward_option.equalsIgnoreCase("yes")) {
            offers.add(new OfferSimplify("Earn loyalty points", "Earn loyalty points on your order"));
        }

        if (myApp.getMyPreferences().getReferral() != null &&
                myApp.getMyPreferences().getReferral().referral_option.equalsIgnoreCase("yes")) {
            offers.add(new OfferSimplify("Recommend a friend", String.format("Receive %s reward points when you recommend a friend and they place an order with us",
                    myApp.getMyPreferences().getReferral().invite_amount)));
        }

        // When reward_option is "no", only the two cards above can appear and the carousel stays
        // as it was; any other value continues to the day and date offers.
        if (restaurant.reward_option.equalsIgnoreCase("no")) {
            offersAdapter.notifyDataSetChanged();
            return;
        }

        // The loop ends at the first entry that is for another day or has status 0, so entries
        // after it are not considered.
        if (restaurant.Dayoffer != null) {
            for (DayOffer dayOffer : restaurant.Dayoffer) {
                if (!dayName.equalsIgnoreCase(dayOffer.day) || dayOffer.status == 0) {
                    break;
                }
                StringBuilder offerTitle = new StringBuilder();
                StringBuilder description = new StringBuilder();
                offerTitle.append("Earn ");
                // Type "1" is a percentage, any other type a flat currency amount. Example: amount
                // 10 gives "Earn 10% OFF on your next purchase" for type "1", otherwise "Earn Flat
                // " then the currency symbol and "10 OFF on your next purchase".
                if (dayOffer.day_offer_type.equalsIgnoreCase("1")) {
                    offerTitle.append(dayOffer.offer_amount).append("%");
                } else {
                    offerTitle.append("Flat ").append(myApp.getCurrencySymbol()).append(dayOffer.offer_amount);
                }
                offerTitle.append(" OFF on your next purchase");

                // Each channel flag equal to 1 appends its own clause after the minimum spend.
                description.append("Offer applicable on minimum purchase of ").append(myApp.getCurrencySymbol()).append(MyApp.df.format(dayOffer.purchase_price));
                if (dayOffer.delivery_type == 1) {
                    description.append(" and delivery orders");
                }
                if (dayOffer.pickup_type == 1) {
                    description.append(" and pickup orders");
                }
                if (dayOffer.dinein_type == 1) {
                    description.append(" and dine-in orders");
                }

                OfferSimplify offer = new OfferSimplify(offerTitle.toString(), description.toString());
                offers.add(offer);
            }
        }
        // Product day offers follow the same day and status cut-off; both product names are looked
        // up in menuItems by id.
        if (restaurant.DayProductoffer != null) {
            for (DayProductOffer offer : restaurant.DayProductoffer) {
                if (!dayName.equalsIgnoreCase(offer.day_product) || offer.status == 0) {
                    break;
                }
                StringBuilder offerTitle = new StringBuilder();
                StringBuilder description = new StringBuilder();
                // The free product comes from offer_id and the qualifying product from menu_id.
                offerTitle.append("Get ").append(offer.offer_qty).append(" FREE ").append(findMenuItemById(offer.offer_id).menu_name);

                description.append("Offer applicable on minimum purchase of ").append(offer.product_qty).append(" ").append(findMenuItemById(offer.menu_id).menu_name);
                if (offer.delivery_type == 1) {
                    description.append(" and delivery orders");
                }
                if (offer.pickup_type == 1) {
                    description.append(" and pickup orders");
                }
                if (offer.dinein_type == 1) {
                    description.append(" and dine-in orders");
                }
                OfferSimplify offer1 = new OfferSimplify(offerTitle.toString(), description.toString());
                offers.add(offer1);
            }
        }
        // Price day offers give a free product for a minimum spend, with the same day and status
        // cut-off.
        if (restaurant.DayPriceoffer != null) {
            for (DayPriceOffer offer : restaurant.DayPriceoffer) {
                if (!dayName.equalsIgnoreCase(offer.day) || offer.status == 0) {
                    break;
                }
                StringBuilder offerTitle1 = new StringBuilder();
                StringBuilder description = new StringBuilder();
                offerTitle1.append("Get ").append(offer.offer_qty).append(" FREE ").append(findMenuItemById(offer.offer_id).menu_name);

                description.append("Offer applicable on minimum purchase of ").append(myApp.getCurrencySymbol()).append(MyApp.df.format(offer.purchase_price));
                if (offer.delivery_type == 1) {
                    description.append(" and delivery orders");
                }
                if (offer.pickup_type == 1) {
                    description.append(" and pickup orders");
                }
                if (offer.dinein_type == 1) {
                    description.append(" and dine-in orders");
                }

                OfferSimplify offer1 = new OfferSimplify(offerTitle1.toString(), description.toString());
                offers.add(offer1);
            }
        }
        // Dated percentage offers. A date that fails to parse is only printed, and that offer is
        // still shown.
        if (restaurant.offers != null) {
            for (Offer offer : restaurant.offers) {
                Date fromValue = null, endValue = null;
                try {
                    fromValue = sdf1.parse(offer.offer_from);
                    endValue = sdf1.parse(offer.offer_to);
                    // The loop ends at the first offer whose window does not include today,
                    // whether it has ended or not yet started.
                    if (selectedDate.after(endValue)) {
                        break;
                    } else if (selectedDate.before(fromValue)) {
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                StringBuilder offerTitle = new StringBuilder();
                StringBuilder description = new StringBuilder();

                // The first-user card needs the offer flag "y" and a signed-in user whose
                // first_user is "yes"; the normal card below depends only on the offer's normal
                // flag.
                if (offer.first_user.equalsIgnoreCase("y") && (loggedInUser != null) && (loggedInUser.first_user != null) && loggedInUser.first_user.equalsIgnoreCase("yes")) {
                    // DecimalFormat("#.##") keeps at most two decimals and drops trailing zeros.
                    // Example: 12.5 shows as 12.5, 10.0 as 10, 7.456 as 7.46.
                    offerTitle.append("Get ").append(new DecimalFormat("#.##").format(offer.free_percentage)).append("%").append(" OFF ").append(" on your next purchase");
                    description.append("Offer applicable on minimum purchase of ").append(myApp.getCurrencySymbol()).append(MyApp.df.format(offer.free_price));
                    if (offer.delivery_type == 1) {
                        description.append(" and delivery orders");
                    }
                    if (offer.pickup_type == 1) {
                        description.append(" and pickup orders");
                    }
                    if (offer.dinein_type == 1) {
                        description.append(" and dine-in orders");
                    }
                    description.append(" and for first user only");
                    description.append(" and Valid till ").append(CommonFunctions.formatDate(offer.offer_to, "dd-MM-yyyy"));
                    OfferSimplify offer1 = new OfferSimplify(offerTitle.toString(), description.toString());
                    offers.add(offer1);
                }

                // The normal-price card uses normal_percentage and normal_price and carries the
                // same validity date.
                if (offer.normal.equalsIgnoreCase("y")) {
                    offerTitle.append("Get ").append(new DecimalFormat("#.##").format(offer.normal_percentage)).append("%").append(" OFF ").append(" on your next purchase");

                    description.append("Offer applicable on minimum purchase of ").append(myApp.getCurrencySymbol()).append(MyApp.df.format(offer.normal_price));
                    if (offer.delivery_type == 1) {
                        description.append(" and delivery orders");
                    }
                    if (offer.pickup_type == 1) {
                        description.append(" and pickup orders");
                    }
                    if (offer.dinein_type == 1) {
                        description.append(" and dine-in orders");
                    }
                    description.append(" and Valid till ").append(CommonFunctions.formatDate(offer.offer_to, "dd-MM-yyyy"));

                    OfferSimplify offer1 = new OfferSimplify(offerTitle.toString(), description.toString());
                    offers.add(offer1);
                }
            }
        }
        // Dated product offers: outside the date window or at status 0 the loop ends.
        if (restaurant.productoffer != null) {
            for (ProductOffer offer : restaurant.productoffer) {
                Date fromValue = null, endValue = null;
                try {
                    fromValue = sdf1.parse(offer.offer_from);
                    endValue = sdf1.parse(offer.offer_to);
                    if (selectedDate.after(endValue)) {
                        break;
                    } else if (selectedDate.before(fromValue)) {
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The loop continues only while offers are active; the first status 0 ends it.
                if (offer.status != 0) {
                    StringBuilder offerTitle = new StringBuilder();
                    StringBuilder description = new StringBuilder();
                    offerTitle.append("Get ").append(offer.offer_qty).append(" FREE ").append(findMenuItemById(offer.offer_id).menu_name);

                    description.append("Offer applicable on minimum purchase of ").append(offer.product_qty).append(" ").append(findMenuItemById(offer.menu_id).menu_name);
                    if (offer.delivery_type == 1) {
                        description.append(" and delivery orders");
                    }
                    if (offer.pickup_type == 1) {
                        description.append(" and pickup orders");
                    }
                    if (offer.dinein_type == 1) {
                        description.append(" and dine-in orders");
                    }
                    OfferSimplify offer1 = new OfferSimplify(offerTitle.toString(), description.toString());
                    offers.add(offer1);
                } else {
                    break;
                }
            }
        }

        // Dated price offers, with the same date window and status cut-off as product offers.
        if (restaurant.priceoffer != null) {
            for (PriceOffer offer : restaurant.priceoffer) {
                Date fromValue = null, endValue = null;
                try {
                    fromValue = sdf1.parse(offer.offer_from);
                    endValue = sdf1.parse(offer.offer_to);
                    if (selectedDate.after(endValue)) {
                        break;
                    } else if (selectedDate.before(fromValue)) {
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (offer.status != 0) {
                    StringBuilder offerTitle1 = new StringBuilder();
                    StringBuilder description = new StringBuilder();
                    offerTitle1.append("Get ").append(offer.offer_qty).append(" FREE ").append(findMenuItemById(offer.offer_id).menu_name);

                    description.append("Offer applicable on minimum purchase of ").append(myApp.getCurrencySymbol()).append(MyApp.df.format(offer.purchase_price));
                    if (offer.delivery_type == 1) {
                        description.append(" and delivery orders");
                    }
                    if (offer.pickup_type == 1) {
                        description.append(" and pickup orders");
                    }
                    if (offer.dinein_type == 1) {
                        description.append(" and dine-in orders");
                    }

                    OfferSimplify offer2 = new OfferSimplify(offerTitle1.toString(), description.toString());
                    offers.add(offer2);
                } else {
                    break;
                }
            }
        }
        // The carousel is made visible only when at least one card was built.
        if (offers.size() > 0) {
            llOffers.setVisibility(View.VISIBLE);
            offersAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uploads the whole delivery cart as JSON for the signed-in customer. It reads the database,
     * and every caller here runs it on a worker thread.
     */
    private void saveCartOnline() {
        ArrayList<CartItem> cartResult = new ArrayList<>(myApp.getAppDatabase().cartDao().getAll());
        String json = new Gson().toJson(cartResult);
        CommonFunctions.updateCartOnline(loggedInUser.customerId, json);
    }

    /**
     * Returns true only when camera permission is already granted. Otherwise it asks, through an
     * explanation dialog when Android wants a rationale shown, and returns false. The request uses
     * PERMISSION_CODE_STORAGE, which onRequestPermissionsResult treats as the camera request.
     */
    public boolean checkCameraPermission() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.CAMERA)) {
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("Camera permission required")
                        .setMessage("To scan qr code we require your camera permission, Please allow to continue.")
                        .setPositiveButton("ALLOW", (dialog, i) -> requestPermissions(new String[]{Manifest.permission.CAMERA},
                                Constants.PERMISSION_CODE_STORAGE))
                        .setNegativeButton("DENY", (dialog, i) -> dialog.dismiss())
                        .create()
                        .show();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        Constants.PERMISSION_CODE_STORAGE);
            }
            return false;
        }
        return true;
    }

    /**
     * Same pattern for fine location with REQUEST_LOCATION; true only when already granted.
     */
    private boolean checkLocationServicePermission() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("Location permission required")
                        .setMessage("To access your current postcode we require your location permission, Please allow to continue.")
                        .setPositiveButton("ALLOW", (dialog, i) -> requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQUEST_LOCATION))
                        .setNegativeButton("DENY", (dialog, i) -> dialog.dismiss())
                        .create()
                        .show();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_LOCATION);
            }
            return false;
        }
        return true;
    }

    /**
     * Shows the progress dialog, gets one location through MyLocation, reverse-geocodes it, and on
     * the main thread fills the postcode box and runs searchPostcode when a postal code is found.
     * If there is no address or no postcode, only the dialog is dismissed.
     */
    private void startLocationService() {
        MyLocation myLocation = new MyLocation();
        progressDialog.show();
        myLocation.getLocation(getActivity(), new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                // Geocoding runs inside the location callback, before anything is posted to the
                // main thread.
                Address address = CommonFunctions.getAddressByLocation(getActivity(), location.getLatitude(), location.getLongitude());
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                        if (address != null) {
                            String postCode = address.getPostalCode();
                            if (!Validators.isNullOrEmpty(postCode)) {
                                etPostcode.setText(postCode);
                                searchPostcode();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Finds a menu item by id with a probe MenuItem and indexOf, so it relies on MenuItem.equals
     * matching by id. Returns null for id -1 and for ids not in menuItems.
     */
    private MenuItem findMenuItemById(int id) {
        if (id == -1) return null;
        MenuItem item = new MenuItem();
        item.id = id;
        if (menuItems != null) {
            int pos = menuItems.indexOf(item);
            if (pos != -1) {
                return menuItems.get(pos);
            }
        }
        return null;
    }

    /**
     * Looks up the typed postcode. It is called from worker threads and from the main thread, so
     * the progress dialog is shown through runOnUiThread.
     */
    private void searchPostcode() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                progressDialog.show();
            });
        }

        // The typed text is sent as entered; an empty box is rejected by the callers before this
        // runs.
        ApiUtils.getPostcode(etPostcode.getText().toString()).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() != null) {
                    CommonFunctions.hideKeyboard(getActivity(), etPostcode);
                }
                try {
                    // Only success true with result.record updates the postcode. A missing result
                    // or record leaves the entry panel visible, and success false shows the
                    // server's result text as a toast.
                    if (response.has("success")) {
                        if (response.getBoolean("success")) {
                            if (response.has("result")) {
                                JSONObject resultJson = response.getJSONObject("result");
                                if (resultJson.has("record")) {
                                    Postcode record = (new Gson()).fromJson(resultJson.getJSONObject("record").toString(), Postcode.class);
                                    currentPostcode = record;
                                    etPostcode.setText("");
                                    myApp.getMyPreferences().saveCurrentPostcode(record);
                                    displayAddress();
                                } else {
                                    llPostcode.setVisibility(View.VISIBLE);
                                    LogUtils.e("RECORD NOT FOUND: ", response.toString());
                                }
                            } else {
                                llPostcode.setVisibility(View.VISIBLE);
                                LogUtils.e("RESULT NOT FOUND: ", response.toString());
                            }
                        } else {
                            // A missing "success" key falls through with no message; the progress
                            // dialog is still dismissed below.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    try {
                                        if (response.has("result")) {
                                            ToastUtils.makeToast(getActivity(), response.getString("result"));
                                            etPostcode.setText("");
                                        } else {
                                            LogUtils.e("RESULT IS NO SUCCESS: ", response.toString());
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    llPostcode.setVisibility(View.VISIBLE);
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Dismissed on every response path, parse failures included.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                    });
                }
            }

            // On a network error the dialog is hidden, and the no-internet flow runs only when
            // there is no connection.
            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressDialog.hide();
                    });
                }
                if (!CommonFunctions.isConnected(getActivity())) {
                    myApp.noInternet(getActivity());
                }
            }
        });
    }

    /**
     * Returns to the menu view: shows the data area, shows the strip only when it has cards, and
     * hides the location row.
     */
    private void displayAddress() {
        llData.setVisibility(View.VISIBLE);
        if (snippetArrayList.size() > 0) {
            llMiniSnippet.setVisibility(View.VISIBLE);
        }
        llLocation.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the bottom strip. The list is cleared on the calling thread; for a signed-in user
     * the active cart's summary is read on a worker thread and becomes a card when its total is
     * above 0, and last orders are fetched afterwards either way. Guests just get the strip
     * hidden.
     */
    private void updateMiniView() {
        snippetArrayList.clear();
        // Guests never reach fetchLastOrderDetails, which needs loggedInUser.customerId.
        if (loggedInUser != null) {
            new Thread(() -> {
                CartSummary summary;
                if (MyApp.isDineInOpen) {
                    summary = myApp.getAppDatabase().dineinCartItemDao().getCartSummary();
                } else {
                    summary = myApp.getAppDatabase().cartDao().getCartSummary();
                }
                LogUtils.e("Cart Summary::", new Gson().toJson(summary));
                // An empty or missing summary adds no card and leaves the badge untouched.
                if (summary != null && summary.total > 0) {
                    RestaurantMiniSnippet item = new RestaurantMiniSnippet();
                    item.items = String.valueOf(summary.items);
                    item.total = summary.total;
                    snippetArrayList.add(item);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            snippetAdapter.notifyDataSetChanged();
                            llMiniSnippet.setVisibility(View.VISIBLE);
                            if (!Validators.isNullOrEmpty(item.items)) {
                                MainActivity.tvCartItemsCountBadge.setVisibility(View.VISIBLE);
                                MainActivity.tvCartItemsCountBadge.setText(item.items);
                            } else {
                                MainActivity.tvCartItemsCountBadge.setVisibility(View.GONE);
                            }
                        });
                    }
                }
                // Runs after the cart card is added, so the order cards end up after it in the
                // strip.
                fetchLastOrderDetails();
            }).start();
        } else {
            llMiniSnippet.setVisibility(View.GONE);
        }
    }

    /**
     * Posts MyAccount/LastOrder for the opened restaurant (or an empty id) and the signed-in
     * customer. Order cards from the answer replace earlier ones while the cart card stays, and
     * the strip is shown or hidden by whether any card remains.
     */
    private void fetchLastOrderDetails() {
        LogUtils.e("Fetch last order details::");
        AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("page", "LastOrder")
                .addBodyParameter("restaurant_id", MyApp.openedRestaurant != null ? String.valueOf(MyApp.openedRestaurant.id) : "")
                .addBodyParameter("customer_id", String.valueOf(loggedInUser.customerId))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {

                    @Override
                    public void onResponse(JSONObject response) {

                        String errorMessage = myApp.checkErrorMessage(response);

                        if (errorMessage == null) {
                            try {
                                // A missing restaurant_logo key throws here, before any order card
                                // is replaced; the adapter is still notified below.
                                String logo = response.getJSONObject("result").getString("restaurant_logo");
                                OrderHistory orderHistory = null, orderHistoryDineIn = null;
                                if (response.getJSONObject("result").has("Lastorders")) {
                                    orderHistory = new Gson().fromJson(response.getJSONObject("result").getJSONObject("Lastorders").toString(), OrderHistory.class);
                                }

                                if (response.getJSONObject("result").has("LastDineinorders")) {
                                    orderHistoryDineIn = new Gson().fromJson(response.getJSONObject("result").getJSONObject("LastDineinorders").toString(), OrderHistory.class);
                                }

                                // Each answer replaces the order cards an earlier answer left.
                                for (int i = snippetArrayList.size() - 1; i >= 0; i--) {
                                    if (snippetArrayList.get(i) instanceof OrderHistory) snippetArrayList.remove(i);
                                }
                                // A card is shown only for an order with a status other than
                                // "failed" and no reviews, so an order disappears from the strip
                                // once it has been reviewed.
                                if (orderHistory != null && orderHistory.status != null && !orderHistory.status.equalsIgnoreCase("failed")
                                        && orderHistory.reviews.size() == 0) {
                                    snippetArrayList.add(orderHistory);
                                }
                                if (orderHistoryDineIn != null && orderHistoryDineIn.status != null && !orderHistoryDineIn.status.equalsIgnoreCase("failed")
                                        && orderHistoryDineIn.reviews.size() == 0) {
                                    snippetArrayList.add(orderHistoryDineIn);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Runs whenever errorMessage is null, even after a parse failure;
                            // nothing in the strip changes on an error response.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    snippetAdapter.notifyDataSetChanged();
                                    if (snippetArrayList.size() > 0) {
                                        llMiniSnippet.setVisibility(View.VISIBLE);
                                    } else {
                                        llMiniSnippet.setVisibility(View.GONE);
                                    }
                                });

                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        LogUtils.e("ERROR IN ORDER VIEW");
                    }
                });
    }


    /**
     * Dispatches strip taps by type: an OrderHistory opens that order, the string "removed"
     * rebuilds the strip, and anything else, the cart card, opens checkout.
     */
    private void manageLastOrderClick(Object object) {
        if (object instanceof OrderHistory) {
            OrderHistory history = (OrderHistory) object;
            Intent intent = new Intent(getActivity(), TransportActivity.class);

            // An order without an order_type is treated as a dine-in order and opened in the order
            // view; typed orders open tracking.
            if (Validators.isNullOrEmpty(history.order_type)) {
                intent.putExtra("is_dinein", true);
                intent.putExtra("destination", "orderView");
            } else {
                intent.putExtra("destination", "trackOrder");
            }
            intent.putExtra("hideToolbar", true);
            intent.putExtra("order_id", String.valueOf(history.id));
            // Delivered orders open with shouldRate so the next screen can ask for a rating.
            if (history.status.equalsIgnoreCase("delivered")) {
                intent.putExtra("shouldRate", true);
            }
            startActivityForResult(intent, Constants.CODE_REFRESH);
        } else if (object instanceof String) {
            if (((String) object).equalsIgnoreCase("removed")) {
                new Thread(this::updateMiniView).start();
            }
        } else {
            // Mirrors openCheckoutScreen but adds show_back and skips the closed-restaurant check.
            if (MyApp.isDineInOpen) {
                startActivityForResult(new Intent(getActivity(), TransportActivity.class)
                                .putExtra("destination", "dinein_checkout")
                                .putExtra("is_dinein", true)
                                .putExtra("name", "Dine in Checkout")
                                .putExtra("table_number", table_number)
                                .putExtra("guests", guest_count)
                                .putExtra("qr_code", qr_code)
                                .putExtra("resId", restaurant.id)
                                .putExtra("show_back", true),
                        Constants.CODE_REFRESH);
            } else {
                new Thread(this::saveCartOnline).start();
                startActivityForResult(new Intent(getActivity(), TransportActivity.class)
                                .putExtra("destination", "cart")
                                .putExtra("name", "Checkout")
                                .putExtra("hideToolbar", true)
                                .putExtra("show_back", true),
                        Constants.CODE_REFRESH);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A return with CODE_REFRESH redraws the menu, since cart quantities may have changed on
        // the other screen. Retry on the no-internet screen fetches everything again.
        if (requestCode == Constants.CODE_REFRESH) {
            menuAdapter.notifyDataSetChanged();
        }
        if (requestCode == Constants.CODE_NO_INTERNET && resultCode == Activity.RESULT_OK) {
            fetchData();
        }
    }

    /**
     * Camera results come in under PERMISSION_CODE_STORAGE. A grant opens the scanner after
     * re-checking. A denial shows a snackbar while Android still allows a rationale; when it no
     * longer does, the permission counts as permanently denied and a dialog offers the app's
     * settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == Constants.PERMISSION_CODE_STORAGE) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    openDineinScan();
                } else {
                    ToastUtils.makeSnackToast(getActivity(), "Permission denied.");
                }
            } else {
                // After a denial, shouldShowRequestPermissionRationale returns false once the user
                // has chosen not to be asked again, so settings is the only remaining way to
                // grant.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.CAMERA)) {
                    ToastUtils.makeSnackToast(getActivity(), "Permission denied.");
                } else {
                    android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity())
                            .setTitle("Camera permission required")
                            .setMessage("To scan we require camera permission, Please allow to continue.")
                            .setPositiveButton("ALLOW", (dialog, i) -> {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            })
                            .setNegativeButton("DENY", (dialog, i) -> {
                                dialog.dismiss();
                            })
                            .create();
                    alertDialog.show();
                }
            }
        }

        // Location results follow the same three outcomes, with a grant starting the location
        // lookup.
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    startLocationService();
                } else {
                    ToastUtils.makeSnackToast(getActivity(), "Permission denied.");
                }
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ToastUtils.makeSnackToast(getActivity(), "Permission denied.");
                } else {
                    android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity())
                            .setTitle("Location permission required")
                            .setMessage("To access your current postcode we require your location permission, Please allow to continue.")
                            .setPositiveButton("ALLOW", (dialog, i) -> {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            })
                            .setNegativeButton("DENY", (dialog, i) -> {
                                dialog.dismiss();
                            })
                            .create();
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Runs when the item detail sheet closes, whatever it returns. Outside dine-in, a worker
     * thread stores this restaurant as the order restaurant when the cart belongs to it and clears
     * that preference otherwise. The menu and checkout refresh are posted at once, without waiting
     * for that thread.
     */
    private DialogDismissListener addItemCartDialogListener = object -> {
        new Thread(() -> {
            int id = myApp.getAppDatabase().cartDao().getRestaurantId();
            if (!MyApp.isDineInOpen) {
                // getRestaurantId reflects the cart after the sheet's changes, so the stored order
                // restaurant follows whoever now owns the cart.
                if (id == restaurant.id) {
                    myApp.getMyPreferences().saveOrderRestaurant(restaurant);
                } else {
                    myApp.getMyPreferences().deleteOrderRestaurant();
                }
            }
        }).start();

        // The refresh is posted to the main thread because the dismiss listener's calling thread
        // is not fixed here.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                menuAdapter.notifyDataSetChanged();
                checkAndUpdateCheckoutLayout();
            });
        }
    };

    /**
     * Called after every cart change, after setUpAdapters and on resume: updates the cart badge
     * through CommonFunctions and rebuilds the bottom strip.
     */
    private void checkAndUpdateCheckoutLayout() {
        CommonFunctions.notifyCartCount(getContext());
        updateMiniView();
    }

    /**
     * Reads the active cart's summary on a worker thread and, on the main thread, shows the
     * checkout bar with "Total: ", the currency symbol and the formatted total when items is above
     * 0, hiding it otherwise.
     */
    private void updateCheckoutLayout() {
        new Thread(() -> {
            CartSummary summary;
            if (MyApp.isDineInOpen) {
                summary = myApp.getAppDatabase().dineinCartItemDao().getCartSummary();
            } else {
                summary = myApp.getAppDatabase().cartDao().getCartSummary();
            }
            if (getActivity()!=null){
                getActivity().runOnUiThread(()->{
                    if (summary != null && summary.items > 0) {
                        llCheckout.setVisibility(View.VISIBLE);
                        tvTotal.setText("Total: "+myApp.getCurrencySymbol() + MyApp.df.format(summary.total));
                    } else {
                        llCheckout.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * Puts this fragment's restaurant back into MyApp.openedRestaurant, which menuAdapter's click
     * handler and updateViews read, and re-derives dine-in mode from the arguments each time it
     * resumes.
     */
    @Override
    public void onResume() {
        if (restaurant != null) {
            MyApp.openedRestaurant = restaurant;
        }
        // getBoolean without a default gives false when "is_dinein" is missing. qr_code is cleared
        // only when there are no arguments at all.
        if (getArguments() != null) {
            MyApp.isDineInOpen = getArguments().getBoolean("is_dinein");
        } else {
            MyApp.isDineInOpen = false;
            qr_code = null;
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (menuAdapter != null) {
                    menuAdapter.notifyDataSetChanged();
                }
            });
        }
        // The keyboard is hidden before super.onResume, and the badge and strip are refreshed
        // afterwards.
        CommonFunctions.hideKeyboard(getActivity(), rootView);
        super.onResume();
        checkAndUpdateCheckoutLayout();
    }
}
