/*
 * Builds one row_card_page view per SavedCard for a ViewPager, adding it to the container in
 * instantiateItem and removing it in destroyItem. The page view itself is the key object returned
 * to the pager, and isViewFromObject matches it by identity. getItemPosition answers POSITION_NONE
 * for every page, which is what forces the rebuild.
 */
package com.alrovik.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.PaymentMethod;
import com.alrovik.models.SavedCard;

import java.util.ArrayList;

/**
 * Saved cards drawn as card-shaped pages. The delete icon reports the SavedCard. Pages are rebuilt
 * on every notifyDataSetChanged.
 */
public class SaveCardsUIViewPagerAdapter extends PagerAdapter {
    private Activity activity;
    private ArrayList<SavedCard> savedCards;
    private RecyclerViewItemClickListener removeCardListener;

    public SaveCardsUIViewPagerAdapter(Activity activity, ArrayList<SavedCard> savedCards, int selected, RecyclerViewItemClickListener removeCardListener) {
        this.activity = activity;
        this.savedCards = savedCards;
        this.removeCardListener = removeCardListener;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflated with attach set to false because addView below attaches it; the container
        // supplies the layout params.
        View page = LayoutInflater.from(activity).inflate(R.layout.row_card_page, container, false);
        // The card number shows only the stored digits after a masked prefix. Expiry prints the
        // month and the year modulo 100, each zero-padded to two digits, so month 3 prints as 03.
        SavedCard card = savedCards.get(position);
        // A temporary PaymentMethod of type stripe carries the card brand, so
        // MyApp.paymentMethodLogo picks the brand logo the same way it does for payment rows.
        PaymentMethod method = new PaymentMethod();
        method.type = "stripe";
        method.card_brand = card.card_brand;
        ((ImageView) page.findViewById(R.id.ivMethod)).setImageResource(MyApp.getInstance().paymentMethodLogo(method));
        ((TextView) page.findViewById(R.id.tvCardNumber)).setText("**** **** **** " + card.card_number);
        ((TextView) page.findViewById(R.id.tvExpiry)).setText(String.format("%02d/%02d", card.exp_month, card.exp_year % 100));
        ((TextView) page.findViewById(R.id.tvCardHolder)).setText(card.customer_name);
        // Reports the position the page was built for; because every notifyDataSetChanged rebuilds
        // all pages, it matches the list after each refresh.
        page.findViewById(R.id.ivDelete).setOnClickListener(v -> {
            if (removeCardListener != null) removeCardListener.onItemClick(position, card);
        });
        // PagerAdapter expects instantiateItem to add the page itself; the returned view is the
        // key that destroyItem later removes.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return savedCards.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
