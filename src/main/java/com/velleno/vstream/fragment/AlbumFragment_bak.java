/*
 * Album fragment with two tabs, images and video, each with its own ListView and adapter, both
 * built over one shared DevListVO list. GroupDeviceTask fetches the account's groups over HTTP. On
 * completion it rebuilds the shared list with one entry per FList device followed by one type-2
 * entry per group, then pushes the list to both adapters. Tab selection sets type, and onItemClick
 * uses it to open either AlbumActivity or VideoActivity for the tapped row. setUpView relies on
 * initView having already found both ListViews.
 */
package com.velleno.vstream.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.AlbumActivity;
import com.velleno.vstream.activity.VideoActivity;
import com.velleno.vstream.adapter.AlbumAdapter;
import com.velleno.vstream.adapter.PlaybackAdapter;
import com.velleno.vstream.entity.DevListVO;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumFragment_bak extends BaseFragment implements AdapterView.OnItemClickListener,View.OnClickListener{
	private ListView lv_album_device;
	private ListView lv_video_device;
	private AlbumAdapter albumAdapter;
	private PlaybackAdapter videoAdapter;
	/**
	 * This list is cleared and refilled in place, and the same reference is passed to both
	 * adapters.
	 */
	private List<DevListVO> list = new ArrayList<DevListVO>();
	private static final String TAG = AlbumFragment_bak.class.getSimpleName();
	private SharedPreferences session;
	/**
	 * start and limit are passed to loadDevInfo, but the request sends only account and sn.
	 */
	private Integer start = 0;
	private Integer limit = 10;
	private ProgressDialog pd;
	/**
	 * Set in initView; onPostExecute dismisses pd only while this flag is true.
	 */
	private boolean progressShow = false;
	private final static int ALBUM_TYPE = 0;
	private final static int VIDEO_TYPE = 1;
	private int type = ALBUM_TYPE;
	
	private LinearLayout ll_image,ll_video;
	private TextView tv_image,tv_video,tv_image_line,tv_video_line;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_album, container, false);
	}
	@Override
	protected void initView() {
		hideLeftOperate();
		hideRightOperate();
		this.ll_image = (LinearLayout)getView().findViewById(R.id.ll_image);
		this.tv_image = (TextView)getView().findViewById(R.id.tv_image);
		this.tv_image_line = (TextView)getView().findViewById(R.id.tv_image_line);
		this.ll_video = (LinearLayout)getView().findViewById(R.id.ll_video);
		this.tv_video = (TextView)getView().findViewById(R.id.tv_video);
		this.tv_video_line = (TextView)getView().findViewById(R.id.tv_video_line);
		ll_image.setOnClickListener(this);
		ll_video.setOnClickListener(this);

		session = PreferenceManager.getDefaultSharedPreferences(getActivity());
		lv_album_device = (ListView)getView().findViewById(R.id.lv_album_device);
		lv_album_device.setOnItemClickListener(this);
		progressShow = true;
		pd = Utils.loading(getActivity(), getString(R.string.data_loading));
		// The video ListView must be found before selectedImage runs, since selectedImage hides
		// it.
		initViewVideo();
		selectedImage();
	}
	@Override
	public void onClick(View v) {
		if(Utils.isFastDoubleClick()){
			return;
		}
		switch (v.getId()) {
			case R.id.ll_image:
				selectedImage();
				break;
			case R.id.ll_video:
				selectedVideo();
				break;
			
		}
	}
	private void selectedImage(){
		// type decides which activity onItemClick opens.
		type = ALBUM_TYPE;
		tv_image.setSelected(true);
		tv_video.setSelected(false);
		tv_image_line.setBackgroundColor(getResources().getColor(R.color.tab_red));
		tv_video_line.setBackgroundColor(getResources().getColor(R.color.gray_middle));
		tv_page_title.setText(getString(R.string.album_title));
		lv_album_device.setVisibility(View.VISIBLE);
		lv_video_device.setVisibility(View.GONE);
	}
	private void selectedVideo(){
		type = VIDEO_TYPE;
		tv_image.setSelected(false);
		tv_video.setSelected(true);
		tv_image_line.setBackgroundColor(getResources().getColor(R.color.gray_middle));
		tv_video_line.setBackgroundColor(getResources().getColor(R.color.tab_red));
		tv_page_title.setText(getString(R.string.my_video));
		lv_album_device.setVisibility(View.GONE);
		lv_video_device.setVisibility(View.VISIBLE);
	}
	@Override
	protected void setUpView() {
		albumAdapter = new AlbumAdapter(getActivity(), list);
		lv_album_device.setAdapter(albumAdapter);
		videoAdapter = new PlaybackAdapter(getActivity(), list);
		lv_video_device.setAdapter(videoAdapter);
		loadDevInfo(start, limit);
		selectedImage();
	}
	
	private void initDeviceList(){
		List<DeviceVO> tempList = FList.getInstance().list();
		for (DeviceVO deviceVO : tempList) {
			String deviceId = deviceVO.getDid();
			//DID第6位为N时type=1
			int type = 0;
			if(!Tools.isEmpty(deviceId)){
				if(deviceId.substring(5, 6).toUpperCase().equals("N")){
					type = 1;
				}
			}
			DevListVO vo = new DevListVO();
			// Both id and did hold the device DID; onItemClick sends getId as the "DID" extra.
			vo.setId(deviceVO.getDid());
			vo.setDid(deviceVO.getDid());
			vo.setName(deviceVO.getName());
			vo.setType(type);
			list.add(vo);
		}
	}

	public void initTask(String conds){
		final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
	            @Override
	            public void run() {
	            	// With the default limit of 10, start becomes 11.
	            	start = limit + 1;
	            	loadDevInfo(start,limit);
	            }
        };
        handler.postDelayed(runnable, 2000);
	}
	
	public void loadDevInfo(int start,int limit) {	
		// Each call starts a separate task; overlapping tasks each clear and refill the shared
		// list.
		new GroupDeviceTask().execute();
	}
	
	/**
	 *  查询账号下的分组及其设备
	 */
	class GroupDeviceTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("http://erp.cloudhost.example:8080/p6s/api/mgr/group/findGroup");
			
			JSONObject jsonobject = new JSONObject();
			try {
				// The account comes from default SharedPreferences and is empty if none is stored.
				String account = session.getString("account", "");
				jsonobject.accumulate("account",account);
				jsonobject.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
			// onPostExecute treats a null result as a network or server error.
			return HttpOperate.requestGet(stringBuffer.toString(), jsonobject.toString());
		}
		
		@Override
	    protected void onPostExecute(Object result) {
			if(progressShow){
				pd.dismiss();
			}
			// Devices are re-added before the result is checked, but the adapters are notified
			// only after a response with code "0" parses fully.
			list.clear();
			initDeviceList();
	    	if(result==null){
	    		//网络异常或者服务器异常
				Toast.makeShort(getActivity(), getString(R.string.server_data_exception));
	    		return;
	    	}
	    	try {
	    		JSONObject jSONObject = new JSONObject(result.toString());
	    		String isSuccess = jSONObject.getString("code");
	    		// Any code other than "0" ends silently, with no toast.
	    		if(!"0".equals(isSuccess)){
	    			return;
	    		}
	    		JSONArray jsonArray = jSONObject.getJSONArray("data");
	    		for (int i = 0; i < jsonArray.length(); i++) {
		    		DevListVO groupVO = new DevListVO();
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String name = jsonObject.getString("name");
					int id = jsonObject.getInt("id");
					List<DevListVO> ldtos = new ArrayList<DevListVO>();
					JSONArray devicelist = jsonObject.getJSONArray("devices");
					for (int j = 0; j < devicelist.length(); j++) {
						DevListVO dtos = new DevListVO();
						JSONObject dto = devicelist.getJSONObject(j);
						int gid = dto.getInt("gid");
						String alias = dto.getString("alias");
						String channel = dto.getString("channel");
						String did = dto.getString("did");
						dtos.setName(alias);
						dtos.setDid(did);
						dtos.setChannel(channel);
						// Each nested device entry stores its gid as its id.
						dtos.setId(String.valueOf(gid));
						ldtos.add(dtos);
					}
					groupVO.setName(name);
					// A group's id and did both hold its numeric id as a string; for example, id 7
					// gives "7" for both. Type 2 marks the entry as a group.
					groupVO.setId(String.valueOf(id));
					groupVO.setDid(String.valueOf(id));
					groupVO.setList(ldtos);
					groupVO.setType(2);
					list.add(groupVO);
	    		}
	    		albumAdapter.update(list);
	    		videoAdapter.update(list);
			}catch (Exception e) {
				// A malformed response is logged, and neither adapter is updated.
				Log.e(TAG, e.toString(), e);
			}
	    }
	    
	}	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(Utils.isFastDoubleClick()){
			return;
		}
		Intent intent ;
		DevListVO vo ;
		switch (type) {
			case ALBUM_TYPE:
				// For device rows getId is the DID; for group rows it is the group id.
				vo = list.get(position);
		    	String id_ = vo.getId();
		    	String name = vo.getName();
		    	intent = new Intent(getActivity(), AlbumActivity.class);
		    	intent.putExtra("DID", id_);
		    	intent.putExtra("name", name);
		        getActivity().startActivity(intent);
				break;
			case VIDEO_TYPE:
				vo = list.get(position);
		    	String did = vo.getId();
		    	String devname = vo.getName();
		    	intent = new Intent(getActivity(), VideoActivity.class);
		    	intent.putExtra("DID",did);
		    	intent.putExtra("name",devname);
		    	getActivity().startActivity(intent);
				break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//刷新数据
		if(albumAdapter!=null){
			loadDevInfo(0, 10);	
		}
	}
	
	protected void initViewVideo() {
		lv_video_device = (ListView)getView().findViewById(R.id.lv_video_device);
		lv_video_device.setOnItemClickListener(this);
	}

	public void initTaskVideo(String conds){
		final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
	            @Override
	            public void run() {
	            	// Rebinds the video list after 2 seconds without fetching anything new.
	            	start = limit + 1;
	            	videoAdapter.update(list);
	            }
        };
        handler.postDelayed(runnable, 2000);
	}
}
