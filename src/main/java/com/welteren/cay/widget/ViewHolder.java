/*
 * Plain holder with one public TextView field and no behavior.
 */
package com.welteren.cay.widget;

import android.widget.TextView;

public class ViewHolder {
	
	public TextView  textView;
}
