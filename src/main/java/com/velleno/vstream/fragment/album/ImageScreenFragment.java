/*
 * Shows a grid of image entries. onCreateView inflates the layout, and once the activity exists
 * onActivityCreated calls initView, which fills the list with ten default FileInfoVO entries and
 * binds them to the GridView through an ImageScreenAdapter.
 */
package com.velleno.vstream.fragment.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.velleno.vstream.R;
import com.velleno.vstream.adapter.ImageScreenAdapter;
import com.velleno.vstream.entity.FileInfoVO;

import java.util.ArrayList;
import java.util.List;

public class ImageScreenFragment extends Fragment implements AdapterView.OnItemClickListener {


    private GridView gv_list_grid;

    private ImageScreenAdapter imageScreenAdapter;
    private List<FileInfoVO> list = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album_image, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    private void initView() {
        // The list is a field that is never cleared here, so each run of initView appends ten more
        // entries to whatever it already holds.
        for (int i = 0; i < 10; i++) {
            list.add(new FileInfoVO());
        }

        // getView() returns the view from onCreateView, which is why the lookup runs in
        // onActivityCreated rather than earlier.
        gv_list_grid = getView().findViewById(R.id.gv_list_grid);
        imageScreenAdapter = new ImageScreenAdapter(getActivity(), list);
        gv_list_grid.setAdapter(imageScreenAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
