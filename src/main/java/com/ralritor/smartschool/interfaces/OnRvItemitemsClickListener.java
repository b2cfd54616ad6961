package com.ralritor.smartschool.interfaces;

import android.view.View;

/**
 * Two item callbacks, onItemClick and onItemSonClick, each given view and position.
 */
public interface OnRvItemitemsClickListener {
    void onItemClick(View itemView, int position);
    void onItemSonClick(View itemView, int position);
}
