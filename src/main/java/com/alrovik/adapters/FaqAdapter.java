/*
 * Renders a mixed list of Header, FAQ and FAQCategory objects in one RecyclerView. The layout
 * resource id itself is the view type, so onCreateViewHolder can inflate viewType directly. A
 * single view holder class serves all three layouts, and each bind fills tvTitle from the item's
 * own field. The listener gets the raw Object and has to check its type.
 */
package com.alrovik.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.R;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.FAQ;
import com.alrovik.models.FAQCategory;
import com.alrovik.models.Header;

import java.util.ArrayList;

/**
 * Help rows: FAQCategory (name and chevron), Header (title and unread badge when count > 0) and
 * FAQ (question). A tap reports the item.
 */
public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {
    private ArrayList<Object> objects;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;

    public FaqAdapter(ArrayList<Object> objects, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.objects = objects;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Any object that is neither a Header nor a FAQ falls through to the category layout, and
        // onBindViewHolder then casts it to FAQCategory. So the list may hold only these three
        // types.
        if (objects.get(position) instanceof Header) return R.layout.row_faq_header;
        if (objects.get(position) instanceof FAQ) return R.layout.row_faq_question;
        return R.layout.row_faq_category;
    }

    @NonNull
    @Override
    public FaqViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FaqViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FaqViewHolder holder, int position) {
        Object item = objects.get(position);
        if (item instanceof Header) {
            Header header = (Header) item;
            holder.tvTitle.setText(header.title);
            holder.tvCount.setText(String.valueOf(header.count));
            // The count text is always set, but the badge shows only for a positive count. For
            // example, count 3 shows "3" and count 0 hides it.
            holder.tvCount.setVisibility(header.count > 0 ? View.VISIBLE : View.GONE);
        } else if (item instanceof FAQ) {
            holder.tvTitle.setText(((FAQ) item).question);
        } else {
            holder.tvTitle.setText(((FAQCategory) item).name);
        }
        holder.itemView.setOnClickListener(v -> {
            if (recyclerViewItemClickListener != null)
                recyclerViewItemClickListener.onItemClick(position, item);
        });
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    /**
     * tvCount exists only in the header row.
     */
    protected static class FaqViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle, tvCount;

        public FaqViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            // In question and category rows this lookup gives null, which is fine because only the
            // Header branch of onBindViewHolder touches tvCount.
            tvCount = itemView.findViewById(R.id.tvCount);
        }
    }
}
