/*
 * Item-click callback carrying the clicked position and its bound object.
 */
package com.alrovik.interfaces;

public interface RecyclerViewItemClickListener {
    void onItemClick(int position, Object object);
}
