/*
 * Renders a restaurant menu as one flat list of mixed objects: Header, Category, Allergy,
 * AllergyCaution, and MenuItem for anything else. getItemViewType maps each object's class to a
 * layout resource id. onCreateViewHolder inflates that id and picks the holder, and
 * onBindViewHolder branches on the same id. Menu rows read their cart count from the local
 * database on a background thread, and they price from the first dine-in or delivery variant
 * depending on MyApp.isDineInOpen. Clicks reach one RecyclerViewItemClickListener with the row
 * position and either the object or the strings "more"/"less" from the allergy grid.
 */
package com.alrovik.adapters;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.Allergy;
import com.alrovik.models.AllergyCaution;
import com.alrovik.models.Category;
import com.alrovik.models.Header;
import com.alrovik.models.MenuItem;
import com.alrovik.models.Variant;

import java.util.ArrayList;

public class RestaurantMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * An Activity rather than a plain Context is needed for runOnUiThread, which posts cart counts
     * back from the worker thread.
     */
    private Activity activity;
    private ArrayList<Object> menuItems = new ArrayList<>();
    private RecyclerViewItemClickListener recyclerViewItemClickListener;
    /**
     * The currency symbol is read once when the adapter is built, so a later change does not reach
     * rows of this adapter.
     */
    private String currency = MyApp.getInstance().getCurrencySymbol();
    /**
     * This is public so the owner can toggle it; the change shows at the next bind, and it is
     * copied into item.showImage on tap.
     */
    public boolean showMenuImage;

    /**
     * The debounce window is in milliseconds and is shared by every row of this adapter. An
     * accepted tap on one item therefore blocks taps on any other item for one second.
     */
    final long MIN_CLICK_INTERVAL = 1000;
    /**
     * This starts at 0, so the first tap passes unless it comes within a second of device boot,
     * because elapsedRealtime counts from boot.
     */
    long lastClickTime = 0;

    public RestaurantMenuAdapter(Activity activity, ArrayList<Object> menuItems, boolean showMenuImage, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.activity = activity;
        this.menuItems = menuItems;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
        this.showMenuImage = showMenuImage;
    }

    /**
     * The layout id doubles as the view type, so onCreateViewHolder can inflate it directly. Any
     * unlisted class falls through to the menu item layout and is later cast to MenuItem. The list
     * must therefore hold only these five types.
     */
    @Override
    public int getItemViewType(int position) {
        if (menuItems.get(position) instanceof Header) {
            return R.layout.restaurant_menu_header_main;
        } else if (menuItems.get(position) instanceof Category)
            return R.layout.restaurant_menu_header_category;
        else if (menuItems.get(position) instanceof Allergy)
            return R.layout.restaurant_allergy_recyclerview;
        else if (menuItems.get(position) instanceof AllergyCaution)
            return R.layout.allergy_caution_item;

        return R.layout.restaurant_menu_item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // The category and main headers share RestaurantMenuHeaderViewHolder; only the main
        // header's bind touches ivSearch.
        if (viewType == R.layout.restaurant_menu_header_category) {
            return new RestaurantMenuHeaderViewHolder(root);
        } else if (viewType == R.layout.restaurant_allergy_recyclerview) {
            return new AllergiesViewHolder(root);
        } else if (viewType == R.layout.allergy_caution_item) {
            return new AllergyCautionViewHolder(root);
        } else if (viewType == R.layout.restaurant_menu_header_main) {
            return new RestaurantMenuHeaderViewHolder(root);
        }
        return new RestaurantMenuViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Each branch below recomputes the view type, and only one matches a given position.
        if (getItemViewType(position) == R.layout.restaurant_menu_item) {
            RestaurantMenuViewHolder holder = (RestaurantMenuViewHolder) viewHolder;

            MenuItem item = (MenuItem) menuItems.get(position);

            holder.tvMenuItemTitle.setText(item.menu_name);
            holder.tvMenuItemDescription.setText(item.menu_description);

            // The image URL is menu_image_path, the item id and the file name joined by "/". For
            // example, id 42 and "burger.jpg" give "<menu_image_path>/42/burger.jpg".
            if (showMenuImage && !Validators.isNullOrEmpty(item.menu_image)) {
                holder.ivMenuItem.setVisibility(View.VISIBLE);
                String imgPath = CommonFunctions.StringAppender(MyApp.menu_image_path, "/", String.valueOf(item.id), "/", item.menu_image);
                Glide.with(activity).load(imgPath).placeholder(R.drawable.menu_item_placeholder).error(R.drawable.menu_item_placeholder).into(holder.ivMenuItem);
            } else {
                holder.ivMenuItem.setVisibility(View.GONE);
            }

            // MyApp.openedRestaurant must be set and its online_order non-null. "no" in any case
            // hides the add-to-cart icon.
            if (MyApp.openedRestaurant.online_order.equalsIgnoreCase("no")) {
                holder.ivAddToCart.setVisibility(View.GONE);
            } else {
                holder.ivAddToCart.setVisibility(View.VISIBLE);
            }
            // The count is hidden and tagged with this item before the lookup starts, so a
            // recycled holder never shows another item's count while the query runs.
            holder.tvMenuItemCartCount.setVisibility(View.GONE);
            holder.tvMenuItemCartCount.setTag(item);
            // The database is read off the UI thread, choosing the dine-in cart or the regular
            // cart by MyApp.isDineInOpen, and the result is posted back with runOnUiThread.
            new Thread(() -> {
                int quantity;
                if (MyApp.isDineInOpen) {
                    quantity = MyApp.getInstance().getAppDatabase().dineinCartItemDao().getMenuItemCartCounts(item.id);
                } else {
                    quantity = MyApp.getInstance().getAppDatabase().cartDao().getMenuItemCartCounts(item.id);
                }

                activity.runOnUiThread(() -> {
                    // By reply time the holder may have been rebound to another item. The
                    // reference check then fails and the old result is dropped.
                    if (holder.tvMenuItemCartCount.getTag() != item) {
                        return;
                    }
                    if (quantity > 0) {
                        holder.tvMenuItemCartCount.setVisibility(View.VISIBLE);
                        holder.tvMenuItemCartCount.setText(String.valueOf(quantity));
                    } else {
                        holder.tvMenuItemCartCount.setVisibility(View.GONE);
                    }
                });
            }).start();

            // The price comes from the first variant in the active list as the currency symbol +
            // df.format(orginal_price). A null or empty list shows an empty price.
            if (MyApp.isDineInOpen) {
                if (item.dinein_menu_details != null && item.dinein_menu_details.size() > 0) {
                    Variant dineinMenuDetail = item.dinein_menu_details.get(0);
                    holder.tvMenuItemPrice.setText(currency + MyApp.df.format(dineinMenuDetail.orginal_price));
                } else {
                    holder.tvMenuItemPrice.setText("");
                }
            } else {
                if (item.menu_details != null && item.menu_details.size() > 0) {
                    Variant variant = item.menu_details.get(0);
                    holder.tvMenuItemPrice.setText(currency + MyApp.df.format(variant.orginal_price));
                } else {
                    holder.tvMenuItemPrice.setText("");
                }
            }

            // The position captured at bind time is what the listener receives.
            holder.rlMenuItem.setOnClickListener(v -> {
                long currentClickTime = SystemClock.elapsedRealtime();
                long elapsedTime = currentClickTime - lastClickTime;

                // Ignore repeated taps within MIN_CLICK_INTERVAL of the last accepted one
                if (elapsedTime <= MIN_CLICK_INTERVAL)
                    return;
                // Only accepted taps move the window, so ignored taps do not extend it.
                lastClickTime = currentClickTime;
                if (recyclerViewItemClickListener != null) {
                    // Before handing the item over, the current image setting is stored on it.
                    item.showImage = showMenuImage;
                    recyclerViewItemClickListener.onItemClick(position, item);
                }
            });

            // Each dietary or allergen icon shows only when its flag is exactly 1, and every other
            // value hides it. Both branches set visibility, so icons from a recycled row never
            // linger.
            if (item.vegan == 1) {
                holder.ivVegan.setVisibility(View.VISIBLE);
            } else {
                holder.ivVegan.setVisibility(View.GONE);
            }
            if (item.vegetarian == 1) {
                holder.ivVegetarian.setVisibility(View.VISIBLE);
            } else {
                holder.ivVegetarian.setVisibility(View.GONE);
            }
            if (item.milk == 1) {
                holder.ivDairy.setVisibility(View.VISIBLE);
            } else {
                holder.ivDairy.setVisibility(View.GONE);
            }
            if (item.fish == 1) {
                holder.ivFish.setVisibility(View.VISIBLE);
            } else {
                holder.ivFish.setVisibility(View.GONE);
            }
            if (item.halal == 1) {
                holder.ivHalal.setVisibility(View.VISIBLE);
            } else {
                holder.ivHalal.setVisibility(View.GONE);
            }
            if (item.contains_nuts == 1) {
                holder.ivNuts.setVisibility(View.VISIBLE);
            } else {
                holder.ivNuts.setVisibility(View.GONE);
            }
            if (item.gluten_free == 1) {
                holder.ivGluten.setVisibility(View.VISIBLE);
            } else {
                holder.ivGluten.setVisibility(View.GONE);
            }
            if (item.eggs == 1) {
                holder.ivEggs.setVisibility(View.VISIBLE);
            } else {
                holder.ivEggs.setVisibility(View.GONE);
            }
            if (item.crustaceans == 1) {
                holder.ivCrab.setVisibility(View.VISIBLE);
            } else {
                holder.ivCrab.setVisibility(View.GONE);
            }
            if (item.molluscs == 1) {
                holder.ivShell.setVisibility(View.VISIBLE);
            } else {
                holder.ivShell.setVisibility(View.GONE);
            }
            if (item.sulphites == 1) {
                holder.ivSulphites.setVisibility(View.VISIBLE);
            } else {
                holder.ivSulphites.setVisibility(View.GONE);
            }
            if (item.sulphur_dioxide == 1) {
                holder.ivSo2.setVisibility(View.VISIBLE);
            } else {
                holder.ivSo2.setVisibility(View.GONE);
            }
            if (item.mustard == 1) {
                holder.ivMustard.setVisibility(View.VISIBLE);
            } else {
                holder.ivMustard.setVisibility(View.GONE);
            }
            if (item.koshar == 1) {
                holder.ivKoshar.setVisibility(View.VISIBLE);
            } else {
                holder.ivKoshar.setVisibility(View.GONE);
            }
        }
        if (getItemViewType(position) == R.layout.restaurant_menu_header_main) {
            Header item = (Header) menuItems.get(position);
            RestaurantMenuHeaderViewHolder holder = (RestaurantMenuHeaderViewHolder) viewHolder;
            holder.tvTitle.setText(item.title);

            // The header is handed to the listener with addonId already set to 1, along with this
            // row's position.
            holder.ivSearch.setOnClickListener(v -> {
                item.addonId = 1;
                if (recyclerViewItemClickListener != null) {
                    recyclerViewItemClickListener.onItemClick(position, item);
                }
            });
        }

        if (getItemViewType(position) == R.layout.restaurant_menu_header_category) {
            Category item = (Category) menuItems.get(position);
            RestaurantMenuHeaderViewHolder holder = (RestaurantMenuHeaderViewHolder) viewHolder;
            holder.tvTitle.setText(item.category_name);
        }

        if (getItemViewType(position) == R.layout.restaurant_allergy_recyclerview) {
            Allergy item = (Allergy) menuItems.get(position);
            AllergiesViewHolder holder = (AllergiesViewHolder) viewHolder;

            int itemValue = 7;
            if (item.allergies != null && item.allergies.size() != 0) {
                itemValue = Math.min(item.allergies.size(), 7);
            }

            // The allergy grid always has 7 columns. A new layout manager and AllergiesAdapter are
            // built on every bind of this row.
            holder.rvAllergies.setLayoutManager(new GridLayoutManager(holder.itemView.getContext(), 7));
            // The two AllergiesAdapter callbacks ignore their own arguments and become the strings
            // "more" and "less", sent with the Allergy row's position.
            AllergiesAdapter allergiesAdapter = new AllergiesAdapter(item.allergies,
                    (pos, obj) -> recyclerViewItemClickListener.onItemClick(position, "more"),
                    (pos, obj) -> recyclerViewItemClickListener.onItemClick(position, "less"));
            holder.rvAllergies.setAdapter(allergiesAdapter);
        }

        if (getItemViewType(position) == R.layout.allergy_caution_item) {
            AllergyCaution item = (AllergyCaution) menuItems.get(position);
            AllergyCautionViewHolder holder = (AllergyCautionViewHolder) viewHolder;

            holder.tvText.setText(item.text);
            // An icon value of 0 hides the info icon and uses black text, and any other value
            // shows the icon with dark grey text.
            if (item.icon == 0) {
                holder.ivInfo.setVisibility(View.GONE);
                holder.tvText.setTextColor(ContextCompat.getColor(activity, R.color.black));
            } else {
                holder.ivInfo.setVisibility(View.VISIBLE);
                holder.tvText.setTextColor(ContextCompat.getColor(activity, R.color.dark_grey_color));
            }
        }
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    /**
     * These static holders each cache their view lookups once, at construction.
     */
    protected static class RestaurantMenuHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private ImageView ivSearch;

        public RestaurantMenuHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            ivSearch = itemView.findViewById(R.id.ivSearch);
        }
    }

    protected static class AllergiesViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView rvAllergies;

        public AllergiesViewHolder(@NonNull View itemView) {
            super(itemView);
            rvAllergies = itemView.findViewById(R.id.rvAllergies);

            // With nested scrolling off, the inner grid does not scroll on its own inside the
            // outer menu list.
            rvAllergies.setNestedScrollingEnabled(false);
        }
    }

    protected static class AllergyCautionViewHolder extends RecyclerView.ViewHolder {
        private TextView tvText;
        private ImageView ivInfo;

        public AllergyCautionViewHolder(@NonNull View itemView) {
            super(itemView);
            tvText = itemView.findViewById(R.id.tvText);
            ivInfo = itemView.findViewById(R.id.ivInfo);
        }
    }

    protected static class RestaurantMenuViewHolder extends RecyclerView.ViewHolder {

        private TextView tvMenuItemTitle, tvMenuItemDescription,
                tvMenuItemPrice, tvMenuItemCartCount;
        private RoundedImageView ivMenuItem;
        private ImageView ivAddToCart ,ivVegan, ivHalal, ivVegetarian, ivNuts, ivGluten, ivDairy, ivFish, ivEggs, ivCrab, ivSo2, ivSulphites ,ivShell, ivMustard ,ivKoshar;

        private RelativeLayout rlMenuItem;

        public RestaurantMenuViewHolder(@NonNull View itemView) {
            super(itemView);
            tvMenuItemCartCount = itemView.findViewById(R.id.tvMenuItemCartCount);
            tvMenuItemDescription = itemView.findViewById(R.id.tvMenuItemDescription);
            tvMenuItemPrice = itemView.findViewById(R.id.tvMenuPrice);
            tvMenuItemTitle = itemView.findViewById(R.id.tvMenuTitle);
            ivAddToCart = itemView.findViewById(R.id.ivAddToCart);
            ivMenuItem = itemView.findViewById(R.id.ivMenuItem);
            // The tap target is the view with id cvMenuItem, which must be a RelativeLayout in the
            // row layout, or the assignment throws ClassCastException.
            rlMenuItem = itemView.findViewById(R.id.cvMenuItem);
            ivVegan = itemView.findViewById(R.id.ivVegan);
            ivHalal = itemView.findViewById(R.id.ivHalal);
            ivVegetarian = itemView.findViewById(R.id.ivVegetarian);
            ivNuts = itemView.findViewById(R.id.ivNuts);
            ivGluten = itemView.findViewById(R.id.ivGluten);
            ivDairy = itemView.findViewById(R.id.ivDairy);
            ivFish = itemView.findViewById(R.id.ivFish);
            ivEggs = itemView.findViewById(R.id.ivEggs);
            ivCrab = itemView.findViewById(R.id.ivCrab);
            ivSo2 = itemView.findViewById(R.id.ivSo2);
            ivSulphites = itemView.findViewById(R.id.ivSulphites);
            ivShell = itemView.findViewById(R.id.ivShell);
            ivMustard = itemView.findViewById(R.id.ivMustard);
            ivKoshar = itemView.findViewById(R.id.ivKoshar);
        }
    }
}
