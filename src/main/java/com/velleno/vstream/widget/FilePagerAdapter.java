/*
 * Builds one full-screen zoomable page per local image path for a gallery pager, wiring every page
 * to the same click listener. The listener has to be set before pages are created, because
 * instantiateItem copies it into each new view at that moment. setPrimaryItem then hands the
 * selected page's inner image view to the GalleryViewPager, or tells the listener when there is no
 * page.
 */
package com.velleno.vstream.widget;

import android.content.Context;
import android.view.ViewGroup;

import com.velleno.vstream.widget.image.FileTouchImageView;

import java.util.List;

/**
 * 本地图片浏览适配器
 * 
 */
public class FilePagerAdapter extends BasePagerAdapter {
    /**
     * Shared by every page created after it is set; pages that already exist keep the listener
     * they were given.
     */
    private OnImageClikListiner clikListiner ;
    public FilePagerAdapter(Context context, List<String> resources) {
        super(context, resources);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FileTouchImageView slideImageView = new FileTouchImageView(mContext);
        slideImageView.setOnImageClickListener(clikListiner);
        slideImageView.setUrl(mResources.get(position));
        // -1 by -1 is MATCH_PARENT in both dimensions, so the page fills the pager.
        slideImageView.setLayoutParams(new android.view.ViewGroup.LayoutParams(-1, -1));
        container.addView(slideImageView, 0);
        return slideImageView;
    }
    
    
    public void setOnImageClickListeneer(OnImageClikListiner clikListiner){
        this.clikListiner = clikListiner;
    }
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // A null object means no page is selected, so the listener is told the pager is going away
        // instead.
        if(object!=null){            
            ((GalleryViewPager) container).mCurrentView = ((FileTouchImageView) object).getImageView();
        }else if(clikListiner!=null){
            clikListiner.onPagerDestroy();
        }
    }

}
