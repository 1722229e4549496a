/*
 * Drives the home screen. It takes a postcode (typed, found by GPS, or picked from a saved
 * address), fetches nearby restaurants, banners and cuisines for it, and lets the user search,
 * sort and filter the results. The full server list lives in restaurants, and every view change
 * rebuilds filteredRestaurants, the list the restaurant adapter is bound to, before notifying the
 * adapter. A bottom strip of snippets shows the current cart and the last unreviewed order; it is
 * rebuilt on each resume from the local cart database and a last-order request. Network and
 * database work runs on plain threads, and most view changes are posted back through
 * runOnUiThread.
 */
package com.alrovik.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.make.dots.dotsindicator.DotsIndicator;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.DineinScanActivity;
import com.alrovik.activity.MainActivity;
import com.alrovik.activity.RestaurantDetailsActivity;
import com.alrovik.activity.TransportActivity;
import com.alrovik.adapters.BannerAdapter;
import com.alrovik.adapters.BannerViewPagerAdapter;
import com.alrovik.adapters.HomeCuisineAdapter;
import com.alrovik.adapters.RestaurantAdapter;
import com.alrovik.adapters.SnippetAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.MyLocation;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.models.Address;
import com.alrovik.models.Banner;
import com.alrovik.models.CartSummary;
import com.alrovik.models.Cuisine;
import com.alrovik.models.HomeSearchParam;
import com.alrovik.models.OrderHistory;
import com.alrovik.models.Postcode;
import com.alrovik.models.Restaurant;
import com.alrovik.models.RestaurantMiniSnippet;
import com.alrovik.models.SearchResult;
import com.alrovik.models.User;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.Constants;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

public class HomeFragment extends BaseFragment {

    /**
     * Request code for the fine-location prompt. When this code comes back granted,
     * onRequestPermissionsResult starts the location lookup.
     */
    public static final int REQUEST_LOCATION = 1;
    private RecyclerView rvCuisine, rvRestaurant, rvBanner;
    private ViewPager vpBanners;
    private DotsIndicator bannerIndicator;
    private ImageView ivFilter;
    private LottieAnimationView dineinAnimationView;
    private EditText etSearch;
    /**
     * Cuisines are filled only on the first successful fetch and then kept, so the isSelected
     * flags on these objects survive refreshes.
     */
    private ArrayList<Cuisine> cuisines = new ArrayList<>();
    private ArrayList<Banner> banners = new ArrayList<>();
    /**
     * Full list from the last home fetch. It stays in server order until a sort reorders it in
     * place, and search, cuisine filters and sorts all read from it.
     */
    private ArrayList<Restaurant> restaurants = new ArrayList<>();
    /**
     * The list the restaurant adapter is bound to. Callers clear and refill it, then notify the
     * adapter, so the adapter always holds this same list instance.
     */
    ArrayList<Restaurant> filteredRestaurants = new ArrayList<>();
    private HomeCuisineAdapter homeCuisineAdapter;
    private RestaurantAdapter restaurantAdapter;
    private BannerViewPagerAdapter bannerViewPagerAdapter;
    private BannerAdapter bannerAdapter;
    /**
     * Last sort picked in the sort dialog. It is passed back into the dialog so the dialog opens
     * on the current choice.
     */
    private int currentSort = Constants.FILTER_NONE;
    private TextView tvChangeLocation;
    private CheckBox rbAll;
    private AppBarLayout filterAppbar;
    private TextView tvMessage, tvLocation;
    private LottieAnimationView loadingAnimation;
    private LinearLayout llLoading;
    /**
     * llDineIn is the dine-in scan button, and its position is adjusted for guests in
     * onViewCreated.
     */
    private LinearLayout llData, llLocation, llFilter, llPostcode, llDineIn;
    private RelativeLayout llMiniSnippet;
    private SnippetAdapter snippetAdapter;
    private RecyclerView rvBottomSnippet;
    /**
     * Read once, when the fragment object is built, from the inherited myApp. Null means no one is
     * signed in, which skips the last-order requests and moves the dine-in button.
     */
    private User loggedInUser = myApp.getMyPreferences().getLoggedInUser();
    private SwipeRefreshLayout swipeRefreshLayout;
    private Address defaultAddress;
    private RelativeLayout rlCuisines, customToolbar;
    /**
     * Set from the arguments. True turns this into a cuisine-only list with the location, search
     * header, cuisines and banners hidden, and the list is narrowed by cuisine_name after each
     * fetch.
     */
    private boolean isFiltered = false;
    private String cuisine_name, cuisine_id;
    /**
     * Mixed list for the bottom strip: a RestaurantMiniSnippet for the cart, then an OrderHistory
     * for the last order. That mix is why it is typed as Object.
     */
    private ArrayList<Object> snippetArrayList = new ArrayList<>();
    private OrderHistory lastOrder;
    private EditText etPostcode;
    private ImageView ivCurrentLocation, ivLocationBack, ivSearchPostcode;
    /**
     * Postcode the home list is fetched for. It stays null until one is loaded from preferences or
     * found, and displayAddress treats null as the signal to force postcode entry.
     */
    private Postcode currentPostcode;
    private FloatingActionButton fabClose;
    private ScrollingPagerIndicator snippetIndicator;
    /**
     * Restaurant id of the current cart, as last read by updateMiniView. A value of 0 means the
     * cart is empty; onRestaurantClick compares against it before letting items from two
     * restaurants mix.
     */
    int res_id = 0;

    /**
     * Arguments are an empty Bundle, so getArguments is non-null in onCreateView, isFiltered reads
     * as false, and both cuisine strings are null.
     */
    public static HomeFragment getInstance() {
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }


    /**
     * The sort dialog hands back its chosen code boxed as an Integer, and the cast fails for any
     * other type. The choice is stored first so the next dialog opens on it.
     */
    private DialogDismissListener sortDialogListener = object -> {
        currentSort = (int) object;
        sortRestaurants(currentSort);
    };

    /**
     * A chosen Address is saved to preferences and its postcode is the one the list uses. A
     * Postcode is kept in memory only here; searchPostcode is what saves postcodes.
     */
    private DialogDismissListener locationDialogDismissListener = new DialogDismissListener() {
        @Override
        public void onDialogDismiss(Object object) {
            // A chosen Address is copied into a Postcode built from its address and zipcode, so
            // displayAddress and fetchHome treat both sources the same way.
            if (object instanceof Address) {
                defaultAddress = (Address) object;
                myApp.getMyPreferences().saveCurrentAddress(defaultAddress);
                currentPostcode = new Postcode();
                currentPostcode.street = defaultAddress.address;
                currentPostcode.post_code = defaultAddress.zipcode;
                displayAddress();
            } else if (object instanceof Postcode) {
                currentPostcode = (Postcode) object;
                displayAddress();
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getBoolean returns false when the key is absent, so a plain getInstance fragment shows
        // the full home screen.
        if (getArguments() != null) {
            isFiltered = getArguments().getBoolean("isFiltered");
            cuisine_name = getArguments().getString("cuisine_name");
            cuisine_id = getArguments().getString("cuisine_id");
        }
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no signed-in user, the dine-in button is pinned to the right edge with no margins.
        // This reads llDineIn, so initViews must already have bound the views by this point.
        if (loggedInUser == null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llDineIn.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.setMargins(0, 0, 0, 0);
            llDineIn.setLayoutParams(params);
        }
        setListeners();
        // The normal path goes through displayAddress, which fetches only once a postcode is
        // known. A filtered list fetches straight away with whatever postcode was loaded from
        // preferences.
        if (!isFiltered) {
            displayAddress();
        } else {
            fetchData();
        }
    }

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        // Both are read from preferences before any view work, so displayAddress can choose
        // between the postcode entry and the list.
        currentPostcode = myApp.getMyPreferences().getCurrentPostcode();
        defaultAddress = myApp.getMyPreferences().getCurrentAddress();
        tvUserName = rootView.findViewById(R.id.tvUserName);
        tvChangeLocation = rootView.findViewById(R.id.tvChangeLocation);
        etSearch = rootView.findViewById(R.id.etSearch);
        tvLocation = rootView.findViewById(R.id.tvLocation);
        ivFilter = rootView.findViewById(R.id.ivFilter);
        llLocation = rootView.findViewById(R.id.llLocation);
        rvBottomSnippet = rootView.findViewById(R.id.rvSnippetItems);
        llMiniSnippet = rootView.findViewById(R.id.llMiniSnippet);
        llData = rootView.findViewById(R.id.llData);
        llLoading = rootView.findViewById(R.id.llLoading);
        llFilter = rootView.findViewById(R.id.llFilter);
        customToolbar = rootView.findViewById(R.id.customToolbar);
        llDineIn = rootView.findViewById(R.id.llDineIn);
        dineinAnimationView = rootView.findViewById(R.id.dinein_animation_view);
        tvMessage = rootView.findViewById(R.id.tvMessage);
        loadingAnimation = rootView.findViewById(R.id.animation_view);
        filterAppbar = rootView.findViewById(R.id.filterAppbar);
        rlCuisines = rootView.findViewById(R.id.rlCuisines);
        rvBanner = rootView.findViewById(R.id.rvBanner);
        rvCuisine = rootView.findViewById(R.id.rvCuisine);
        rvRestaurant = rootView.findViewById(R.id.rvRestaurant);
        rbAll = rootView.findViewById(R.id.rbAll);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        vpBanners = rootView.findViewById(R.id.vpBanners);
        bannerIndicator = rootView.findViewById(R.id.dotsBannerIndicator);
        llPostcode = rootView.findViewById(R.id.llPostcode);
        etPostcode = rootView.findViewById(R.id.etPostcode);
        ivCurrentLocation = rootView.findViewById(R.id.ivCurrentLocation);
        ivLocationBack = rootView.findViewById(R.id.ivBackArrow);
        ivSearchPostcode = rootView.findViewById(R.id.ivSearch);
        snippetIndicator = rootView.findViewById(R.id.recyclerIndicator);
        homeCuisineAdapter = new HomeCuisineAdapter(getActivity(), cuisines, 0, (position, item) -> HomeFragment.this.onCategorySelect(position, item));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rvCuisine.setLayoutManager(layoutManager);
        rvCuisine.setNestedScrollingEnabled(false);
        rvCuisine.setAdapter(homeCuisineAdapter);
        // Banner taps go to onBannerSelect, and the third constructor argument is passed as null.
        bannerViewPagerAdapter = new BannerViewPagerAdapter(getActivity(), banners, null, (position, item) -> HomeFragment.this.onBannerSelect(position, item));
        vpBanners.setClipToPadding(false);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // One third of the screen width becomes right padding, and with clipToPadding off the next
        // banner shows in that strip. On a 1080 px wide display, each page leaves 360 px of the
        // next one visible.
        int divide = width / 3;
        vpBanners.setPadding(0, 0, divide, 0);
        // The indicator's observer is registered before the adapter is set, so it hears every
        // later notifyDataSetChanged from fetchHome.
        bannerViewPagerAdapter.registerDataSetObserver(bannerIndicator.getDataSetObserver());
        vpBanners.setAdapter(bannerViewPagerAdapter);
        bannerIndicator.setViewPager(vpBanners);
        // Bound to filteredRestaurants, not restaurants. Favourite taps come back through
        // onFavouriteClick and row taps through onRestaurantClick.
        restaurantAdapter = new RestaurantAdapter(filteredRestaurants, (position, item) -> HomeFragment.this.onFavouriteClick(position, item), (position, item) -> HomeFragment.this.onRestaurantClick(position, item));
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvRestaurant.setLayoutManager(layoutManager2);
        rvRestaurant.setAdapter(restaurantAdapter);
        // A filtered instance shows only the restaurant list, so every header control is hidden.
        if (isFiltered) {
            llLocation.setVisibility(View.GONE);
            llPostcode.setVisibility(View.GONE);
            filterAppbar.setVisibility(View.GONE);
            rlCuisines.setVisibility(View.GONE);
            vpBanners.setVisibility(View.GONE);
            bannerIndicator.setVisibility(View.GONE);
            customToolbar.setVisibility(View.GONE);
        }
        rvBottomSnippet.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        // PagerSnapHelper makes the horizontal snippet list stop on one whole card per swipe, and
        // the indicator tracks which card is showing.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(rvBottomSnippet);
        // Snippet taps reach manageLastOrderClick, which acts only on OrderHistory items.
        snippetAdapter = new SnippetAdapter(snippetArrayList, (position, item) -> HomeFragment.this.manageLastOrderClick(item));
        rvBottomSnippet.setAdapter(snippetAdapter);
        snippetIndicator.attachToRecyclerView(rvBottomSnippet);
    }

    private void setListeners() {
        // Pull to refresh re-runs the home fetch for the current postcode. fetchHome skips its
        // full-screen loader while the refresh spinner is showing.
        swipeRefreshLayout.setOnRefreshListener(this::fetchData);

        tvChangeLocation.setOnClickListener(view -> {
            LocationSelectionBottomSheetFragment fragment = new LocationSelectionBottomSheetFragment();
            fragment.show(getChildFragmentManager(), "location");
            // A chosen Address or Postcode comes back through locationDialogDismissListener, which
            // updates the bar and refetches.
            fragment.setDialogDismissListener(locationDialogDismissListener);
        });

        ivFilter.setOnClickListener(view -> {
            // The dialog opens on the current sort and reports the new choice to
            // sortDialogListener.
            HomeSortBottomDialogFragment fragment = HomeSortBottomDialogFragment.getInstance(currentSort);
            fragment.show(getChildFragmentManager(), "sort");
            fragment.setDialogDismissListener(sortDialogListener);
        });

        etSearch.setOnKeyListener((view, i, keyEvent) -> {
            // Back on key-up leaves through the activity. Enter matches both key-down and key-up,
            // so the search below can run twice per press, with the same result each time.
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                getActivity().onBackPressed();
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                filteredRestaurants.clear();
                filteredRestaurants.addAll(searchRestaurant());
                restaurantAdapter.notifyDataSetChanged();
                // Setting -1 clears the highlighted cuisine, because the search result is taken
                // from all restaurants rather than from the current cuisine filter.
                homeCuisineAdapter.selectedCuisine = -1;
                homeCuisineAdapter.notifyDataSetChanged();
                if (getActivity() != null) {
                    CommonFunctions.hideKeyboard(getActivity(), etSearch);
                }

            }

            // Returning false lets the field still handle the key itself after this listener.
            return false;
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit. An empty field restores every restaurant through
                // searchRestaurant.
                filteredRestaurants.clear();
                filteredRestaurants.addAll(searchRestaurant());
                restaurantAdapter.notifyDataSetChanged();
                homeCuisineAdapter.selectedCuisine = -1;
                homeCuisineAdapter.notifyDataSetChanged();
            }
        });
        llDineIn.setOnClickListener(view -> {
            // The scanner opens only if the permission is already granted. Otherwise the grant
            // result is handled in onRequestPermissionsResult under code 99.
            if (checkLocationPermission()) {
                startActivity(new Intent(getActivity(), DineinScanActivity.class));
            }
        });

        etPostcode.setOnKeyListener((view, i, keyEvent) -> {
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                getActivity().onBackPressed();
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (!Validators.isNullOrEmpty(etPostcode.getText().toString())) {
                    new Thread(this::searchPostcode).start();
                } else {
                    ToastUtils.makeToast(getActivity(), "Please enter postcode");
                }
            }
            return false;
        });
        ivCurrentLocation.setOnClickListener(view -> {
            // The lookup starts here only when fine location is already granted. Otherwise the
            // permission prompt's result starts it later.
            if (checkLocationServicePermission()) {
                startLocationService();
            }
        });

        // Tapping the location bar swaps it and the filter row for the postcode entry, and
        // ivLocationBack swaps them back.
        llLocation.setOnClickListener(view -> {
            llFilter.setVisibility(View.GONE);
            llLocation.setVisibility(View.GONE);
            llPostcode.setVisibility(View.VISIBLE);
        });
        // Going back also hides the keyboard that the postcode field may have left open.
        ivLocationBack.setOnClickListener(view -> {
            llFilter.setVisibility(View.VISIBLE);
            llLocation.setVisibility(View.VISIBLE);
            llPostcode.setVisibility(View.GONE);
            if (getActivity() != null) {
                CommonFunctions.hideKeyboard(getActivity(), etPostcode);
            }
        });
        rbAll.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Checking All clears every cuisine's isSelected flag and the adapter's selection
            // before showing the whole list.
            if (isChecked) {
                if (homeCuisineAdapter != null) {
                    for (Cuisine cuisine : cuisines) {
                        cuisine.isSelected = false;
                    }
                    homeCuisineAdapter.selectedCuisines.clear();
                    homeCuisineAdapter.notifyDataSetChanged();
                }
                filterByCuisine("All");
            } else {
                // "All" cannot be unchecked while no cuisine is selected
                if (homeCuisineAdapter != null && homeCuisineAdapter.selectedCuisines.size() == 0) {
                    rbAll.setChecked(true);
                }
            }
        });

        // Returning false lets rvCuisine's own onTouchEvent run for any touch that reaches it.
        rvCuisine.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });

        // Uses the same empty check and threaded lookup as pressing Enter in the postcode field.
        ivSearchPostcode.setOnClickListener(view -> {
            if (Validators.isNullOrEmpty(etPostcode.getText().toString())) {
                ToastUtils.makeToast(getActivity(), "Please enter postcode");
            } else {
                new Thread(this::searchPostcode).start();
            }
        });
    }

    /**
     * Over one second, slides the filter and location rows back to their resting place and pushes
     * the postcode row off to the right by its own width.
     */
    private void hideEnterLocation() {
        llFilter.animate().translationX(0).setDuration(1000);
        llLocation.animate().translationX(0).setDuration(1000);
        llPostcode.animate().translationX(llPostcode.getWidth()).setDuration(1000);
    }

    /**
     * The reverse slide: the filter and location rows move left by their own widths, while the
     * postcode row is made visible and slides to position 0.
     */
    private void showEnterLocation() {
        llFilter.animate().translationX(-llFilter.getWidth()).setDuration(1000);
        llLocation.animate().translationX(-llLocation.getWidth()).setDuration(1000);

        llPostcode.setVisibility(View.VISIBLE);
        llPostcode.animate().translationX(0).setDuration(1000);
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it asks for the
     * permission, through an explanation dialog if Android says a rationale is due, and returns
     * false. The grant arrives in onRequestPermissionsResult under REQUEST_LOCATION.
     */
    private boolean checkLocationServicePermission() {
        int result = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Location permission required")
                        .setMessage("To access your current postcode we require your location permission, Please allow to continue.")
                        .setPositiveButton("ALLOW", (dialogInterface, i) -> requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION))
                        .setNegativeButton("DENY", (dialogInterface, i) -> {
                            dialogInterface.dismiss();

                        })
                        .create()
                        .show();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            }
        } else {
            return true;
        }
        return false;
    }

    private void startLocationService() {
        MyLocation myLocation = new MyLocation();
        // The progress dialog stays up until a location arrives, since it is dismissed only inside
        // gotLocation.
        progressDialog.show();
        myLocation.getLocation(getActivity(), new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                // Reverse geocoding runs in this callback before switching to the UI thread. The
                // address may come back null, in which case nothing is filled in.
                android.location.Address address = CommonFunctions.getAddressByLocation(getActivity(), location.getLatitude(), location.getLongitude());
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                        if (address != null) {
                            final String postcode = address.getPostalCode();
                            if (!Validators.isNullOrEmpty(postcode)) {
                                // The postcode is written into the field first because
                                // searchPostcode reads its query from etPostcode.
                                etPostcode.setText(postcode);
                                searchPostcode();
                            }
                        }


                    });
                }
            }
        });


    }

    /**
     * Looks up the postcode typed in etPostcode. Callers may run it on a worker thread, so the
     * progress dialog is shown through runOnUiThread. A response with success true and a
     * result.record becomes the new currentPostcode, is saved to preferences, and triggers
     * displayAddress and a fresh fetch. Success false shows the server's result text as a toast. A
     * response with no success key changes nothing. Every onResponse path then dismisses the
     * dialog.
     */
    private void searchPostcode() {
        if (getActivity() != null)
            getActivity().runOnUiThread(progressDialog::show);
        // The text is read when the request is built, so later edits to the field do not change
        // this query.
        ApiUtils.getPostcode(etPostcode.getText().toString()).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() != null) {
                    CommonFunctions.hideKeyboard(getActivity(), etPostcode);
                }
                try {
                    if (response.has("success")) {
                        if (response.getBoolean("success")) {
                            if (response.has("result")) {
                                JSONObject result = response.getJSONObject("result");
                                if (result.has("record")) {
                                    JSONObject record = result.getJSONObject("record");
                                    Postcode postcode = new Gson().fromJson(record.toString(), Postcode.class);
                                    currentPostcode = postcode;
                                    // The field is emptied here on success and also when the
                                    // server returns a failure message. It is left as typed when
                                    // result or record is missing.
                                    etPostcode.setText("");
                                    myApp.getMyPreferences().saveCurrentPostcode(postcode);
                                    if (getActivity() != null) {
                                        CommonFunctions.hideKeyboard(getActivity(), etPostcode);
                                    }
                                    displayAddress();

                                } else {
                                    // Without a record, the entry row stays visible so the user
                                    // can try another postcode.
                                    llPostcode.setVisibility(View.VISIBLE);
                                    LogUtils.e("RECORD NOT FOUND: ", response.toString());
                                }
                            } else {
                                llPostcode.setVisibility(View.VISIBLE);
                                LogUtils.e("RESULT NOT FOUND: ", response.toString());
                            }

                        } else {
                            // A failed lookup shows the server's result text as a toast when one
                            // is present and keeps the entry row open.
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
                // Runs after every parse outcome, including a caught JSONException, so the dialog
                // closes whatever was parsed while the fragment is attached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(progressDialog::dismiss);
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                if (getActivity() != null) {
                    // Errors hide the dialog rather than dismiss it. The no-internet screen is
                    // shown only when the device is offline.
                    getActivity().runOnUiThread(progressDialog::hide);
                }
                if (!CommonFunctions.isConnected(getActivity())) {
                    myApp.noInternet(getActivity());
                }
            }
        });
    }

    /**
     * Only OrderHistory snippets react here; cart snippets do nothing. The tracking screen returns
     * under CODE_REFRESH, and onActivityResult refetches the home list on RESULT_OK.
     */
    private void manageLastOrderClick(Object object) {
        if (object instanceof OrderHistory) {
            OrderHistory orderHistory = (OrderHistory) object;
            Intent intent = new Intent(getActivity(), TransportActivity.class);
            intent.putExtra("destination", "trackOrder");
            intent.putExtra("hideToolbar", true);
            intent.putExtra("order_id", String.valueOf(orderHistory.id));
            // A delivered order, matched case-insensitively, also asks the tracking screen to
            // offer rating.
            if (orderHistory.status.equalsIgnoreCase("delivered")) {
                intent.putExtra("shouldRate", true);
            }
            startActivityForResult(intent, Constants.CODE_REFRESH);
        }
    }

    /**
     * Builds a review dialog with a transparent window background over the inflated layout. It
     * cannot be cancelled by back or an outside tap, so only Cancel or a valid Confirm closes it.
     */
    private void openRatingDialog(String order_id, String restaurantName) {
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).create();
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.dialog_write_review, null);
        SimpleRatingBar simpleRatingBar = view.findViewById(R.id.rating);
        EditText etReview = view.findViewById(R.id.et_Reviewtext);
        TextView tvCancel = view.findViewById(R.id.tvCancel);
        TextView tvConfirm = view.findViewById(R.id.tvConfirm);
        TextView tvInfo = view.findViewById(R.id.tvInfo);

        tvInfo.setText("How was your meal from " + restaurantName + "? \n" +
                "Leave a review here.");
        tvConfirm.setOnClickListener(view1 -> {
            String review = etReview.getText().toString();
            float rating = simpleRatingBar.getRating();
            // Ratings under 1 are rejected, so a rating of 0 or 0.5 keeps the dialog open with a
            // prompt.
            if (rating < 1) {
                ToastUtils.makeToast(getActivity(), "Please enter rating");
            } else {
                dialog.dismiss();
                sendrating(order_id, rating, review);
            }
        });
        tvCancel.setOnClickListener(view1 -> {
            dialog.dismiss();
        });
        dialog.setView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Posts the review to the account endpoint as page OrderReview. The float is sent as text, so
     * 4 stars goes as 4.0. It needs a signed-in user, since customerId is read directly.
     */
    private void sendrating(String order, float rating, String message) {
        progressDialog.show();
        AndroidNetworking.post(ApiEndPoints.MY_ACCOUNT)
                .addBodyParameter("order_id", order)
                .addBodyParameter("customer_id", String.valueOf(loggedInUser.customerId))
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("page", "OrderReview")
                .addBodyParameter("rating", "" + rating)
                .addBodyParameter("message", message)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(progressDialog::hide);
                        }
                        String message = myApp.checkErrorMessage(response);
                        if (message == null) {
                            // Refreshing the snippets re-requests the last order. A reviewed order
                            // then has reviews and is left out of the strip.
                            updateMiniView();
                            ToastUtils.makeToast(getActivity(), "Review posted successfully");
                        } else {
                            ToastUtils.makeToast(getActivity(), message);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        if (getActivity() != null) {
                            progressDialog.hide();
                        }
                        ToastUtils.makeToast(getActivity(), "Something went wrong");
                        if (!CommonFunctions.isConnected(getActivity())) {
                            myApp.noInternet(getActivity());
                        }
                    }
                });
    }

    /**
     * With no postcode, the postcode entry is shown and focused and its back arrow is disabled, so
     * the user cannot return to a list that has no location. With a postcode, the bar shows street
     * and postcode, so High Street and AB1 2CD read as High Street, AB1 2CD, and the home list is
     * fetched.
     */
    private void displayAddress() {
        if (currentPostcode == null) {
            llFilter.setVisibility(View.GONE);
            llLocation.setVisibility(View.GONE);

            llPostcode.setVisibility(View.VISIBLE);
            etPostcode.requestFocus();
            ivLocationBack.setEnabled(false);
        } else {
            ivLocationBack.setEnabled(true);
            llLocation.setVisibility(View.VISIBLE);
            llPostcode.setVisibility(View.GONE);
            llFilter.setVisibility(View.VISIBLE);
            tvLocation.setText(currentPostcode.street + ", " + currentPostcode.post_code);
            fetchData();
        }
    }

    /**
     * Checks the CAMERA permission that the dine-in scanner needs. It returns true when granted.
     * Otherwise it requests the permission with code 99, through an explanation dialog if a
     * rationale is due, and returns false so the caller waits for onRequestPermissionsResult.
     */
    public boolean checkLocationPermission() {
        int result = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Location permission required")
                        .setMessage("To scan qr code we require your camera permission, Please allow to continue.")
                        .setPositiveButton("ALLOW", (dialogInterface, i) -> requestPermissions(new String[]{Manifest.permission.CAMERA}, 99))
                        .setNegativeButton("DENY", (dialogInterface, i) -> {
                            dialogInterface.dismiss();

                        })
                        .create()
                        .show();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 99);
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Each code rebuilds filteredRestaurants from restaurants. A code matching none of these, such
     * as FILTER_NONE, leaves the shown list as it is and only notifies the adapter. The helpers
     * sort restaurants itself in place, so the new order also carries into later searches and the
     * All filter. Any search text or cuisine filter is replaced by the sorted full list.
     */
    private void sortRestaurants(int sortCode) {
        if (sortCode == Constants.FILTER_POPULAR) {
            filteredRestaurants.clear();
            filteredRestaurants.addAll(getPopularSort(restaurants));
        }
        if (sortCode == Constants.FILTER_DISTANCE_HIGH_LOW) {
            filteredRestaurants.clear();
            filteredRestaurants.addAll(getDistanceSort(restaurants, 1));
        }
        if (sortCode == Constants.FILTER_DISTANCE_LOW_HIGH) {
            filteredRestaurants.clear();
            filteredRestaurants.addAll(getDistanceSort(restaurants, 0));

        }
        if (sortCode == Constants.FILTER_RATING_HIGH_LOW) {
            filteredRestaurants.clear();
            filteredRestaurants.addAll(getRatingSort(restaurants, 1));
        }
        if (sortCode == Constants.FILTER_RATING_LOW_HIGH) {
            filteredRestaurants.clear();
            filteredRestaurants.addAll(getRatingSort(restaurants, 0));

        }
        if (sortCode == Constants.FILTER_MIN_ORDER_HIGH_LOW) {
            filteredRestaurants.clear();
            filteredRestaurants.addAll(getMinOrderSort(restaurants, 1));
        }
        if (sortCode == Constants.FILTER_MIN_ORDER_LOW_HIGH) {
            filteredRestaurants.clear();
            filteredRestaurants.addAll(getMinOrderSort(restaurants, 0));
        }
        restaurantAdapter.notifyDataSetChanged();
    }

    /**
     * An i of 0 gives ascending to_distance, and any other value gives descending. The list passed
     * in is sorted in place and returned as the same object.
     */
    private ArrayList<Restaurant> getDistanceSort(ArrayList<Restaurant> restaurants, int i) {

        if (i == 0) {
            Collections.sort(restaurants, (o1, o2) -> Float.compare(o1.to_distance, o2.to_distance));

        } else {
            Collections.sort(restaurants, (o1, o2) -> Float.compare(o2.to_distance, o1.to_distance));
        }

        return restaurants;
    }

    /**
     * Same ordering rule as getDistanceSort, applied to finalReview: 0 gives ascending, any other
     * value puts the highest rated first.
     */
    private ArrayList<Restaurant> getRatingSort(ArrayList<Restaurant> restaurants, int i) {

        if (i == 0) {
            Collections.sort(restaurants, (o1, o2) -> Float.compare(o1.finalReview, o2.finalReview));

        } else {
            Collections.sort(restaurants, (o1, o2) -> Float.compare(o2.finalReview, o1.finalReview));
        }

        return restaurants;
    }

    /**
     * Orders by minimum_order, with 0 for ascending and anything else for descending. For example,
     * minimums 15, 5 and 10 become 5, 10, 15 when i is 0.
     */
    private ArrayList<Restaurant> getMinOrderSort(ArrayList<Restaurant> restaurants, int i) {
        if (i == 0) {
            Collections.sort(restaurants, (o1, o2) -> Float.compare(o1.minimum_order, o2.minimum_order));

        } else {
            Collections.sort(restaurants, (o1, o2) -> Float.compare(o2.minimum_order, o1.minimum_order));
        }
        return restaurants;
    }

    /**
     * Puts the most-ordered first by no_order_count. Collections.sort is stable, so equal counts
     * keep their previous relative order.
     */
    private ArrayList<Restaurant> getPopularSort(ArrayList<Restaurant> restaurants) {
        Collections.sort(restaurants, (o1, o2) -> Integer.compare(o2.no_order_count, o1.no_order_count));
        return restaurants;
    }

    /**
     * Returns the restaurants list itself when the box is empty. Otherwise it runs a
     * case-insensitive substring test on restaurant_name, so pi finds both Pizza Place and Spice
     * Hub; restaurants with no name never match.
     */
    private ArrayList<Restaurant> searchRestaurant() {

        if (etSearch.getText().toString().isEmpty()) {
            return restaurants;
        }

        ArrayList<Restaurant> searchItem = new ArrayList<>();
        for (Restaurant restaurant : restaurants) {
            if (restaurant.restaurant_name != null && restaurant.restaurant_name.toLowerCase().contains(etSearch.getText().toString().toLowerCase())) {
                searchItem.add(restaurant);
            }
        }
        return searchItem;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 99 is the camera request made by checkLocationPermission.
        if (requestCode == 99) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //if permission granted
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(getActivity(), DineinScanActivity.class));
                } else {
                    //if permission not granted
                    ToastUtils.makeToast(getActivity(), "Permission denied.");

                }
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                // A denial with no rationale due is treated as final, so this dialog's ALLOW opens
                // the app's settings page instead of requesting again.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Camera permission required")
                        .setMessage("To scan we require camera permission, Please allow to continue.")
                        .setPositiveButton("ALLOW", (dialogInterface, i) -> {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        })
                        .setNegativeButton("DENY", (dialogInterface, i) -> {
                            dialogInterface.dismiss();

                        })
                        .create()
                        .show();
            } else {
                ToastUtils.makeToast(getActivity(), "Permission denied.");
            }
        }
        // Fine location has the same three outcomes: start the lookup, send the user to settings,
        // or show a toast.
        if (requestCode == REQUEST_LOCATION) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //if permission granted
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    startLocationService();
                } else {
                    //if permission not granted
                    ToastUtils.makeToast(getActivity(), "Permission denied.");

                }
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Location permission required")
                        .setMessage("To access your current postcode we require your location permission, Please allow to continue.")
                        .setPositiveButton("ALLOW", (dialogInterface, i) -> {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        })
                        .setNegativeButton("DENY", (dialogInterface, i) -> {
                            dialogInterface.dismiss();

                        })
                        .create()
                        .show();
            } else {
                ToastUtils.makeToast(getActivity(), "Permission denied.");
            }
        }
    }

    @Override
    public void onResume() {
        // The strip and the cart badge are rebuilt on every resume, so cart changes made on other
        // screens show up when the user returns.
        updateMiniView();
        dineinAnimationView.playAnimation();
        super.onResume();
    }

    /**
     * Sends the restaurant's current isFavourite as 1 or 0. If the server returns an error
     * message, the flag is flipped back and the row is redrawn with the restaurant as payload.
     */
    private void onFavouriteClick(int adapterPosition, Object object) {
        Restaurant restaurant = (Restaurant) object;
        ApiUtils.getFavouriteAction(String.valueOf(loggedInUser.customerId), String.valueOf(restaurant.id), restaurant.isFavourite ? "1" : "0").getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String message = myApp.checkErrorMessage(response);
                if (message == null) {
                    LogUtils.e(new Gson().toJson(response));
                } else {
                    // revert the optimistic toggle
                    restaurant.isFavourite = !restaurant.isFavourite;
                    restaurantAdapter.notifyItemChanged(adapterPosition, restaurant);
                    ToastUtils.makeToast(getActivity(), "Something went wrong!!");
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                LogUtils.e("ERROR WHILE FAVORITE :: ", anError.getErrorBody());
            }
        });
    }


    /**
     * Rebuilds the bottom strip. The list is cleared at once on the calling thread, then a worker
     * thread reads the cart's restaurant id from the database into res_id. A non-zero id with a
     * saved order restaurant adds a cart snippet and sets the badge to the item count; otherwise
     * the badge is hidden. Signed-in users then get fetchLastOrderDetails, which may add the last
     * order, while guests with no cart have the strip hidden.
     */
    private void updateMiniView() {
        snippetArrayList.clear();
        new Thread(() -> {
            // The database read happens on this worker thread. The result is kept in the field
            // because onRestaurantClick reads it later.
            res_id = myApp.getAppDatabase().cartDao().getRestaurantId();
            if (res_id == 0) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        snippetAdapter.notifyDataSetChanged();
                        MainActivity.tvCartItemsCountBadge.setVisibility(View.GONE);

                    });
                }
                if (loggedInUser != null) {
                    fetchLastOrderDetails();
                } else {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> llMiniSnippet.setVisibility(View.GONE));
                }

            } else {
                Restaurant restaurant = myApp.getMyPreferences().getOrderRestaurant();
            if (restaurant != null) {
                // Cart totals are read here, still on the worker thread, before the snippet is
                // built on the UI thread.
                CartSummary cartSummary = myApp.getAppDatabase().cartDao().getCartSummary();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        RestaurantMiniSnippet restaurantMiniSnippet = new RestaurantMiniSnippet();
                        restaurantMiniSnippet.res_id = res_id;
                        restaurantMiniSnippet.restaurantName = restaurant.restaurant_name;
                        restaurantMiniSnippet.items = String.valueOf(cartSummary.items);
                        restaurantMiniSnippet.total = cartSummary.total;
                        if (!Validators.isNullOrEmpty(restaurant.logo_name)) {
                            restaurantMiniSnippet.imageUrl = restaurant.restaurant_logo;
                        }

                        // The cart snippet is added before fetchLastOrderDetails runs, so it stays
                        // first in the strip.
                        snippetArrayList.add(restaurantMiniSnippet);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                snippetAdapter.notifyDataSetChanged();
                                llMiniSnippet.setVisibility(View.VISIBLE);
                                // The badge shows the cart's item count as text, so a cart of 3
                                // items shows 3.
                                if (!Validators.isNullOrEmpty(restaurantMiniSnippet.items)) {
                                    MainActivity.tvCartItemsCountBadge.setVisibility(View.VISIBLE);
                                    MainActivity.tvCartItemsCountBadge.setText(restaurantMiniSnippet.items);
                                } else {
                                    MainActivity.tvCartItemsCountBadge.setVisibility(View.GONE);

                                }

                            });
                        }

                        // Called from the UI-thread runnable, after the cart snippet is already in
                        // the list.
                        if (loggedInUser != null) {
                            fetchLastOrderDetails();
                        }
                    });
                }
            } else {
                // A cart id with no saved order restaurant is treated like an empty cart.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        snippetAdapter.notifyDataSetChanged();
                        MainActivity.tvCartItemsCountBadge.setVisibility(View.GONE);

                    });
                }

                if (loggedInUser != null) {
                    fetchLastOrderDetails();
                } else {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> llMiniSnippet.setVisibility(View.GONE));
                }
            }
        }
        }).start();

    }

    /**
     * Opens the menu when the cart is empty or already from this restaurant. With res_id 12,
     * tapping restaurant 12 opens it, while restaurant 7 shows the cart warning. res_id holds
     * whatever updateMiniView last read, so it is 0 until that first read completes.
     */
    private void onRestaurantClick(int adapterPosition, Object object) {
        Restaurant restaurant = (Restaurant) object;
        if (res_id == 0 || restaurant.id == res_id) {
            Intent intent = new Intent(getActivity(), RestaurantDetailsActivity.class);
            intent.putExtra("resId", restaurant.id);
            intent.putExtra("res_name", restaurant.restaurant_name);
            startActivityForResult(intent, Constants.CODE_REFRESH);
        } else {

            showOtherRestaurantCartWarning(restaurant);
        }
    }

    /**
     * Styled with MyDialog. YES empties the cart before opening the chosen restaurant, and NO only
     * closes the dialog.
     */
    private void showOtherRestaurantCartWarning(Restaurant restaurant) {
        final androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.MyDialog);
        alertDialogBuilder.setTitle("Note");
        alertDialogBuilder
                .setMessage("You have added some items in cart from other restaurant, Do you want to go back and choose different Restaurant?");
        alertDialogBuilder.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Clearing the saved restaurant and the cart table are storage calls made
                        // on a worker thread. The details screen is started from that same thread
                        // after both finish.
                        new Thread(() -> {
                            myApp.getMyPreferences().deleteOrderRestaurant();
                            myApp.getAppDatabase().cartDao().nukeTable();
                            Intent intent = new Intent(getActivity(), RestaurantDetailsActivity.class);
                            intent.putExtra("resId", restaurant.id);
                            intent.putExtra("res_name", restaurant.restaurant_name);
                            startActivityForResult(intent, Constants.CODE_REFRESH);
                        }).start();

                    }
                });

        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        alertDialogBuilder.show();

    }

    /**
     * A restaurant_id takes precedence over banner_link. A banner naming restaurant 15 opens its
     * menu, one with only a link opens it with ACTION_VIEW, and one with neither does nothing.
     * restaurant_id must be numeric text, since Integer.parseInt throws on anything else.
     */
    private void onBannerSelect(int position, Object object) {
        Banner banner = (Banner) object;
        if (!Validators.isNullOrEmpty(banner.restaurant_id)) {
            Intent intent = new Intent(getActivity(), RestaurantDetailsActivity.class);
            intent.putExtra("resId", Integer.parseInt(banner.restaurant_id));
            startActivityForResult(intent, Constants.CODE_REFRESH);

        } else if (!Validators.isNullOrEmpty(banner.banner_link)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.banner_link));
            startActivity(browserIntent);
        }
    }

    /**
     * The adapter passes the full selection, not the tapped item. An empty selection re-checks All
     * and a non-empty one unchecks it. Changing the checkbox fires its listener first, so with an
     * empty selection the All filter can run twice, with the same result.
     */
    private void onCategorySelect(int position, Object object) {
        ArrayList<Cuisine> selectedCuisines = (ArrayList<Cuisine>) object;
        if (selectedCuisines.size() == 0) {
            rbAll.setChecked(true);
            filterByCuisine("All");
        } else {

            rbAll.setChecked(false);
            filterByCuisine(selectedCuisines);
        }
    }

    /**
     * Each call starts a new thread for fetchHome. Calls are not merged, so a refresh during a
     * fetch sends a second request.
     */
    private void fetchData() {
        new Thread(this::fetchHome).start();
    }

    /**
     * Swaps the data area for the empty-state animation and message and stops the refresh spinner.
     * Parse errors, server error messages and network errors all end here.
     */
    private void showNoRestaurants() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                swipeRefreshLayout.setRefreshing(false);
                llLoading.setVisibility(View.VISIBLE);
                loadingAnimation.setAnimation(R.raw.no_records);
                loadingAnimation.playAnimation();
                tvMessage.setText("There doesn't seem to be any restaurant available in your area.");
                llData.setVisibility(View.GONE);
            });
        }
    }

    private void fetchHome() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // During pull-to-refresh the spinner already shows progress, so the current list
                // stays visible instead of the full-screen loader.
                if (!swipeRefreshLayout.isRefreshing()) {
                    llLoading.setVisibility(View.VISIBLE);
                    llData.setVisibility(View.GONE);
                    loadingAnimation.setAnimation(R.raw.loading_menu);
                    loadingAnimation.playAnimation();
                    tvMessage.setText("Searching for nearby restaurants");
                }
            });
        }
        // Sends currentPostcode.post_code, or null when no postcode has been loaded yet.
        // displayAddress only reaches fetchData when currentPostcode is non-null.
        HomeSearchParam searchParam = new HomeSearchParam(loggedInUser != null ? String.valueOf(loggedInUser.customerId) : null, currentPostcode != null ? currentPostcode.post_code : null, null, null, null, null);
        ApiUtils.getHome(searchParam).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // checkErrorMessage returns null for a usable response, and any message sends the
                // screen to the empty state.
                String error = checkErrorMessage(response);
                if (error == null) {
                    try {
                        JSONObject jsonObject = response.getJSONObject("result");
                        SearchResult searchResult = new Gson().fromJson(jsonObject.toString(), SearchResult.class);
                        if (loggedInUser != null) {
                            // The server's first-user flag is copied onto the cached user, which
                            // is saved back to preferences.
                            loggedInUser.first_user = searchResult.firstUser;
                            myApp.getMyPreferences().saveLoggedInUser(loggedInUser);
                        }
                        MyApp.banne_path = searchResult.banner_path;
                        boolean hasCuisine = false;
                        // Cuisines load only while the list is empty, so refreshes keep the same
                        // objects and their selection flags. hasCuisine records whether the
                        // adapter needs a redraw.
                        if (cuisines.size() == 0) {
                            hasCuisine = true;
                            cuisines.addAll(searchResult.allCuisinesLists);
                        }

                        banners.clear();
                        banners.addAll(searchResult.bannerLists);
                        bannerViewPagerAdapter.notifyDataSetChanged();
                        restaurants.clear();
                        restaurants.addAll(searchResult.restaurantLists);
                        // Favourite flags are set on the new restaurant objects before they are
                        // copied into the shown list.
                        setUpFavouriteVariable(searchResult);
                        // Each fetch resets the shown list to server order, and a chosen sort is
                        // not re-applied here.
                        filteredRestaurants.clear();
                        filteredRestaurants.addAll(restaurants);

                        // A filtered instance narrows the list to its cuisine_name through the
                        // string filter, which also notifies the adapter.
                        if (isFiltered) {
                            filterByCuisine(cuisine_name);
                        } else {
                            restaurantAdapter.notifyDataSetChanged();
                        }

                        if (hasCuisine) {
                            homeCuisineAdapter.notifyDataSetChanged();
                        }

                        // The data area is shown only after the lists and adapters have been
                        // updated.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                swipeRefreshLayout.setRefreshing(false);
                                llLoading.setVisibility(View.GONE);
                                llData.setVisibility(View.VISIBLE);
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.e("JSON EXCEPTION IN FETCH HOME");
                        showNoRestaurants();
                    }
                } else {
                    LogUtils.e("NO DATA IN FETCH HOME");
                    showNoRestaurants();
                }

            }

            @Override
            public void onError(ANError anError) {
                LogUtils.e("AN ERROR IN FETCH HOME");

                anError.printStackTrace();
                showNoRestaurants();
                if (!CommonFunctions.isConnected(getActivity())) {
                    myApp.noInternet(getActivity());
                }
            }
        });
    }

    /**
     * Requests the signed-in customer's last order. Every caller checks loggedInUser first,
     * because customerId is read here without a null check.
     */
    private void fetchLastOrderDetails() {
        AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("page", "LastOrder")
                .addBodyParameter("customer_id", String.valueOf(loggedInUser.customerId))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String m = myApp.checkErrorMessage(response);
                        if (m == null) {
                            try {
                                // The logo URL is built as the restaurant_logo base, the
                                // restaurant id, a slash, restaurant_logo_folder_name, a slash and
                                // logo_name. So base/, 42, logos and a.png give
                                // base/42/logos/a.png.
                                String imageBaseUrl = response.getJSONObject("result").getString("restaurant_logo");
                                lastOrder = new Gson().fromJson(response.getJSONObject("result").getJSONObject("Lastorders").toString(), OrderHistory.class);
                                String restaurantLogo = null;
                                if (lastOrder.restaurant != null) {
                                    restaurantLogo = imageBaseUrl + lastOrder.restaurant.id + "/" + response.getJSONObject("result").getString("restaurant_logo_folder_name") + "/" + lastOrder.restaurant.logo_name;
                                    // only unreviewed, non-failed orders are offered for rating
                                    if (!lastOrder.status.equalsIgnoreCase("failed") && lastOrder.reviews.size() == 0) {
                                        lastOrder.logoUrl = restaurantLogo;
                                        snippetArrayList.add(lastOrder);
                                    }
                                    // The strip's visibility follows the list as it is now,
                                    // including any cart snippet added earlier. A last order with
                                    // no restaurant leaves the strip unchanged.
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
                            } catch (JSONException e) {
                                e.printStackTrace();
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
     * FavouriteList is a comma-separated string of ids, and the regex also removes spaces around
     * commas, so 3, 7,12 becomes 3, 7 and 12. An empty or null list leaves MyApp.favouriteList and
     * the restaurants' flags as they arrived.
     */
    private void setUpFavouriteVariable(SearchResult searchResult) {
        if (!Validators.isNullOrEmpty(searchResult.FavouriteList)) {
            String[] outputString = searchResult.FavouriteList.split("\\s*,\\s*");
            MyApp.favouriteList.clear();
            Collections.addAll(MyApp.favouriteList, outputString);

            for (Restaurant restaurant : restaurants) {
                // Ids are compared as strings, so restaurant id 7 matches only the exact entry 7,
                // not 17.
                int idx = MyApp.favouriteList.indexOf(String.valueOf(restaurant.id));
                restaurant.isFavourite = idx != -1;
            }
        }
    }

    /**
     * All restores the full list. Any other name is a plain, case-sensitive substring test on
     * cuisineLists, so Thai matches a restaurant listing Thai, Indian. Restaurants with no
     * cuisineLists are skipped.
     */
    private void filterByCuisine(String cuisine) {
        filteredRestaurants.clear();
        if (cuisine.equals("All")) {
            filteredRestaurants.addAll(restaurants);
        } else {
            for (Restaurant restaurant : restaurants) {
                if (restaurant.cuisineLists != null && restaurant.cuisineLists.contains(cuisine)) {
                    filteredRestaurants.add(restaurant);
                }
            }
        }
        restaurantAdapter.notifyDataSetChanged();
    }

    /**
     * Splits each restaurant's cuisineLists on comma-space and keeps the restaurant when any part
     * equals any selected cuisine name, ignoring case. For example, Pizza, Italian matches a
     * selection of italian. Restaurants with empty cuisineLists never match, and an empty
     * selection shows all restaurants.
     */
    private void filterByCuisine(ArrayList<Cuisine> selectedCuisines) {
        filteredRestaurants.clear();
        if (selectedCuisines.size() == 0) {
            filteredRestaurants.addAll(restaurants);
        } else {
            for (Restaurant restaurant : restaurants) {
                if (!Validators.isNullOrEmpty(restaurant.cuisineLists)) {
                    ArrayList<String> list = new ArrayList<>(Arrays.asList(restaurant.cuisineLists.split(", ")));
                    boolean contains = false;
                    for (String cuisine : list) {
                        for (Cuisine cuisine1 : selectedCuisines) {
                            if (cuisine.equalsIgnoreCase(cuisine1.name)) {
                                contains = true;
                            }
                        }
                    }
                    if (contains)
                        filteredRestaurants.add(restaurant);
                }
            }
        }
        restaurantAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Screens started with CODE_REFRESH trigger a refetch only when they finish with
        // RESULT_OK.
        if (requestCode == Constants.CODE_REFRESH && resultCode == Activity.RESULT_OK) {
            fetchData();
        }
    }

}
