/*
 * Lists recorded video files as item_album_video_list rows, each with a thumbnail, a date-time
 * label derived from the file name, and a checkmark used in remove mode. getView fills the label
 * and selection at once but hands the thumbnail lookup to mHandler as a Message carrying the
 * ImageView and the file path, so the bitmap is set on a later pass of the handler's looper. The
 * shared VideoFrameImageLoader supplies cached bitmaps, and its initList is called at construction
 * and on every update before the redraw.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.PublicFunction;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.FileInfoVO;
import com.velleno.vstream.widget.file.VideoFrameImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VideoRecodeAdapter extends BaseAdapter {

    private List<FileInfoVO> list;
    private Context context;
    private boolean isRemove;
    private VideoFrameImageLoader videoImageLoader;

    public VideoRecodeAdapter(Context context, List<FileInfoVO> list, boolean isRemove, VideoFrameImageLoader videoImageLoader) {
        this.list = list;
        this.context = context;
        this.isRemove = isRemove;
        this.videoImageLoader = videoImageLoader;
        videoImageLoader.initList();
    }

    /**
     * isRemove switches remove mode for all rows at once; the new list and mode take effect on the
     * redraw triggered here.
     */
    public void update(List<FileInfoVO> list, boolean isRemove) {
        this.list = list;
        this.isRemove = isRemove;
        videoImageLoader.initList();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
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
        View view = null;
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_album_video_list, parent, false);
            holder.iv_image = (ImageView) view.findViewById(R.id.iv_image);
            holder.tv_video = (TextView) view.findViewById(R.id.tv_video);
            holder.iv_selected = (ImageView) view.findViewById(R.id.iv_selected);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        FileInfoVO fileInfoVO = list.get(position);
        String pathStr = fileInfoVO.getPath();

        holder.tv_video.setText(getTime(pathStr));
        // Every thumbnail is sized to dip2px(240) by dip2px(120) and stretched with FIT_XY, so
        // frames of any aspect fill the same box.
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                PublicFunction.dip2px(context, 240), PublicFunction.dip2px(context, 120));
        holder.iv_image.setLayoutParams(layoutParam);
        holder.iv_image.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.iv_image.setTag(pathStr);

        // Thumbnail is loaded from the cache on the handler
        Bundle dataBundle = new Bundle();
        dataBundle.putString("path", pathStr);
        // One message is sent for each bind, including the rebinding of a recycled row. The
        // handler sets whatever the cache holds for that path at the time it runs.
        Message message = new Message();
        message.obj = holder.iv_image;
        message.setData(dataBundle);
        mHandler.sendMessage(message);

        // select is unboxed only in remove mode, so it must be non-null then; outside remove mode
        // the checkmark stays hidden whatever its value.
        Boolean select = fileInfoVO.getIsSelected();
        int file_select = View.GONE;
        if (isRemove) {
            if (select) {
                file_select = View.VISIBLE;
            } else {
                file_select = View.GONE;
            }
        } else {
            file_select = View.GONE;
        }

        holder.iv_selected.setVisibility(file_select);

        return view;
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the adapter. A cache miss shows the info_backgound placeholder, so a recycled row
     * never keeps its old bitmap.
     */
    Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message message) {
            Bundle dataBundle = message.getData();
            String pathStr = dataBundle.getString("path", "");
            ImageView iv_image = (ImageView) message.obj;
            String cacheKey = VideoFrameImageLoader.formatVideoUrl(pathStr);
            Bitmap bitmap = videoImageLoader.showCacheBitmap(cacheKey);
            if(bitmap != null){
                iv_image.setImageBitmap(bitmap);
            }else{
                iv_image.setImageResource(R.drawable.info_backgound);
            }
        }


    };

    // Builds the display date and time from the file name
    private String getTime(String path) {
        // A null or empty path is returned as is. When there is no slash, lastIndexOf gives -1, so
        // the whole path is used as the name.
        if (path == null || path.length() == 0) {
            return path;
        }
        String pathStr = path.substring(path.lastIndexOf("/") + 1, path.length());
        String timeString = "";
        if (path.endsWith(".prv")) {
            // For .prv names, the last underscore-separated segment is taken without the
            // extension. Fewer than 14 characters gives an empty label, exactly 14 is read as
            // yyyyMMddHHmmss, and anything longer is parsed as epoch milliseconds.
            timeString = pathStr.split("_")[pathStr.split("_").length - 1].replace(".prv", "");
            if (timeString != null && timeString.length() < 14) {
                timeString = "";
            } else if (timeString == null || timeString.length() <= 0 || timeString.length() != 14) {
                timeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(timeString)));
            } else {
                timeString = handlerViewTime(timeString);
            }
        } else {
            // Other names strip .mp4, .jpeg, .avi and .jpg, with a threshold of 13. A 13-character
            // segment such as x_1234567890123.mp4 is formatted as epoch milliseconds in the
            // default time zone, and exactly 14 goes to handlerViewTime. A non-numeric segment of
            // 13 or more characters other than 14 makes parseLong throw.
            timeString = pathStr.split("_")[pathStr.split("_").length - 1].replace(".mp4", "").replace(".jpeg", "").replace(".avi", "").replace(".jpg", "");
            if (timeString != null && timeString.length() < 13) {
                timeString = "";
            } else if (timeString == null || timeString.length() <= 0 || timeString.length() != 14) {
                timeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(timeString)));
            } else {
                timeString = handlerViewTime(timeString);
            }
        }
        return timeString;
    }

    /**
     * Splits a 14-character string 4-2-2-2-2-2 into yyyy-MM-dd HH:mm:ss without checking its
     * digits, so "12345678901234" becomes "1234-56-78 90:12:34". All six substrings are taken
     * before anything is appended, so a shorter string logs the exception and returns an empty
     * label.
     */
    private String handlerViewTime(String timeStr) {
        StringBuffer buffer = new StringBuffer();
        try {
            String vDate = timeStr.substring(0, 4);
            String vMoon = timeStr.substring(4, 6);
            String vDay = timeStr.substring(6, 8);
            String hours = timeStr.substring(8, 10);
            String minues = timeStr.substring(10, 12);
            String second = timeStr.substring(12, 14);
            buffer.append(vDate);
            buffer.append("-");
            buffer.append(vMoon);
            buffer.append("-");
            buffer.append(vDay);
            buffer.append(" ");
            buffer.append(hours);
            buffer.append(":");
            buffer.append(minues);
            buffer.append(":");
            buffer.append(second);
        } catch (Exception e) {
            Log.e("VideoRecodeAdater", e.getMessage(), e);
        }
        return buffer.toString();
    }

    class ViewHolder {
        ImageView iv_image;
        TextView tv_video;
        ImageView iv_selected;
    }
}
