/*
 * Lists recorded video files. onCreateView inflates the layout, then onActivityCreated calls
 * initView, which adds six FileInfoVO entries, finds the ListView and binds a VideoRecodeAdapter
 * to it. The adapter is also given a VideoFrameImageLoader built over the same ListView and the
 * urls array.
 */
package com.velleno.vstream.fragment.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velleno.vstream.R;
import com.velleno.vstream.adapter.VideoRecodeAdapter;
import com.velleno.vstream.entity.FileInfoVO;
import com.velleno.vstream.widget.file.VideoFrameImageLoader;

import java.util.ArrayList;
import java.util.List;

public class VideoRecodeFragment extends Fragment {


    private ListView lv_video_recode;

    private VideoRecodeAdapter videoRecodeAdapter;

    private List<FileInfoVO> list = new ArrayList<>();

    private List<String> urls = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album_video, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    private void initView() {
        // All six entries use the same file name and a false flag, so the rows differ only by
        // position.
        list.add(new FileInfoVO("mov_2016_04_19_11_43_11.mp4",false));
        list.add(new FileInfoVO("mov_2016_04_19_11_43_11.mp4",false));
        list.add(new FileInfoVO("mov_2016_04_19_11_43_11.mp4",false));
        list.add(new FileInfoVO("mov_2016_04_19_11_43_11.mp4",false));
        list.add(new FileInfoVO("mov_2016_04_19_11_43_11.mp4",false));
        list.add(new FileInfoVO("mov_2016_04_19_11_43_11.mp4",false));
        // getView() is only available after onCreateView has returned the inflated layout.
        lv_video_recode = getView().findViewById(R.id.lv_video_recode);
        // The array passed to the loader is sized to urls.size(), so it holds exactly the strings
        // urls contains at this moment.
        VideoFrameImageLoader loader = new VideoFrameImageLoader(getActivity(), lv_video_recode, urls.toArray(new String[urls.size()]));
        videoRecodeAdapter = new VideoRecodeAdapter(getActivity(), list, false, loader);
        lv_video_recode.setAdapter(videoRecodeAdapter);

    }
}
