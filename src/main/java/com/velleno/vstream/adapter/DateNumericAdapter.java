/*
 * Serves a wheel a run of consecutive integers as text, where the item at index i is minValue + i,
 * so a wheel position maps back to a number by adding minValue. The range is fixed when the
 * adapter is built. The DataSetObservable only keeps the observers the wheel registers, and
 * nothing in this class calls notifyChanged on it.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velleno.vstream.widget.WheelViewAdapter;

import java.util.Locale;

/**
 * Wheel items for a range of whole numbers, from min to max inclusive. Item 0 is min, and each
 * item is the number padded to two digits ("05"); longer numbers are shown as they are.
 */
public class DateNumericAdapter implements WheelViewAdapter {
    private Context context;
    private int minValue;
    private int maxValue;
    private final DataSetObservable observable = new DataSetObservable();

    public DateNumericAdapter(Context context, int minValue, int maxValue) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        // Math.max guards an inverted range: min 5 and max 3 give 3 - 5 + 1 = -1, so the count is
        // 0 instead of a negative number.
        return Math.max(0, maxValue - minValue + 1);
    }

    @Override
    public String getItem(int index) {
        // An index outside the range gives null instead of a number beyond max; with min 1 and max
        // 12, index 11 gives "12" and index 12 gives null.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        return format(minValue + index);
    }

    @Override
    public int getMaximumLength() {
        // Both ends are measured because a negative min can be wider than max: min -10 and max 9
        // give "-10" and "09", so the result is 3.
        return Math.max(format(minValue).length(), format(maxValue).length());
    }

    @Override
    public int getEnd() {
        return maxValue;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        // A recycled TextView is blanked and reused, so a padding cell shows nothing; any other
        // view is replaced by a new TextView.
        if (convertView instanceof TextView) {
            ((TextView) convertView).setText("");
            return convertView;
        }
        return new TextView(context);
    }

    private static String format(int value) {
        // Locale.US keeps ASCII digits whatever the device language is.
        return String.format(Locale.US, "%02d", value);
    }
}
