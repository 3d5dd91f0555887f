package com.welteren.cay.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel view adapter interface
 */
public interface WheelViewAdapter {
    /**
     * Returns count of items in adapter
     * @return the count of wheel items
     */
    public int getItemsCount();
    
    /**
     * Returns the end position of wheel view
     * @return the end integer
     */
    public int getEnd();
    
    /**
     * Returns maximum length of text in item
     * @return the length of max text
     */
    public int getMaximumLength();

    /**
     * Returns wheel item as string
     * @param index the item index
     * @return the item string
     */
    public String getItem(int index);
    

    /**
     * Returns empty view for item which will rendered in the empty spinner wheel
     * @param convertView stores last view for item which has been hidden, for recycling
     * @param parent the parent ViewGroup, which contains the empty item view
     * @return the empty item view
     */
    public View getEmptyItem(View convertView, ViewGroup parent);
    
    /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     * @param observer the object that gets notified when the data set changes.
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this
     * adapter via {@link #registerDataSetObserver}.
     * @param observer the object to unregister.
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
