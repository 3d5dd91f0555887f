/*
 * Binds snapshot files to grid cells and decodes each thumbnail from disk on every getView call,
 * on the calling thread. A cell whose file gives no bitmap shows the info_backgound drawable
 * instead. The selection marks come from each FileInfoVO's flag, so after a flag is changed,
 * update() or notifyDataSetChanged redraws the marks.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velleno.vstream.R;
import com.velleno.vstream.entity.FileInfoVO;

import java.util.List;

/**
 * Grid of snapshots: a thumbnail of each file and a mark on the selected ones (delete mode).
 */
public class ImageScreenAdapter extends BaseAdapter {
    /** Longest side of a thumbnail in pixels; larger pictures are decoded with subsampling. */
    private static final int THUMB_SIZE = 320;

    private Context context;
    private List<FileInfoVO> list;

    public ImageScreenAdapter(Context context, List<FileInfoVO> list) {
        this.context = context;
        this.list = list;
    }

    public void update(List<FileInfoVO> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_image_screen_grid, parent, false);
            holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
            holder.iv_selected = (ImageView) convertView.findViewById(R.id.iv_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FileInfoVO vo = list.get(position);
        // The picture is set in both branches, so a recycled cell never keeps the previous
        // picture; a null result from an empty path or an undecodable file shows the placeholder.
        Bitmap bitmap = decodeThumbnail(vo.getPath());
        if (bitmap != null) {
            holder.iv_image.setImageBitmap(bitmap);
        } else {
            holder.iv_image.setImageResource(R.drawable.info_backgound);
        }
        // A null flag counts as not selected.
        boolean selected = vo.getIsSelected() != null && vo.getIsSelected();
        holder.iv_selected.setVisibility(selected ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private Bitmap decodeThumbnail(String path) {
        if (path == null || path.length() == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the width and height into options and allocates no pixels;
        // decodeFile returns null in this mode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample doubles while one more halving would still leave the longest side at least
        // THUMB_SIZE, so a picture 640 pixels or larger ends up between 320 and 639. Example: for
        // 4000x3000, 4000/2, /4 and /8 (2000, 1000, 500) are all at least 320, but /16 gives 250,
        // so the sample is 8 and the result is 500x375. For 639, 639/2 = 319 fails at once and the
        // sample stays 1.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= THUMB_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // RGB_565 uses two bytes per pixel instead of four, which halves thumbnail memory but
        // drops alpha and some colour depth.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, options);
    }

    static class ViewHolder {
        ImageView iv_image;
        ImageView iv_selected;
    }
}
