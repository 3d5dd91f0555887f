/*
 * Shows two album tabs, screenshots and videos, each backed by its own fragment in a shared
 * container, and switches between them. initFragments reuses fragments that the fragment manager
 * kept across recreation, found by tag, or makes new ones, then shows the image tab. onClick hides
 * the current fragment, adds the chosen one on first use and shows it, then moves the selected
 * style from the old tab's text and underline to the new one. currentTab and clickedTab hold the
 * indexes into the fragments, tabTextViews and tabLines arrays, which share the order image then
 * video.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.cay.ui.album.ImageAlbumFragment;
import com.welteren.cay.ui.album.VideoAlbumFragment;
import com.welteren.cay.util.DialogUtils;
import com.velleno.vstream.R;

public class AlbumActivity_History extends BaseActivity implements View.OnClickListener
{
    private LinearLayout  imageTab;                                            // 图集
    private LinearLayout  videoTab;                                            // 视频集
    private TextView[]    tabTextViews;                                        // tab文字控件
    private TextView[]    tabLines;                                            // tab线控件
    private int           currentTab = 0;                                      // 当前位置
    /**
     * Index of the tab hit by the last click; ids other than the two tabs leave it at its previous
     * value.
     */
    private int           clickedTab;
    private Fragment[]    fragments;                                           // frag 控件集合
    private FragmentTransaction transaction;
    private ImageAlbumFragment  imageFragment;                                 // 截图集视图
    private VideoAlbumFragment  videoFragment;                                 // 视频集视图
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        initTitleView();
        initViews();
        initFragments();
    }
    
    protected void initViews()
    {
        showLeftOpreate();
        tv_page_title.setText(getString(R.string.album_title));
        // Called with no extra strings, so only the background changes and the button text and
        // size stay as laid out.
        modifyRightImage(R.drawable.delete);
        imageTab = (LinearLayout) findViewById(R.id.ll_album_image);
        videoTab = (LinearLayout) findViewById(R.id.ll_album_video);
        imageTab.setOnClickListener(this);
        videoTab.setOnClickListener(this);
        tabTextViews = new TextView[] { (TextView) findViewById(R.id.tv_album_image), (TextView) findViewById(R.id.tv_album_video) };
        tabLines = new TextView[] { (TextView) findViewById(R.id.tv_album_image_line), (TextView) findViewById(R.id.tv_album_video_line) };
    }
    
    @SuppressLint("NewApi")
    protected void initFragments()
    {
        // The image fragment is tagged with a string resource and the video fragment with its
        // class name, matching the tags used when each is added.
        Fragment restoredImage = getSupportFragmentManager().findFragmentByTag(getString(R.string.album_cut_photo));
        Fragment restoredVideo = getSupportFragmentManager().findFragmentByTag(VideoAlbumFragment.class.getName());
        imageFragment = restoredImage instanceof ImageAlbumFragment ? (ImageAlbumFragment) restoredImage : new ImageAlbumFragment();
        videoFragment = restoredVideo instanceof VideoAlbumFragment ? (VideoAlbumFragment) restoredVideo : new VideoAlbumFragment();
        fragments = new Fragment[] { imageFragment, videoFragment };
        transaction = getSupportFragmentManager().beginTransaction();
        // A fragment restored by the manager is already attached, so it is added only when new.
        if (!imageFragment.isAdded())
        {
            transaction.add(R.id.ll_album_frag_container, imageFragment, getString(R.string.album_cut_photo));
        }
        // The video fragment is attached only after its tab was used; if so it is hidden, because
        // currentTab starts at 0 again after recreation.
        if (videoFragment.isAdded())
        {
            transaction.hide(videoFragment);
        }
        transaction.show(imageFragment).commit();
        // Starts with the image tab styled as selected.
        tabTextViews[currentTab].setSelected(true);
        tabLines[currentTab].setBackground(getResources().getDrawable(R.drawable.title_line));
    }
    
    @SuppressLint("NewApi")
    @Override
    public void onClick(View v)
    {
        if (DialogUtils.isFastClick())
        {
            return;
        }
        int vId = v.getId();
        switch (vId)
        {
            case R.id.ll_album_image:
                clickedTab = 0;
                break;
            case R.id.ll_album_video:
                clickedTab = 1;
                break;
        }
        // A fragment transaction runs only when the tab really changes; the video fragment is
        // added on its first visit with its class name as tag.
        if (currentTab != clickedTab)
        {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(fragments[currentTab]);
            if (!fragments[clickedTab].isAdded())
            {
                transaction.add(R.id.ll_album_frag_container, fragments[clickedTab], fragments[clickedTab].getClass().getName());
            }
            transaction.show(fragments[clickedTab]).commit();
        }
        // The old tab is reset first and the new one styled after; when both are the same tab the
        // net effect is no change.
        tabTextViews[currentTab].setSelected(false);
        tabLines[currentTab].setBackground(new ColorDrawable(getResources().getColor(R.color.gray_middle)));
        tabTextViews[clickedTab].setSelected(true);
        tabLines[clickedTab].setBackground(getResources().getDrawable(R.drawable.title_line));
        // Stored so the next click knows which fragment to hide.
        currentTab = clickedTab;
    }
}
