package com.zennenia.tc.badges.ui;

import com.zennenia.tc.badges.base.BadgeItem;

// Listener interface.
public interface BadgeListener
{
    // Selection changed.
    public void onSelectionChanged(BadgeItem xItem);

    // Item has been changed.
    public void onChanged(BadgeItem xItem);

}
