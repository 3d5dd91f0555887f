/*
 * Plain holder with one public TextView field, set and read by callers.
 */
package com.velleno.vstream.widget;

import android.widget.TextView;

public class ViewHolder {
	public TextView textView;
}
