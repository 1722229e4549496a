/*
 * Shows a cart as one RecyclerView list that mixes basket rows, suggested menu items and header
 * rows, picking each row's kind from the runtime type of its list element. getItemViewType returns
 * a layout resource id, which onCreateViewHolder inflates directly and also uses to choose the
 * view holder; onBindViewHolder then repeats the same type test to fill that holder. CartItem and
 * DineinCartItem rows share one holder and identical binding steps, MenuItem rows become
 * suggestions with an add button, and anything else becomes a header. Button taps are passed to
 * the caller's plus and minus listeners with the row position and its object.
 */
package com.alrovik.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.CartItem;
import com.alrovik.models.DineinCartItem;
import com.alrovik.models.MenuItem;

import java.util.ArrayList;

public class CartBasketItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Elements may be CartItem, DineinCartItem, MenuItem or any other object, and their order is
     * the order shown; the caller's list is stored as given, not copied.
     */
    private ArrayList<Object> cartItems;
    private Activity activity;
    /**
     * Basket rows call both listeners when their buttons are tapped; suggestion rows use only
     * plusListener and skip the call when it is null.
     */
    private RecyclerViewItemClickListener minusListener, plusListener;
    /**
     * Stays false with the four-argument constructor; it only decides which price list a
     * suggestion row reads.
     */
    private boolean isDinein = false;

    /**
     * Note the parameter order: plusListener comes before minusListener.
     */
    public CartBasketItemsAdapter(Activity activity, ArrayList<Object> cartItems, RecyclerViewItemClickListener plusListener, RecyclerViewItemClickListener minusListener) {
        this.activity = activity;
        this.cartItems = cartItems;
        this.plusListener = plusListener;
        this.minusListener = minusListener;
    }

    public CartBasketItemsAdapter(Activity activity, ArrayList<Object> cartItems,boolean isDinein, RecyclerViewItemClickListener plusListener, RecyclerViewItemClickListener minusListener) {
        this.activity = activity;
        this.cartItems = cartItems;
        this.plusListener = plusListener;
        this.minusListener = minusListener;
        this.isDinein = isDinein;
    }

    /**
     * Returning the layout id as the view type lets onCreateViewHolder inflate it without a
     * separate lookup table.
     */
    @Override
    public int getItemViewType(int position) {
        // The checks run in order and fall through to the header layout, so a null element or an
        // object of any other class is shown as a header.
        if(cartItems.get(position) instanceof CartItem) {
            return R.layout.cart_basket_item;

        } else if(cartItems.get(position) instanceof DineinCartItem) {

            return R.layout.dinein_cart_basket_item;
        }
        else if(cartItems.get(position) instanceof MenuItem) {
            return R.layout.cart_suggestion_item;

        } else {
            return R.layout.cart_suggestion_header;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout's own layout params are applied.
        View view = LayoutInflater.from(activity).inflate(viewType, parent,false);

        // Both basket layouts map to the same holder, so each must contain every view id that
        // holder looks up.
        if(viewType == R.layout.cart_basket_item)
            return new CartBasketItemViewHolder(view);
        else if(viewType == R.layout.dinein_cart_basket_item)
            return new CartBasketItemViewHolder(view);
        else if(viewType == R.layout.cart_suggestion_item)
            return new CartSuggestionItemViewHolder(view);
        else
            return new CartSuggestionHeaderViewHolder(view);
    }

    /**
     * Each model row reports its own id field; any other row reports the current time in
     * milliseconds instead of a stored value.
     */
    @Override
    public long getItemId(int position) {
        if(cartItems.get(position) instanceof CartItem)
            return ((CartItem)cartItems.get(position)).cartItemId;
        else if(cartItems.get(position) instanceof DineinCartItem)
            return ((DineinCartItem)cartItems.get(position)).dineInCartItemId;
        else if(cartItems.get(position) instanceof MenuItem)
            return ((MenuItem)cartItems.get(position)).id;
        else
            return System.currentTimeMillis();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        // Each branch tests the view type again and casts both holder and element, so the type
        // chosen here must match what onCreateViewHolder built for this position.
        if(getItemViewType(position) == R.layout.cart_basket_item) {
            CartBasketItemViewHolder basketHolder = (CartBasketItemViewHolder)holder;
            final CartItem item = (CartItem) cartItems.get(position);
            // With a size the name reads "%s (%s)", so menu_name "Tea" and menu_size "Large" give
            // "Tea (Large)"; a null or empty size shows the name alone.
            if (!Validators.isNullOrEmpty(item.menu_size))
                basketHolder.tvName.setText(String.format("%s (%s)", item.menu_name, item.menu_size));
            else {
                basketHolder.tvName.setText(item.menu_name);
            }

            // The add-on line is hidden when Addon_name is null or empty, yet its text is still
            // set below either way.
            if (!Validators.isNullOrEmpty(item.Addon_name)) {
                basketHolder.tvSubAddon.setVisibility(View.VISIBLE);
            } else {
                basketHolder.tvSubAddon.setVisibility(View.GONE);
            }

            basketHolder.tvSubAddon.setText(item.Addon_name);
            String currencySymbol = MyApp.getInstance().getCurrencySymbol();
            // Only an exact Total of 0 shows "Free"; any other value is the currency symbol
            // followed by MyApp.df's formatting of Total.
            if(item.Total == 0)
                basketHolder.tvPrice.setText("Free");
            else
                basketHolder.tvPrice.setText(currencySymbol + MyApp.df.format(item.Total));
            basketHolder.tvCount.setText(String.valueOf(item.quantity));

            // Rows whose add-on is "offer", in any letter case, hide both buttons and give the
            // count 16 pixel side margins; the else branch restores visibility and zero margins
            // because a recycled holder keeps whatever the previous row set.
            if("offer".equalsIgnoreCase(item.Addon_name)){
                basketHolder.ivPlus.setVisibility(View.GONE);
                basketHolder.ivMinus.setVisibility(View.GONE);
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(16,0,16,0);
                basketHolder.tvCount.setLayoutParams(lp);
            }else {
                basketHolder.ivPlus.setVisibility(View.VISIBLE);
                basketHolder.ivMinus.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0,0,0,0);
                basketHolder.tvCount.setLayoutParams(lp);
            }


            // The lambdas capture this bind's position and item, which are what the listeners
            // receive when tapped.
            basketHolder.ivPlus.setOnClickListener(view -> plusListener.onItemClick(position, item));
            basketHolder.ivMinus.setOnClickListener(view -> minusListener.onItemClick(position, item));

        }
        // Dine-in rows run the same steps as basket rows, reading the matching fields of
        // DineinCartItem.
        if(getItemViewType(position) == R.layout.dinein_cart_basket_item) {
            CartBasketItemViewHolder basketHolder = (CartBasketItemViewHolder)holder;
            final DineinCartItem item = (DineinCartItem) cartItems.get(position);
            if (!Validators.isNullOrEmpty(item.menu_size))
                basketHolder.tvName.setText(String.format("%s (%s)", item.menu_name, item.menu_size));
            else {
                basketHolder.tvName.setText(item.menu_name);
            }

            if (!Validators.isNullOrEmpty(item.Addon_name)) {
                basketHolder.tvSubAddon.setVisibility(View.VISIBLE);
            } else {
                basketHolder.tvSubAddon.setVisibility(View.GONE);
            }

            basketHolder.tvSubAddon.setText(item.Addon_name);
            String currencySymbol = MyApp.getInstance().getCurrencySymbol();
            if(item.Total == 0)
                basketHolder.tvPrice.setText("Free");
            else
                basketHolder.tvPrice.setText(currencySymbol + MyApp.df.format(item.Total));
            basketHolder.tvCount.setText(String.valueOf(item.quantity));

            if("offer".equalsIgnoreCase(item.Addon_name)){
                basketHolder.ivPlus.setVisibility(View.GONE);
                basketHolder.ivMinus.setVisibility(View.GONE);
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(16,0,16,0);
                basketHolder.tvCount.setLayoutParams(lp);
            }else {
                basketHolder.ivPlus.setVisibility(View.VISIBLE);
                basketHolder.ivMinus.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0,0,0,0);
                basketHolder.tvCount.setLayoutParams(lp);
            }


            basketHolder.ivPlus.setOnClickListener(view -> plusListener.onItemClick(position, item));
            basketHolder.ivMinus.setOnClickListener(view -> minusListener.onItemClick(position, item));

        }

        // Suggestion rows show only a name, a price and an add button; no quantity is shown.
        if(getItemViewType(position) == R.layout.cart_suggestion_item) {
            CartSuggestionItemViewHolder suggestionHolder = (CartSuggestionItemViewHolder)holder;
            final MenuItem item = (MenuItem) cartItems.get(position);
            suggestionHolder.tvName.setText(item.menu_name);

            String currencySymbol = MyApp.getInstance().getCurrencySymbol();

            // Dine-in suggestions take their price from dinein_menu_details and others from
            // menu_details. Only the first entry's orginal_price is shown, to two decimals: symbol
            // "£" and 4.5 give "£4.50". With a null or empty list the price text is left empty.
            suggestionHolder.tvPrice.setText("");
            if(isDinein){
                if(item.dinein_menu_details != null && item.dinein_menu_details.size() > 0)
                    suggestionHolder.tvPrice.setText(String.format("%s%.2f", currencySymbol, item.dinein_menu_details.get(0).orginal_price));
            }else {
                if(item.menu_details != null && item.menu_details.size() > 0)
                    suggestionHolder.tvPrice.setText(String.format("%s%.2f", currencySymbol, item.menu_details.get(0).orginal_price));
            }

            // The tap reads the list again at the bound position, so the listener gets the object
            // stored there when tapped, not one captured at bind time.
            suggestionHolder.ivPlus.setOnClickListener(view -> {
                if(plusListener != null)
                    plusListener.onItemClick(position, cartItems.get(position));
            });
        }

        if(getItemViewType(position) == R.layout.cart_suggestion_header) {
            // headers need no binding
        }
    }

    @Override
    public int getItemCount() {
        // One row per list element, headers and suggestions included.
        return cartItems.size();
    }

    /**
     * Shared by the cart and dine-in basket layouts; ivMinus and ivPlus are hidden for offer rows
     * during binding.
     */
    protected static class CartBasketItemViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCount, tvName, tvSubAddon, tvPrice;
        private ImageView ivMinus, ivPlus;

        public CartBasketItemViewHolder(View itemView) {
            super(itemView);

            tvCount = itemView.findViewById(R.id.tvQuantity);
            tvName = itemView.findViewById(R.id.tvName);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            tvSubAddon = itemView.findViewById(R.id.tvSubAddon);

            ivMinus = itemView.findViewById(R.id.ivMinus);
            ivPlus = itemView.findViewById(R.id.ivPlus);
        }
    }

    /**
     * Looks up only the name, price and add-button views of a suggestion row.
     */
    protected static class CartSuggestionItemViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName, tvPrice;
        private ImageView ivPlus;

        public CartSuggestionItemViewHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tvName);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            ivPlus = itemView.findViewById(R.id.ivPlus);
        }
    }

    /**
     * Holds no view references, since header rows are left exactly as inflated.
     */
    protected static class CartSuggestionHeaderViewHolder extends RecyclerView.ViewHolder {

        public CartSuggestionHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
