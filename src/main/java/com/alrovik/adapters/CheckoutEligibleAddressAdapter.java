/*
 * Shows a mixed list of Address objects and header rows in a RecyclerView, using one of two
 * address layouts (chosen by the mini_view flag) and a header layout for everything else. The
 * layout resource id doubles as the view type: getItemViewType decides the row kind,
 * onCreateViewHolder inflates that id and wraps it in the matching holder, and onBindViewHolder
 * branches on the same id. Tapping a deliverable address saves it as the current address in the
 * app preferences, then passes it to the click listener. Each bind reads that saved address back
 * to mark the selected row.
 */
package com.alrovik.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.common.CommonFunctions;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.Address;
import com.alrovik.models.Header;
import com.alrovik.utils.ToastUtils;

import java.util.ArrayList;

public class CheckoutEligibleAddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows read by position. Address items become address rows, and every other item is cast to
     * Header when bound, so the list must hold only these two types. The caller's list is kept by
     * reference, so later changes to it need a notify call before they show.
     */
    ArrayList<Object> feed;

    /**
     * May be null, in which case tapping a deliverable address does nothing, not even saving it as
     * the current address.
     */
    RecyclerViewItemClickListener recyclerViewItemClickListener;
    /**
     * True selects the compact layout with a checkbox. The two-argument constructor leaves it
     * false, giving the full card layout.
     */
    boolean mini_view;

    public CheckoutEligibleAddressAdapter(ArrayList<Object> feed, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.feed = feed;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    public CheckoutEligibleAddressAdapter(ArrayList<Object> feed, boolean mini_view, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.feed = feed;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
        this.mini_view = mini_view;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is a layout id returned by getItemViewType, so it can be inflated directly.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        if(viewType == R.layout.address_item_elibility) {
            return new AddressViewHolder(view);
        }

        if(viewType == R.layout.dialog_addressbook_items) {
            return new MiniAddressViewHolder(view);
        }

        // Any other view type, here the header layout, gets a HeaderViewHolder.
        return new HeaderViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Only Address items get an address layout. Anything else is treated as a header row.
        if (feed.get(position) instanceof Address) {
            if(mini_view)
                return R.layout.dialog_addressbook_items;
            else
                return R.layout.address_item_elibility;
        }

        return R.layout.cart_suggestion_header;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Full card row: the subtitle joins flat number and street with a comma, and the postcode
        // has its own text view.
        if (getItemViewType(position) == R.layout.address_item_elibility) {
            Context context = holder.itemView.getContext();
            AddressViewHolder addressViewHolder = (AddressViewHolder) holder;
            Address address = (Address) feed.get(position);

            addressViewHolder.tvTitle.setText(address.title);
            addressViewHolder.tvSubtitle.setText(CommonFunctions.StringAppender(address.flat_no, ", ", address.address));
            addressViewHolder.tvPostcode.setText(address.zipcode);


            // position and address are captured at bind time, so the listener receives the values
            // this row was bound with.
            addressViewHolder.cvAddress.setOnClickListener(v -> {
                // Only deliverable addresses can be selected
                if (address.isDeliverable()) {
                    if (recyclerViewItemClickListener != null) {
                        // The address is saved before the callback, so the listener can already
                        // read it back as the current address from preferences.
                        MyApp.getInstance().getMyPreferences().saveCurrentAddress(address);
                        recyclerViewItemClickListener.onItemClick(position, address);
                    }
                } else {
                    ToastUtils.makeToast(context, "Could not deliver to this address");
                }
            });

            // Selection comes from the saved current address matched by id, not from adapter
            // state. After a save and a rebind, the mark moves to the newly saved row.
            Address saved_address = MyApp.getInstance().getMyPreferences().getCurrentAddress();
            if(saved_address != null && saved_address.id == address.id) {
                addressViewHolder.ivSelect.setImageResource(R.drawable.ic_tiffin);
            }
            else {
                addressViewHolder.ivSelect.setImageResource(R.drawable.dot_grey_circle);
            }

            // Non-deliverable cards are disabled and faded to 20% opacity, while deliverable ones
            // are reset to enabled and opaque for recycled holders.
            if (address.isDeliverable()) {
                addressViewHolder.cvAddress.setEnabled(true);
                addressViewHolder.cvAddress.setAlpha(1);
            } else {
                addressViewHolder.cvAddress.setEnabled(false);
                addressViewHolder.cvAddress.setAlpha(0.2f);
            }
        }

        // Compact row: the postcode goes into the subtitle after flat number and street, because
        // this layout has no separate postcode view.
        if (getItemViewType(position) == R.layout.dialog_addressbook_items) {
            Address address = (Address) feed.get(position);
            MiniAddressViewHolder miniAddressViewHolder = (MiniAddressViewHolder) holder;

            miniAddressViewHolder.tvTitle.setText(address.title);
            miniAddressViewHolder.tvSubtitle.setText(CommonFunctions.StringAppender(address.flat_no, ", ", address.address, ", ", address.zipcode));

           Address saved_address = MyApp.getInstance().getMyPreferences().getCurrentAddress();
           // Checked only when this is the saved address and it is still deliverable, so a saved
           // address that is no longer deliverable shows unchecked.
           if(saved_address != null && saved_address.id == address.id && address.isDeliverable()) {
               miniAddressViewHolder.cbSelect.setChecked(true);
            }
            else {
               miniAddressViewHolder.cbSelect.setChecked(false);
            }

            miniAddressViewHolder.cvAddress.setOnClickListener(v -> {
                // Only deliverable addresses can be selected
                if (address.isDeliverable()) {
                    if (recyclerViewItemClickListener != null) {
                        MyApp.getInstance().getMyPreferences().saveCurrentAddress(address);
                        // notifyDataSetChanged rebinds every row, so the previously checked row
                        // re-reads the newly saved address and unchecks itself.
                        miniAddressViewHolder.cbSelect.setChecked(true);
                        notifyDataSetChanged();
                        recyclerViewItemClickListener.onItemClick(position, address);
                    }
                } else {
                    ToastUtils.makeToast(miniAddressViewHolder.itemView.getContext(), "Could not deliver to this address");
                }
            });

            // Non-deliverable rows swap the checkbox for the non-deliverable icon and fade to 60%
            // opacity. Both branches set every property because holders are reused.
            if (address.isDeliverable()) {
                miniAddressViewHolder.cvAddress.setEnabled(true);
                miniAddressViewHolder.cvAddress.setAlpha(1);
                miniAddressViewHolder.cbSelect.setVisibility(View.VISIBLE);
                miniAddressViewHolder.ivNonDeliverable.setVisibility(View.GONE);
            } else {
                miniAddressViewHolder.cvAddress.setEnabled(false);
                miniAddressViewHolder.cvAddress.setAlpha(0.6f);
                miniAddressViewHolder.cbSelect.setVisibility(View.GONE);
                miniAddressViewHolder.ivNonDeliverable.setVisibility(View.VISIBLE);
            }
        }

        // Header rows get a fixed red title, text and padding set here, whatever fields the Header
        // item holds.
        if (getItemViewType(position) == R.layout.cart_suggestion_header) {
            Header header = (Header) feed.get(position);
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setTextColor(Color.parseColor("#FC0301"));
            headerViewHolder.tvTitle.setText("Not deliverable locations");
            headerViewHolder.tvTitle.setPadding(20,0,16,0);
        }
    }

    @Override
    public int getItemCount() {
        return feed.size();
    }

    /**
     * Views for the full address card, looked up once per inflated row and reused on each bind.
     */
    protected class AddressViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle, tvSubtitle, tvPostcode;
        private CardView cvAddress;
        private ImageView ivSelect;

        protected AddressViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvSubtitle = itemView.findViewById(R.id.tvSubtitle);
            tvPostcode = itemView.findViewById(R.id.tvPostcode);
            cvAddress = itemView.findViewById(R.id.cvAddress);
            ivSelect = itemView.findViewById(R.id.ivSelect);
        }
    }

    /**
     * Views for the compact row. In this layout cvAddress is a LinearLayout rather than a card.
     */
    public class MiniAddressViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle, tvSubtitle;
        private ImageView ivNonDeliverable;
        private LinearLayout cvAddress;
        private CheckBox cbSelect;

        public MiniAddressViewHolder(@NonNull View itemView) {
            super(itemView);
            ivNonDeliverable = itemView.findViewById(R.id.ivNonDeliverable);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvSubtitle = itemView.findViewById(R.id.tvSubtitle);
            cvAddress = itemView.findViewById(R.id.cvAddress);
            cbSelect = itemView.findViewById(R.id.cbSelect);
        }
    }

    /**
     * Holds only the title text view of the header layout.
     */
    protected class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;

        protected HeaderViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
        }
    }
}
