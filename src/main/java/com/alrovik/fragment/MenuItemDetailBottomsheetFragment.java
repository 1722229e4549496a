/*
 * Shows one menu item in an expanded bottom sheet, where the user picks a variant, add-ons and a
 * quantity, then saves the result as a row in the local dine-in or delivery cart table. The item
 * arrives as JSON in the arguments and selects the detail endpoint. A POST then loads full
 * details, and updateViews followed by manageAdapter fill the variant list and the add-on feed.
 * Each variant, add-on or quantity change writes into one lazily created pending cart item and
 * recomputes its Total. addToBasket checks add-on bounds, saves on a worker thread, rereads the
 * cart summary, notifies the listener and dismisses.
 */
package com.alrovik.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.adapters.AddonsAdapter;
import com.alrovik.adapters.MenuVariantAdapter;
import com.alrovik.common.CommonFunctions;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.models.CartItem;
import com.alrovik.models.CartSummary;
import com.alrovik.models.DineinCartItem;
import com.alrovik.models.Header;
import com.alrovik.models.MainAddOn;
import com.alrovik.models.MenuItem;
import com.alrovik.models.MenuItemDetail;
import com.alrovik.models.SubAddOn;
import com.alrovik.models.Variant;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MenuItemDetailBottomsheetFragment extends BottomSheetDialogFragment {

    private TextView tvCartTotal;
    private TextView tvAddOnTotal;

    private TextView tvAddToBasket;
    private TextView tvMenuItemDescription, tvMenuItemName;

    private ImageView ivBasket, ivPlus, ivMinus;

    private ImageView ivItem;
    private CardView cvMenuImage;

    private TextView tvQuantity;

    /**
     * Backing list of variantAdapter. It is refilled in place with clear and addAll, so the
     * adapter keeps seeing the same list object.
     */
    private ArrayList<Variant> variants = new ArrayList<>();

    /**
     * Backing list of addonAdapter, holding MainAddOn rows first, in the selected variant's order.
     * Header and SubAddOn rows are appended after them when a main add-on is checked.
     */
    private ArrayList<Object> addonsFeed = new ArrayList<>();



    /**
     * Copied from the passed item before the detail response replaces menuItem. It decides whether
     * the image card is shown.
     */
    private boolean showImages;

    /**
     * Called with null after a save or a removal, just before the sheet dismisses itself.
     */
    private DialogDismissListener dialogDismissListener;

    /**
     * Pending delivery cart row. It stays null until a variant or add-on change, a quantity tap or
     * the basket press makes createFirstItem build it with quantity 1.
     */
    private CartItem cartItem;


    /**
     * Dine-in counterpart of cartItem, built by createDineInFirstItem and used only when isDineIn
     * is set.
     */
    private DineinCartItem dineinCartItem;

    /**
     * Totals of rows already in the chosen cart table, read on a worker thread. The labels add its
     * total to the pending item's Total.
     */
    private CartSummary cartSummary;

    MyApp myApp = MyApp.getInstance();
    private AlertDialog progressDialog;
    private RecyclerView rvMenuItems, rvAddons;

    private MenuVariantAdapter variantAdapter;
    private AddonsAdapter addonAdapter;
    private LinearLayout llAddToBasket;

    /**
     * Set to the first variant once details load, and replaced when the user taps another variant.
     * All price and id fields of the pending item come from it.
     */
    private Variant selectedVariant;
    /**
     * Main add-ons of selectedVariant. A tapped sub add-on finds its parent here through indexOf
     * with a probe carrying only mainaddons_id.
     */
    private ArrayList<MainAddOn> mainAddOns = new ArrayList<>();
    /**
     * Sum of the prices of the checked sub add-ons. It is reset to 0 on a variant change, and when
     * a main add-on is unchecked it is reduced by that add-on's selectedSubAddonsPrice.
     */
    private float addOnTotal;
    /**
     * Set after a successful save. decrementCounter uses it to choose between deleting the row and
     * only hiding the minus button.
     */
    private boolean alreadyInDb;
    private boolean isUpdate;
    MenuItem menuItem;
    MenuItemDetail productDetails;
    /**
     * Gson list type used by setAddOnSimpleName to decode the add-on JSON stored on the cart item.
     */
    private Type addonsType = new TypeToken<List<MainAddOn>>() {
    }.getType();


    private boolean isDineIn;
    /**
     * Detail endpoint, chosen in onCreateView from the is_dinein flag.
     */
    private String apiUrl;

    private Type varaintsType = new TypeToken<List<Variant>>() {
    }.getType();


    /**
     * The item travels as a JSON string under "menuItem". With no is_dinein key the sheet works in
     * delivery mode.
     */
    public static MenuItemDetailBottomsheetFragment getInstance(MenuItem item) {
        MenuItemDetailBottomsheetFragment fragment = new MenuItemDetailBottomsheetFragment();
        Bundle bundle = new Bundle();
        bundle.putString("menuItem", new Gson().toJson(item));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Same as the one-argument factory, but also stores the mode flag that picks the endpoint and
     * the cart table.
     */
    public static MenuItemDetailBottomsheetFragment getInstance(MenuItem item, boolean isDineIn) {
        MenuItemDetailBottomsheetFragment fragment = new MenuItemDetailBottomsheetFragment();
        Bundle bundle = new Bundle();
        bundle.putString("menuItem", new Gson().toJson(item));
        bundle.putBoolean("is_dinein", isDineIn);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setDialogDismissListener(DialogDismissListener dialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener;
    }

    @Override
    public int getTheme() {
        // The custom sheet theme applies only above Lollipop; older versions use the default
        // theme.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            return R.style.BottomSheetDialogTheme;
        }

        return super.getTheme();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // On show, the sheet is forced fully expanded and skips the collapsed state, so it opens
        // at content height rather than at its peek height.
        dialog.setOnShowListener(dialog1 -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog1;

            FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true);
                BottomSheetBehavior.from(bottomSheet).setFitToContents(true);
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(1000);
            }

        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // At this point only menuItem.id and showImage are needed. The rest is replaced by the
            // detail response.
            menuItem = new Gson().fromJson(getArguments().getString("menuItem"), MenuItem.class);

            isDineIn = getArguments().getBoolean("is_dinein", false);
            if (isDineIn) {
                apiUrl = ApiEndPoints.DINEIN_PRODUCT_DETAILS;
            } else {
                apiUrl = ApiEndPoints.PRODUCT_DETAILS;
            }
        }
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_menuitem_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run before fetchItemDetails, because the request's UI callbacks and
        // updateViews use the views and adapters it binds.
        if (menuItem != null) {
            showImages = menuItem.showImage;
        }
        fetchCartSummary();
        initViews(view);
        fetchItemDetails();
        setListeners();
    }

    private void fetchCartSummary() {
        // The database read runs on its own thread. The cart summary may still be null when the
        // first labels are drawn.
        new Thread(this::readCartSummary).start();
    }

    /** Reads the dine-in or delivery cart's summary on the calling worker thread. */
    private void readCartSummary() {
        if (isDineIn) {
            cartSummary = myApp.getAppDatabase().dineinCartItemDao().getCartSummary();
        } else {
            cartSummary = myApp.getAppDatabase().cartDao().getCartSummary();
        }
    }

    private void fetchItemDetails() {

        // The loading panel stays visible and the data panel hidden until the request finishes.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                llLoading.setVisibility(View.VISIBLE);
                llData.setVisibility(View.GONE);
            });
        }

        // POST with productId as a form field. The "product_detail" tag lets onDismiss cancel it.
        AndroidNetworking.post(apiUrl).addBodyParameter("productId", String.valueOf(menuItem.id)).setTag("product_detail")
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() != null) {
                    // After a 10 ms delay the loading panel fades out, then the two panels swap
                    // visibility. The listener is cleared so later animate calls on this view do
                    // not repeat the swap.
                    getActivity().runOnUiThread(() -> llLoading.postDelayed(() -> llLoading.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            llLoading.animate().setListener(null);
                            llLoading.setVisibility(View.GONE);
                            llData.setVisibility(View.VISIBLE);
                        }
                    }), 10));
                }
                // A null result from checkErrorMessage means no error. Details are then read from
                // result.productDetails.
                if (myApp.checkErrorMessage(response) == null) {
                    try {
                        productDetails = new Gson().fromJson(response.getJSONObject("result").getJSONObject("productDetails").toString(), MenuItemDetail.class);
                        // The variant list is copied into both menu_details and
                        // dinein_menu_details, so updateViews finds it whichever mode is active.
                        menuItem = productDetails.Details;
                        menuItem.menu_details = productDetails.variants;
                        menuItem.dinein_menu_details = productDetails.variants;
                        // updateViews runs first because it sets selectedVariant, which
                        // manageAdapter reads.
                        updateViews();
                        manageAdapter();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(ANError anError) {
                // Both panels are hidden, and the no-internet notice appears only when the device
                // reports no connection.
                anError.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        llLoading.setVisibility(View.GONE);
                        llData.setVisibility(View.GONE);
                    });

                }
                if (!CommonFunctions.isConnected(getActivity())) {
                    myApp.noInternet(getActivity());
                }
            }
        });
    }


    private void initViews(View view) {
        progressDialog = CommonFunctions.customProgressDialog(getActivity(), "Loading...");
        ivBasket = view.findViewById(R.id.ivBasket);
        ivPlus = view.findViewById(R.id.ivPlus);
        ivMinus = view.findViewById(R.id.ivMinus);
        tvCartTotal = view.findViewById(R.id.tvCartTotal);
        tvAddToBasket = view.findViewById(R.id.tvAddToBasket);
        tvMenuItemName = view.findViewById(R.id.tvMenuTitle);
        tvMenuItemDescription = view.findViewById(R.id.tvMenuItemDescription);
        tvAddOnTotal = view.findViewById(R.id.tvAddOnTotal);
        tvQuantity = view.findViewById(R.id.tvQuantity);
        rvMenuItems = view.findViewById(R.id.rvMenuVariants);
        ivItem = view.findViewById(R.id.ivItem);
        llAddToBasket = view.findViewById(R.id.llAddToBasket);
        cvMenuImage = view.findViewById(R.id.cvMenuImage);
        rvAddons = view.findViewById(R.id.rvAddons);
        llData = view.findViewById(R.id.llData);
        llLoading = view.findViewById(R.id.llLoading);
        rvMenuItems.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        rvAddons.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // The tapped variant is resolved to the matching instance in variants. Then every add-on
        // and sub add-on selection on it is cleared, addOnTotal is reset, and the feed is rebuilt.
        // Finally the new variant's price and ids are written into the pending item and totals are
        // recomputed.
        variantAdapter = new MenuVariantAdapter(getActivity(), variants, (position, o) -> {
            selectedVariant = (Variant) o;
            int indexOf = variants.indexOf(selectedVariant);
            if (indexOf != -1) {
                selectedVariant = variants.get(indexOf);
            }
            if (selectedVariant.mainAddons != null) {
                for (MainAddOn mainAddOn : selectedVariant.mainAddons) {
                    mainAddOn.selected = false;
                    mainAddOn.selectedSubAddons = 0;
                    mainAddOn.selectedSubAddonsPrice = 0;

                    for (SubAddOn subaddon : mainAddOn.subaddons
                    ) {
                        subaddon.selected = false;
                    }
                }
            }
            addOnTotal = 0;

            manageAdapter();
            // A static field on the adapter, so the highlighted row is tracked by variant id
            // rather than by position.
            MenuVariantAdapter.selectedVariant = selectedVariant.id;
            if (isDineIn) {
                createDineInFirstItem();
                updateDineInCartItem();
            } else {
                createFirstItem();
                updateCartItem();
            }
        });
        rvMenuItems.setAdapter(variantAdapter);
        addonAdapter = new AddonsAdapter(getActivity(), addonsFeed, (position, o) -> onAddonSelect(position, o));
        rvAddons.setAdapter(addonAdapter);
        rvMenuItems.setNestedScrollingEnabled(false);
        rvAddons.setNestedScrollingEnabled(false);
        // The button stays disabled until manageAdapter or validateButton finds every main
        // add-on's selection count within its bounds.
        llAddToBasket.setEnabled(false);

    }

    LinearLayout llData;
    LinearLayout llLoading;

    final void updateViews() {
        if (menuItem != null) {

            if (showImages) {
                cvMenuImage.setVisibility(View.VISIBLE);
            } else {
                cvMenuImage.setVisibility(View.GONE);
            }

            tvMenuItemName.setText(menuItem.menu_name);
            tvMenuItemDescription.setText(menuItem.menu_description);

            // The image URL is menu_image_path, "/", the item id, "/" and the file name. The
            // placeholder is shown while loading and on error.
            if (menuItem.menu_image != null) {
                Glide.with(getActivity())
                        .load(CommonFunctions.StringAppender(MyApp.menu_image_path,
                                "/", String.valueOf(menuItem.id), "/",
                                menuItem.menu_image))
                        .placeholder(R.drawable.menu_item_placeholder)
                        .error(R.drawable.menu_item_placeholder)
                        .into(ivItem);


            } else {
                cvMenuImage.setVisibility(View.GONE);
            }

            variants.clear();
            if (isDineIn) {
                variants.addAll(menuItem.dinein_menu_details);
            } else {
                variants.addAll(menuItem.menu_details);
            }

            // The first variant is preselected, so prices show before the user taps anything.
            if (variants.size() > 0) {
                selectedVariant = variants.get(0);
                MenuVariantAdapter.selectedVariant = selectedVariant.id;
            }

            variantAdapter.notifyDataSetChanged();

            // The pending item starts at quantity 1, so the label reads 1 and minus is hidden.
            tvQuantity.setText("1");
            tvAddOnTotal.setText(myApp.getCurrencySymbol() + MyApp.df.format(selectedVariant.orginal_price));

            ivMinus.setVisibility(View.INVISIBLE);

            // Example: variant price 8.50 with a cart summary total of 20 shows "Total: " plus the
            // symbol and 28.50 as formatted by MyApp.df. With no summary, only 8.50 is shown.
            if (cartSummary == null) {
                tvCartTotal.setText("Total: " + myApp.getCurrencySymbol() + MyApp.df.format(selectedVariant.orginal_price));
            } else {
                tvCartTotal.setText("Total: " + myApp.getCurrencySymbol() + MyApp.df.format(selectedVariant.orginal_price + cartSummary.total));

            }
        }
    }

    /**
     * Rebuilds variants from productDetails and refills the feed with only the selected variant's
     * main add-on rows. It enables the button when every main add-on satisfies mini_count ≤
     * selected ≤ count. Example: mini 1, max 2, selected 0 fails, so the button is disabled. A
     * variant with no add-ons enables it.
     */
    final void manageAdapter() {

        if (productDetails != null) {

            variants.clear();
            if (productDetails.variants != null) {
                variants.addAll(productDetails.variants);
            }
            variantAdapter.notifyDataSetChanged();

            mainAddOns.clear();
            if (selectedVariant.mainAddons != null) {
                mainAddOns.addAll(selectedVariant.mainAddons);
            }

            addonsFeed.clear();
            if (mainAddOns.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            boolean selectedAddonsBound = true;
            for (MainAddOn mainAddOn : selectedVariant.mainAddons
            ) {
                int indexOfMainaddon = selectedVariant.mainAddons.indexOf(mainAddOn);
                stringBuilder.append(mainAddOn.mainaddons_name);
                if (indexOfMainaddon != selectedVariant.mainAddons.size() - 1) {
                    stringBuilder.append(", ");
                }

                if (mainAddOn.mainaddons_mini_count > mainAddOn.selectedSubAddons || mainAddOn.selectedSubAddons > mainAddOn.mainaddons_count) {
                    selectedAddonsBound = false;
                }
            }
                llAddToBasket.setEnabled(selectedAddonsBound);
            } else {
                llAddToBasket.setEnabled(true);
            }
            // The feed restarts with main rows only, so any headers and sub rows from an earlier
            // variant are dropped.
            addonsFeed.addAll(mainAddOns);


            addonAdapter.notifyDataSetChanged();
        }
    }

    /**
     * For each checked main add-on in the feed, this appends a Header and all its sub add-ons to
     * the end of the feed. The loop re-reads the size, but appended rows are not MainAddOn and are
     * never expanded again.
     */
    private void expandIfSelected() {
        for (int i = 0; i < addonsFeed.size(); i++) {
            Object o = addonsFeed.get(i);
            if (o instanceof MainAddOn) {
                MainAddOn mainAddOn = (MainAddOn) o;

                if (mainAddOn.selected) {

                    Header header = new Header();
                    header.addonId = mainAddOn.mainaddons_id;

                    if (mainAddOn.mainaddons_mini_count > 0) {
                        // The title wording depends on the bounds: a positive minimum gives "at
                        // least", a zero minimum with a positive maximum gives "up to", and
                        // otherwise only the name is shown.
                        header.title = mainAddOn.mainaddons_name + " Choose at least " + mainAddOn.mainaddons_mini_count + " add on(s)";

                    } else if (mainAddOn.mainaddons_mini_count == 0 && mainAddOn.mainaddons_count > 0) {

                        header.title = mainAddOn.mainaddons_name + " Choose up to " + mainAddOn.mainaddons_count + " add on(s)";
                    } else {
                        header.title = mainAddOn.mainaddons_name;
                    }

                    addonsFeed.add(header);
                    addonsFeed.addAll(mainAddOn.subaddons);
                    addonAdapter.notifyDataSetChanged();

                }
            }
        }


    }

    /**
     * With no pending delivery item, this picks the first variant and marks the entry as new.
     * Otherwise it marks the entry as already saved and picks the product variant whose id equals
     * cartItem.id.
     */
    private void findSelectedAddOnPrice() {
        if (cartItem == null && variants.size() > 0) {
            selectedVariant = variants.get(0);
            isUpdate = false;
            alreadyInDb = false;
        } else {
            isUpdate = true;
            alreadyInDb = true;
            for (Variant variant : productDetails.variants
            ) {
                if (cartItem != null) {
                    if (variant.id == cartItem.id) {
                        selectedVariant = variant;
                    }
                }
            }
        }
        MenuVariantAdapter.selectedVariant = selectedVariant.id;
    }

    /**
     * A checked main add-on appends a titled Header and its sub add-ons after the feed. An
     * unchecked one removes those rows, clears its sub selections and takes its accumulated price
     * out of addOnTotal. Either way the pending item is then updated.
     */
    private void onAddonSelect(int position, Object o) {
        if (o instanceof MainAddOn) {
            MainAddOn mainAddOn = (MainAddOn) o;
            if (mainAddOn.selected) {
                Header header = new Header();
                header.addonId = mainAddOn.mainaddons_id;

                if (mainAddOn.mainaddons_mini_count > 0) {
                    header.title = mainAddOn.mainaddons_name + " Choose at least " + mainAddOn.mainaddons_mini_count + " add on(s)";

                } else if (mainAddOn.mainaddons_mini_count == 0 && mainAddOn.mainaddons_count > 0) {

                    header.title = mainAddOn.mainaddons_name + " Choose up to " + mainAddOn.mainaddons_count + " add on(s)";
                } else {
                    header.title = mainAddOn.mainaddons_name;
                }

                addonsFeed.add(header);
                addonsFeed.addAll(mainAddOn.subaddons);
                addonAdapter.notifyDataSetChanged();
                validateButton();
            } else {
                Header removeHeader = new Header();
                removeHeader.addonId = mainAddOn.mainaddons_id;
                // The probe Header carries only addonId, so the match depends on Header's equality
                // comparing that id.
                int indexOf = addonsFeed.indexOf(removeHeader);
                if (indexOf != -1) {
                    addonsFeed.remove(indexOf);
                }

                for (SubAddOn subAddOn : mainAddOn.subaddons
                ) {
                    subAddOn.selected = false;
                    int indexOf1 = addonsFeed.indexOf(subAddOn);
                    if (indexOf1 != -1) {
                        addonsFeed.remove(indexOf1);
                    }
                    LogUtils.e(subAddOn.subaddons_name, " is removed");
                }

                addOnTotal -= mainAddOn.selectedSubAddonsPrice;
                mainAddOn.selectedSubAddons = 0;
                mainAddOn.selectedSubAddonsPrice = 0;

                // Headers and sub rows are always appended after the main rows, so removing them
                // leaves the tapped main row at the same position.
                addonsFeed.set(position, mainAddOn);

                addonAdapter.notifyDataSetChanged();

                validateButton();
            }
        } else if (o instanceof SubAddOn) {
            // The adapter has already flipped subAddOn.selected when this runs, so a refused
            // choice is undone by flipping it back.
            SubAddOn subAddOn = (SubAddOn) o;
            int indexOf = -1;
            MainAddOn mAddon = null;
            MainAddOn mainAddOn = new MainAddOn();
            mainAddOn.mainaddons_id = subAddOn.mainaddons_id;

            indexOf = mainAddOns.indexOf(mainAddOn);
            if (indexOf != -1) {
                mAddon = mainAddOns.get(indexOf);
            }


            if (mAddon != null) {

                int i = mAddon.selectedSubAddons;

                if (subAddOn.selected) {
                    // The cap is mainaddons_count. Example: with a count of 2 and two already
                    // checked, a third tap shows a toast and is reverted.
                    if (i < mAddon.mainaddons_count) {

                        mAddon.selectedSubAddons++;
                        addOnTotal += subAddOn.subaddons_price;
                        mAddon.selectedSubAddonsPrice += subAddOn.subaddons_price;
                        // indexOf is the parent's position in mainAddOns, which equals its feed
                        // position because the feed begins with mainAddOns in the same order.
                        addonsFeed.set(indexOf, mAddon);
                    } else {

                        ToastUtils.makeToast(getContext(), "You can select only " + mAddon.mainaddons_count + " " + mAddon.mainaddons_name);

                        subAddOn.selected = !subAddOn.selected;
                        addonsFeed.set(position, subAddOn);
                    }
                } else {
                    mAddon.selectedSubAddons--;
                    addOnTotal -= subAddOn.subaddons_price;
                    mAddon.selectedSubAddonsPrice -= subAddOn.subaddons_price;
                    addonsFeed.set(indexOf, mAddon);
                }


                validateButton();
            } else {
                // If no parent is found in the current variant, the tap is undone and a toast is
                // shown.
                subAddOn.selected = !subAddOn.selected;
                addonsFeed.set(position, subAddOn);
                ToastUtils.makeToast(getContext(), "Invalid addon");
            }
            addonAdapter.notifyDataSetChanged();

            LogUtils.e("Sub Addon Total: ", String.valueOf(addOnTotal));
        }
        // Every add-on change is pushed into the pending item, so both total labels follow the
        // selection immediately.
        if (isDineIn) {
            createDineInFirstItem();
            updateDineInCartItem();
        } else {
            createFirstItem();
            updateCartItem();
        }
    }

    /**
     * Applies the same bound rule as manageAdapter. A single main add-on out of range disables the
     * button.
     */
    private void validateButton() {
        boolean selectedAddonsBound = true;
        for (MainAddOn mainAddOn : selectedVariant.mainAddons
        ) {
            if (mainAddOn.mainaddons_mini_count > mainAddOn.selectedSubAddons || mainAddOn.selectedSubAddons > mainAddOn.mainaddons_count) {
                selectedAddonsBound = false;
            }
        }

        llAddToBasket.setEnabled(selectedAddonsBound);
    }

    /**
     * The item is created only once, so its quantity survives later variant and add-on changes.
     */
    private void createFirstItem() {

        if (cartItem == null) {

            cartItem = new CartItem();

            cartItem.quantity = 1;

        }
    }

    private void createDineInFirstItem() {

        if (dineinCartItem == null) {

            dineinCartItem = new DineinCartItem();

            dineinCartItem.quantity = 1;

        }
    }

    private void setListeners() {

        // Counter changes run on new threads. The counter methods are synchronized on the
        // fragment, so taps are applied one at a time.
        ivMinus.setOnClickListener(v -> new Thread(() -> decrementCounter()).start());

        ivPlus.setOnClickListener(v -> new Thread(() -> incrementCounter()).start());

        // The pending item is built and synced first, so pressing the button with no earlier
        // interaction still saves quantity 1 with the current variant.
        llAddToBasket.setOnClickListener(v -> {
            if (isDineIn) {
                createDineInFirstItem();
                updateDineInCartItem();
            } else {
                createFirstItem();
                updateCartItem();
            }

            addToBasket();
        });

    }

    /**
     * The first main add-on in feed order that breaks a bound produces the message. Then the
     * variant and quantity are checked. Only if every check passes is the item saved on a worker
     * thread.
     */
    private void addToBasket() {


        String addonError = "";

        for (Object o : addonsFeed) {
            if (o instanceof MainAddOn) {
                MainAddOn mAddon = (MainAddOn) o;
                // Example: with mini_count 1 and nothing checked, the message reads "Please select
                // at least 1 " followed by the add-on name.
                if (mAddon.mainaddons_mini_count > mAddon.selectedSubAddons) {
                    addonError = "Please select at least " + mAddon.mainaddons_mini_count + " " + mAddon.mainaddons_name;
                    break;
                } else if (mAddon.mainaddons_count < mAddon.selectedSubAddons) {
                    addonError = "You can only select up to " + mAddon.mainaddons_count + " " + mAddon.mainaddons_name;
                    break;
                }
            }
        }

        if (!addonError.isEmpty()) {
            ToastUtils.makeToast(getActivity(), addonError);
        } else {
            if (selectedVariant == null) {
                ToastUtils.makeToast(getActivity(), "Please select size first");
            } else if (isDineIn && dineinCartItem.quantity == 0) {
                ToastUtils.makeToast(getActivity(), "Please enter quantity");
            } else if (!isDineIn && cartItem.quantity == 0) {
                ToastUtils.makeToast(getActivity(), "Please enter quantity");
            } else {

                new Thread(() -> {
                    // The item is saved before the summary is reread, so the new total already
                    // includes it.
                    insertUpdateDataBase();
                    readCartSummary();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            alreadyInDb = true;
                            tvCartTotal.setText("Total: " + myApp.getCurrencySymbol() + MyApp.df.format(cartSummary.total));
                        });
                    }
                    if (dialogDismissListener != null) {
                        dialogDismissListener.onDialogDismiss(null);
                    }
                    MenuItemDetailBottomsheetFragment.this.dismiss();
                }).start();
            }

        }
    }

    /**
     * Runs on a worker thread. The quantity changes and totals are recomputed here, and the label
     * is set on the UI thread. Minus appears once the quantity reaches 2.
     */
    private synchronized void incrementCounter() {
        if (isDineIn) {
            createDineInFirstItem();
            dineinCartItem.quantity++;

            updateDineInCartItem();

        } else {

            createFirstItem();

            cartItem.quantity++;

            updateCartItem();
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (isDineIn) {
                    tvQuantity.setText(String.valueOf(dineinCartItem.quantity));

                    if (dineinCartItem.quantity >= 2) {
                        ivMinus.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvQuantity.setText(String.valueOf(cartItem.quantity));

                    if (cartItem.quantity >= 2) {
                        ivMinus.setVisibility(View.VISIBLE);
                    }
                }

            });
        }
    }

    /**
     * At quantity 1, an item that has been saved is deleted from its table, after which the
     * listener is notified and the sheet dismissed. An unsaved item only hides minus. Above 1, the
     * quantity drops by one and totals are recomputed.
     */
    private synchronized void decrementCounter() {

        int quantity;
        if (isDineIn) {
            createDineInFirstItem();
            quantity = dineinCartItem.quantity;
        } else {
            createFirstItem();
            quantity = cartItem.quantity;
        }
        if (quantity <= 1) {

            if (alreadyInDb) {
                ToastUtils.makeToast(getActivity(), "Item removed from basket");
                if (isDineIn) {
                    // The delete runs on the worker thread started by the minus click.
                    myApp.getAppDatabase().dineinCartItemDao().delete(dineinCartItem);
                } else {
                    myApp.getAppDatabase().cartDao().delete(cartItem);
                }
                if (dialogDismissListener != null) {
                    dialogDismissListener.onDialogDismiss(null);
                }
                MenuItemDetailBottomsheetFragment.this.dismiss();
            } else {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        ivMinus.setVisibility(View.INVISIBLE);
                    });
                }
            }
        } else {

            if (isDineIn) {
                dineinCartItem.quantity--;
                updateDineInCartItem();
            } else {
                cartItem.quantity--;
                updateCartItem();
            }
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (isDineIn) {
                        tvQuantity.setText(String.valueOf(dineinCartItem.quantity));
                    } else {
                        tvQuantity.setText(String.valueOf(cartItem.quantity));
                    }
                    // A saved item keeps minus visible at quantity 1 so it can be removed. An
                    // unsaved one hides minus there. Example: unsaved 2 becomes 1 and minus hides.
                    if (alreadyInDb) {
                        ivMinus.setVisibility(View.VISIBLE);
                    } else {
                        if ((isDineIn ? dineinCartItem.quantity : cartItem.quantity) == 1) {
                            ivMinus.setVisibility(View.INVISIBLE);
                        } else {
                            ivMinus.setVisibility(View.VISIBLE);

                        }
                    }
                });
            }

        }
    }


    /**
     * Copies the variant's price and ids into the item and recomputes Total as quantity ×
     * (Menu_price + addOnTotal). Example: quantity 2, price 5.00 and add-ons 1.50 give 13.00.
     * Addon_name is cleared here and rebuilt only at save time.
     */
    private synchronized void updateCartItem() {
        cartItem.Menu_price = selectedVariant.orginal_price;
        cartItem.menu_id = selectedVariant.menu_id;
        cartItem.id = selectedVariant.id;
        cartItem.menu_name = menuItem.menu_name;
        //noinspection ConstantConditions
        cartItem.menu_size = menuItem.menu_name.equalsIgnoreCase(selectedVariant.sub_name) ? "" : selectedVariant.sub_name;
        cartItem.res_id = menuItem.restaurant_id;
        cartItem.menu_type = menuItem.menu_type;
        cartItem.Addon_name = "";
        cartItem.Addon_price = 0f;

        cartItem.Addon_price = addOnTotal;

        cartItem.Total = cartItem.quantity * (cartItem.Menu_price + cartItem.Addon_price);

        if (getActivity() != null) {

            getActivity().runOnUiThread(() -> {
                tvAddOnTotal.setText(myApp.getCurrencySymbol() + MyApp.df.format(cartItem.Total));
                // The cart label is this item's Total plus the stored cart total read earlier on a
                // worker thread.
                tvCartTotal.setText("Total: " + myApp.getCurrencySymbol() + MyApp.df.format(cartItem.Total + cartSummary.total));


            });
        }
    }

    /**
     * Dine-in twin of updateCartItem, using the same formula and the same labels.
     */
    private synchronized void updateDineInCartItem() {
        dineinCartItem.Menu_price = selectedVariant.orginal_price;
        dineinCartItem.menu_id = selectedVariant.menu_id;
        dineinCartItem.id = selectedVariant.id;
        dineinCartItem.menu_name = menuItem.menu_name;
        //noinspection ConstantConditions
        dineinCartItem.menu_size = menuItem.menu_name.equalsIgnoreCase(selectedVariant.sub_name) ? "" : selectedVariant.sub_name;
        dineinCartItem.res_id = menuItem.restaurant_id;
        dineinCartItem.menu_type = menuItem.menu_type;
        dineinCartItem.Addon_name = "";
        dineinCartItem.Addon_price = 0f;

        dineinCartItem.Addon_price = addOnTotal;

        dineinCartItem.Total = dineinCartItem.quantity * (dineinCartItem.Menu_price + dineinCartItem.Addon_price);

        if (getActivity() != null) {

            getActivity().runOnUiThread(() -> {
                tvAddOnTotal.setText(myApp.getCurrencySymbol() + MyApp.df.format(dineinCartItem.Total));
                tvCartTotal.setText("Total: " + myApp.getCurrencySymbol() + MyApp.df.format(dineinCartItem.Total + cartSummary.total));


            });
        }
    }


    /**
     * saveSelectedAddons must run first, because setAddOnSimpleName decodes the add-on JSON it
     * writes onto the item.
     */
    private void insertUpdateDataBase() {
        saveSelectedAddons();
        setAddOnSimpleName();
        if (isDineIn) {
            myApp.getAppDatabase().dineinCartItemDao().insertAll(dineinCartItem);
        } else {
            myApp.getAppDatabase().cartDao().insertAll(cartItem);

        }
    }

    /**
     * Builds the add-on summary. Each main name is followed directly by its sub names, each with
     * "[Free]" or the symbol and price, and all are joined with ", ". Example: "Sauce" with Mayo
     * at 0 and Cheese at 1.5 gives "SauceMayo[Free], Cheese" plus the symbol and 1.5.
     */
    private void setAddOnSimpleName() {

        StringBuilder stringBuilder = new StringBuilder();

        ArrayList<MainAddOn> mainAddOns;

        if (isDineIn) {
            mainAddOns = new Gson().fromJson(dineinCartItem.mainAddons, addonsType);
        } else {
            mainAddOns = new Gson().fromJson(cartItem.mainAddons, addonsType);

        }

        // When decoding yields null, Addon_name keeps the empty value set by the update method.
        if (mainAddOns != null) {

            for (int i = 0; i < mainAddOns.size(); i++) {

                MainAddOn mainAddOn = mainAddOns.get(i);

                stringBuilder.append(mainAddOn.mainaddons_name);
                for (int i1 = 0; i1 < mainAddOn.subaddons.size(); i1++) {
                    stringBuilder.append(mainAddOn.subaddons.get(i1).subaddons_name);
                    if (mainAddOn.subaddons.get(i1).subaddons_price == 0) {
                        stringBuilder.append("[Free]");
                    } else {
                        stringBuilder.append(myApp.getCurrencySymbol());
                        stringBuilder.append(mainAddOn.subaddons.get(i1).subaddons_price);
                    }

                    if (i1 != mainAddOn.subaddons.size() - 1) {
                        stringBuilder.append(", ");
                    }


                }

                if (i != mainAddOns.size() - 1) {
                    stringBuilder.append(", ");
                }
            }
            if (isDineIn) {
                dineinCartItem.Addon_name = stringBuilder.toString();
            } else {
                cartItem.Addon_name = stringBuilder.toString();
            }

        }

    }

    /**
     * Collects the checked main add-ons in the feed and writes them as JSON onto the pending item.
     * If none are checked, that field is left as it was.
     */
    private void saveSelectedAddons() {

        ArrayList<MainAddOn> selectedMainAddOns = new ArrayList<>();

        for (Object o : addonsFeed) {
            if (o instanceof MainAddOn) {

                MainAddOn mainAddOn = (MainAddOn) o;

                ArrayList<SubAddOn> selectedsubAddOns = new ArrayList<>();

                if (mainAddOn.selected) {

                    for (SubAddOn subAddOn : mainAddOn.subaddons) {
                        if (subAddOn.selected) {
                            selectedsubAddOns.add(subAddOn);
                        }
                    }

                    // The sub list is trimmed in place. These are the same MainAddOn objects held
                    // by selectedVariant, so afterwards they keep only the checked sub add-ons.
                    mainAddOn.subaddons.clear();
                    mainAddOn.subaddons.addAll(selectedsubAddOns);

                    selectedMainAddOns.add(mainAddOn);
                }
            }
        }

        if (selectedMainAddOns.size() > 0) {
            if (isDineIn) {
                dineinCartItem.mainAddons = new Gson().toJson(selectedMainAddOns);
            } else {
                cartItem.mainAddons = new Gson().toJson(selectedMainAddOns);
            }
        }

    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancels the detail request by tag so its response is not processed after the sheet
        // closes.
        AndroidNetworking.cancel("product_detail");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDismiss(dialog);
    }
}
