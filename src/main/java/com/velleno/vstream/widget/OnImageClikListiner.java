package com.velleno.vstream.widget;

/**
 * Events of the picture pager: a tap on a picture, and the pager running out of pictures.
 */
public interface OnImageClikListiner {
    void onPhotoClicked();

    void onPagerDestroy();
}
