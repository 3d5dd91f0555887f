/*
 * Lists recorded files for a DownloadActivity, showing each file's name, its duration or start
 * time, its size in megabytes and its download state, plus a progress bar while the download runs.
 * Each bind attaches a MyOnClickListener to the row's download icon. Tapping a file not yet
 * downloaded records the item and position on the activity and opens an operation dialog, whose
 * buttons are served by the same listener class. The open dialog is kept in fileOperate, shared by
 * all rows, and the preview, download and ok branches dismiss and clear it when they finish.
 */
package com.velleno.vstream.adapter;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DownloadActivity;
import com.velleno.vstream.entity.DownLoadVO;
import com.velleno.vstream.utils.DateConvertUtils;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class PlaybackFileAdapter extends BaseAdapter {

    private List<DownLoadVO> list;
    /**
     * The operation dialog opened from a row's icon, or null when none is open; every listener
     * instance writes and clears this one field.
     */
    private AlertDialog fileOperate;
    private DownloadActivity activity;


    public PlaybackFileAdapter(DownloadActivity activity, List<DownLoadVO> list) {
        this.list = list;
        this.activity = activity;
    }

    public void update(List<DownLoadVO> list){
        this.list=list;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_playback_download_list,parent, false);
            holder.tv_file_name = (TextView) convertView.findViewById(R.id.tv_file_name);
            holder.tv_download = (TextView) convertView.findViewById(R.id.tv_download);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);
            holder.iv_download = (ImageView) convertView.findViewById(R.id.iv_download);
            holder.sb_input_progress = (SeekBar) convertView.findViewById(R.id.sb_input_progress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DownLoadVO p = this.list.get(position);
        String fileName = p.getFileName();
        holder.tv_file_name .setText(fileName);
        String progress = p.getProgress();
        // progress is a numeric string, and the bar shows only while it is below 99: "45" shows a
        // bar at 45, while "99", "100", null or empty hide it. A non-numeric value makes parseInt
        // throw.
        if(p.getProgress() != null && p.getProgress().length() > 0 && Integer.parseInt(progress) < 99){
            holder.sb_input_progress.setProgress(Integer.parseInt(progress));
            holder.sb_input_progress.setVisibility(View.VISIBLE);
        } else {
            holder.sb_input_progress.setVisibility(View.GONE);
        }

        // The defaults describe the not-downloaded state. downloadType "1" turns the text black
        // and hides the icon, "2" swaps in the downloading icon, and any other value, null
        // included, keeps the defaults.
        String downloadState = activity.getString(R.string.playback_no_download);
        int color = activity.getResources().getColor(R.color.gray_most);
        int downloadIcon = R.drawable.download_icon;
        holder.iv_download.setVisibility(View.VISIBLE);
        String downloadType = p.getDownloadType();
        if("1".equals(downloadType)){
            downloadState = activity.getString(R.string.playback_downloaded);
            color = activity.getResources().getColor(R.color.black);
            holder.iv_download.setVisibility(View.GONE);
        } else if("2".equals(downloadType)){
            downloadState = activity.getString(R.string.playback_downloading);
            color = activity.getResources().getColor(R.color.gray_most);
            downloadIcon = R.drawable.downloading;
        }
        holder.iv_download.setImageDrawable(activity.getResources().getDrawable(downloadIcon));
        holder.tv_download.setTextColor(color);
        holder.tv_download.setText(downloadState);
        DecimalFormat df = new DecimalFormat("0.00");//格式化小数
        // size holds a byte count as text; dividing by 1048576 and formatting to two decimals
        // turns "5242880" into "5.00M". A null or non-numeric size makes parseFloat throw.
        Float size = Float.parseFloat(p.getSize());
        String num = df.format(size/(1024*1024));
        String sizeStr = num+"M";
        Date startDate = DateConvertUtils
                .convertStrByDate(p.getStartTime(),"yyyyMMdd HH:mm:ss");
        String startTime = p.getStartTime() ;
        // With a stop time the row shows the duration as mm:ss, otherwise the raw start-time
        // string; both times are parsed with the pattern "yyyyMMdd HH:mm:ss".
        if(p.getStopTime() != null && p.getStopTime().length() > 0){
            Date stopDate = DateConvertUtils
                    .convertStrByDate(p.getStopTime(),"yyyyMMdd HH:mm:ss");

            long between = stopDate.getTime() - startDate.getTime(); //时间差
            // Minutes are not reduced modulo 60, so a 125,000 ms gap gives "02:05" and a 75-minute
            // gap gives "75:00".
            long minute=between/(60 * 1000); //分钟
            long second=between /1000 % 60; //秒
            String minStr = minute < 10 ? "0" + minute : String.valueOf(minute);
            String secStr = second < 10 ? "0" + second : String.valueOf(second);
            startTime = minStr +":"+ secStr;
        }
        holder.tv_time.setText(startTime);
        holder.tv_size.setText(sizeStr);

        // Each bind creates a new listener holding this row's holder, item and position, so a
        // recycled row's icon acts on the item it currently shows.
        holder.iv_download.setOnClickListener(new MyOnClickListener(holder,p,position));

        return convertView;
    }

    /**
     * Serves both the row icon and the dialog's buttons, picking the action from the clicked
     * view's id; the dialog gets its own instance built with the same holder, item and position.
     */
    class MyOnClickListener implements View.OnClickListener {
        private ViewHolder holder;
        private DownLoadVO download ;
        private int position ;

        public MyOnClickListener(ViewHolder holder,DownLoadVO download,int position) {
            this.holder = holder;
            this.download = download;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_preview://播放
                    // With fileType 1 the preview is refused with a toast, and the dialog stays
                    // open.
                    if(activity.fileType == 1){
                        Toast.makeShort(activity,activity.getString(R.string.playback_no_download));
                        return;
                    }
                    activity.preview();
                    if (fileOperate != null) {
                        fileOperate.dismiss();
                        fileOperate = null;
                    }
                    break;
                case R.id.tv_download://下载
                    // The item is marked as downloading before the activity starts the download,
                    // so the next rebind shows the downloading state. isStartDownload stays false:
                    // set here, the first START_DOWNLOAD reply would start the same file a second time.
                    download.setDownloadType("2");
                    activity.btnDownload(download);
                    if (fileOperate != null) {
                        fileOperate.dismiss();
                        fileOperate = null;
                    }
                    break;
                case R.id.iv_download:
                    // Only downloadType "0" opens the dialog; null and every other value ignore
                    // the tap. The activity's downloadVO and downloadPostion are set before the
                    // dialog is shown.
                    if("0".equals(download.getDownloadType())) {//未下载
                        activity.downloadVO = download;
                        activity.downloadPostion = position;
                        fileOperate = DownloadActivity.dialogOperate(activity,download.getFileName(),new MyOnClickListener(holder,download,position));
                    }
                    break;
                // Closes the dialog and does nothing else.
                case R.id.btn_ok:
                    if (fileOperate != null) {
                        fileOperate.dismiss();
                        fileOperate = null;
                    }
                    break;
            }
        }
    }

    class ViewHolder {
        TextView tv_file_name;
        TextView tv_time;
        TextView tv_download;
        TextView tv_size;
        ImageView iv_download;
        SeekBar sb_input_progress;

    }


}
