package com.velleno.vstream.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Plain text rows for a Spinner, one per string, in the platform's spinner item layouts.
 */
public class ListviewAdapter extends ArrayAdapter<String> {

    public ListviewAdapter(Context context, ArrayList<String> list) {
        super(context, android.R.layout.simple_spinner_item, list);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
