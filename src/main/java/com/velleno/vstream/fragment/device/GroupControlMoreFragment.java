/*
 * Shows the device-control layout as a plain Fragment. After the host activity is created, it
 * calls initView, which is empty here, so the screen has no behaviour beyond the inflated layout.
 */
package com.velleno.vstream.fragment.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velleno.vstream.R;

public class GroupControlMoreFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_device_control, container, false);
        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    /**
     * Runs once per onActivityCreated, after onCreateView, so getView() already returns the
     * inflated layout.
     */
    protected void initView() {
    }
}
