package com.ralritor.smartschool.interfaces;

import android.view.View;

/**
 * Callback for a list item click, given the item view and position.
 */
public interface OnRvItemClickListener {
    void onItemClick(View itemView, int position);
}
