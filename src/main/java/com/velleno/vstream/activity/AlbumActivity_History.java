/*
 * Album screen with two tabs, images and videos, that share one fragment container. setUpView
 * removes fragments restored into the container, adds the image fragment and marks tab 0. onClick
 * maps the tapped tab to an index. It hides the current fragment, adds the target fragment on
 * first use and shows it, then moves the selected state and underline. currentTabIndex tracks the
 * visible fragment and indexes the fragment and tab arrays in the same order.
 */
package com.velleno.vstream.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velleno.vstream.R;
import com.velleno.vstream.fragment.album.ImageScreenFragment;
import com.velleno.vstream.fragment.album.VideoRecodeFragment;
import com.velleno.vstream.utils.Utils;

public class AlbumActivity_History extends BaseActivity implements View.OnClickListener {
    private LinearLayout ll_album_image, ll_album_video;
    /**
     * Parallel arrays: index 0 is the image tab and 1 the video tab, matching fragments.
     */
    private TextView[] tv_tabs, tv_tabs_line;
    private Fragment[] fragments;
    private int currentTabIndex = 0;
    private FragmentTransaction transaction;
    private ImageScreenFragment imageScreenFragment;
    private VideoRecodeFragment videoRecodeFragment;
    /**
     * The last tapped tab; a click from any other view leaves its previous value in place.
     */
    private int index;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same layout as AlbumActivity.
        setContentView(R.layout.activity_album);
        initTitleView();
        this.initView();
        this.setUpView();
    }

    protected void initView() {
        showLeftOpreate();
        tv_page_title.setText(getString(R.string.album_title));
        this.modifyRightImage(R.drawable.delete);
        ll_album_image = findViewById(R.id.ll_album_image);
        ll_album_video = findViewById(R.id.ll_album_video);
        ll_album_image.setOnClickListener(this);
        ll_album_video.setOnClickListener(this);
        tv_tabs = new TextView[2];
        tv_tabs[0] = findViewById(R.id.tv_album_image);
        tv_tabs[1] = findViewById(R.id.tv_album_video);
        tv_tabs_line = new TextView[2];
        tv_tabs_line[0] = findViewById(R.id.tv_album_image_line);
        tv_tabs_line[1] = findViewById(R.id.tv_album_video_line);
    }

    protected void setUpView() {
        imageScreenFragment = new ImageScreenFragment();
        videoRecodeFragment = new VideoRecodeFragment();
        fragments = new Fragment[2];
        fragments[0] = imageScreenFragment;
        fragments[1] = videoRecodeFragment;
        transaction = getSupportFragmentManager().beginTransaction();
        // After recreation, the fragment manager restores earlier fragments; removing those in the
        // container keeps them from stacking under the new instances.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored.getId() == R.id.ll_album_frag_container) {
                transaction.remove(restored);
            }
        }
        transaction.add(R.id.ll_album_frag_container, imageScreenFragment, getString(R.string.album_cut_photo));
        transaction.show(imageScreenFragment).commit();
        tv_tabs[currentTabIndex].setSelected(true);
        tv_tabs_line[currentTabIndex].setBackground(getResources().getDrawable(R.drawable.title_line));
    }

    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.ll_album_image:
                index = 0;
                break;
            case R.id.ll_album_video:
                index = 1;
                break;
        }
        // A transaction runs only when the tab changes; the styling below still runs and reapplies
        // the same state when the current tab is tapped.
        if (currentTabIndex != index) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(fragments[currentTabIndex]);
            // A fragment is added only the first time it is shown; later switches just hide and
            // show it, so its state is kept.
            if (!fragments[index].isAdded()) {
                transaction.add(R.id.ll_album_frag_container,
                        fragments[index]);
            }
            transaction.show(fragments[index]).commit();
        }
        tv_tabs[currentTabIndex].setSelected(false);
        // The unselected tab's underline becomes a plain gray color.
        tv_tabs_line[currentTabIndex].setBackground(new ColorDrawable(getResources().getColor(R.color.gray_middle)));
        tv_tabs[index].setSelected(true);
        tv_tabs_line[index].setBackground(getResources().getDrawable(R.drawable.title_line));
        currentTabIndex = index;
    }
}
