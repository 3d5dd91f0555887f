/*
 * Builds a paged grid of video cells inside a host LinearLayout, then switches which page, row and
 * cell are shown. createFourMonitor must run first. It gives every view a fixed id made of a base
 * constant plus an index: the page number for page and row layouts, the global cell number for
 * cell parts. Every other public method finds its views again through activity.findViewById with
 * those same sums, so count and formatNum must match the values used at creation. Each page is a
 * vertical layout of two rows of two cells when formatNum is 4, or three rows of three when it is
 * 9. viewSingle and viewMore switch between one-cell and whole-page display (their Old variants
 * first blank everything through hideAllView), isSelectedChannel moves the highlight border and
 * fullScreenView resizes the pages.
 */
package com.velleno.vstream.widget.device;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.ChannelVO;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加、显示和关闭通道（视窗）
 */
public class MonitorView {
	/**
	 * Base ids for the row layouts of each page; the page index is added, so pages up to 99 keep
	 * the three ranges apart (12000 + 100 would reach 12100).
	 */
	public final static int FORMAT_UP_ID = 12000;	//上面层布局id
	public final static int FORMAT_DOWN_ID = 12100;//下面层布局id
	public final static int FORMAT_BUTTOM_ID = 12200;//底部ID

	public final static int MAIN_ID = 11000;	//垂直方向总布局Id(含上面、下面、头部、监控)
	/**
	 * MONITOR_ID, MONITOR_RL_ID, HEADER_ID, PROGRESSBAR_ID and TEXT_ID take the global cell index,
	 * so cell indices must stay below 1000 for the ranges 13000 to 17999 not to overlap; MAIN_ID
	 * takes the page index.
	 */
	public final static int MONITOR_ID = 14000;
	public final static int MONITOR_RL_ID = 13000;
	public final static int HEADER_ID = 15000;
	public final static int PROGRESSBAR_ID = 16000;
	public final static int TEXT_ID = 17000;

	/**
	 * Screen size in density-independent units, written only by getScreenWidth.
	 */
	private int singleWidth;
	private int singleHeight;

	/**
	 * Host activity: every view is created with it as context and found again through its
	 * findViewById, so the grid must be attached to this activity's content.
	 */
	private Activity activity;

	public MonitorView(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Divides the pixel size by density, e.g. a width of 1080 at density 3.0 stores 360 in
	 * singleWidth.
	 */
	private void getScreenWidth() {
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);

		int width = dm.widthPixels;
		int height = dm.heightPixels;
		float density = dm.density;
		int densityDpi = dm.densityDpi;

		singleWidth = (int) (width / density);
		singleHeight = (int) (height / density);
	}

	/**
	 * 创建"+"视窗
	 * @param formatLayout 主界面的布局
	 * @param position 需要+的位置
	 */
	public List<Monitor> createFourMonitor(LinearLayout formatLayout, List<ChannelVO> channelList,
										   int position, int count, int formatNum) {
		// Builds count / formatNum pages, adds each to formatLayout in order and returns every
		// Monitor in cell order, so list index equals cell index and id offset. Integer division
		// drops a partial page: count 10 with formatNum 4 builds 2 pages, cells 0 to 7. Cells past
		// the end of channelList get a null DID, channel 0, the default label and a hidden
		// progress bar.
		int listSize = channelList.size();
		List<Monitor> monitorList = new ArrayList<Monitor>();
		int formatCount = count / formatNum;	//format总个数
		for (int row = 0; row < formatCount; row++) {
			int visible = View.GONE;
			// The page holding cell position starts visible; every other page starts GONE.
			if(row == position / formatNum){
				visible = View.VISIBLE;
			}
			// Each page takes its height from formatLayout's LayoutParams, so the host layout must
			// already have LayoutParams set.
			LinearLayout mainLayout = addMainLL(row, visible, formatLayout.getLayoutParams().height);
			LinearLayout formatUpLayout = addFormatLL(row, FORMAT_UP_ID, visible);
			LinearLayout formatDownLayout = addFormatLL(row, FORMAT_DOWN_ID, visible);
			// The bottom row is always built but is attached only for nine-cell pages.
			LinearLayout formatButtomLayout = addFormatLL(row, FORMAT_BUTTOM_ID, visible);

			// Cells of page row run from row * formatNum to (row + 1) * formatNum - 1; e.g. page 1
			// of a four-cell grid holds cells 4 to 7.
			for (int pix = row * formatNum; pix < formatNum * (row + 1); pix++) {
				RelativeLayout monitorLayout = addRelative(pix, visible);
				// Only the initially selected cell gets the border drawable; the others keep the
				// white background set in addRelative.
				if(pix == position){
					monitorLayout.setBackground(activity.getResources().getDrawable(R.drawable.border_device_color));
				}
				String did = null;
				String channelName = null;
				int channel = 0;
				// The spinner follows page visibility, but is forced GONE for cells that have no
				// channel.
				int isVisibleProgressBar = visible;//显示进度条
				//用户真实选定的通道
				if (listSize > pix) {
					ChannelVO channelVo = channelList.get(pix);
					did = channelVo.getDid();
					channel = channelVo.getChannel();
					channelName = channelVo.getName();
				}else{
					isVisibleProgressBar = View.GONE;
				}

				// Children are added in this order, so the header background is drawn over the
				// video, and the spinner and label over both.
				Monitor monitor = addMonitor(pix, did, channel, visible);
				monitorLayout.addView(monitor);

				TextView headerView = addHeaderView(pix, visible);
				monitorLayout.addView(headerView);

				ProgressBar ProgressBar = addProgressBar(pix, isVisibleProgressBar);
				monitorLayout.addView(ProgressBar);

				// channelName may be null here; addText then falls back to a numbered label.
				TextView textView = addText(pix, channelName, visible);
				monitorLayout.addView(textView);

				// pix % formatNum is the slot within the page: for four cells, slots 0-1 go to the
				// top row and 2-3 to the lower one; for nine, slots 0-2, 3-5 and 6-8 fill the
				// three rows. Any other formatNum leaves the cell in no row, though its Monitor is
				// still returned.
				if (formatNum == 4) {
					if (pix % formatNum < 2) {//up
						formatUpLayout.addView(monitorLayout);
					} else if (pix % formatNum >= 2) {//down
						formatDownLayout.addView(monitorLayout);
					}
				} else if (formatNum == 9) {
					if (pix % formatNum < 3) {
						formatUpLayout.addView(monitorLayout);
					} else if (pix % formatNum < 6) {
						formatDownLayout.addView(monitorLayout);
					} else {
						formatButtomLayout.addView(monitorLayout);
					}
				}
				monitorList.add(monitor);
			}
			// Rows are added top to bottom; for four-cell pages the bottom row stays detached, so
			// a later lookup of its id finds nothing.
			mainLayout.addView(formatUpLayout);
			mainLayout.addView(formatDownLayout);
			if (9 == formatNum) {
				mainLayout.addView(formatButtomLayout);
			}
			formatLayout.addView(mainLayout);
		}

		return monitorList;
	}

	/**
	 * 单窗口显示
	 */
	public void viewSingle(int position, int count, boolean isOnLineDevice, int formatNum) {
		// Shows only the cell at position, stretched over its page. Every cell on every page is
		// set: the chosen one visible with zoom on, all others GONE with zoom off. Example for
		// formatNum 9 and position 13: order 1, pos 4, so page 1 and its middle row stay visible
		// while all other rows and pages are hidden; because GONE siblings take no space, the
		// weighted row and cell fill the page.
		int formatCount = count / formatNum;
		int order = position / formatNum;
		int pos = position % formatNum;

		for (int row = 0; row < formatCount; row++) {
			View mainLayout = activity.findViewById(MAIN_ID + row);
			View formatUpLayout = activity.findViewById(FORMAT_UP_ID + row);
			View formatDownLayout = activity.findViewById(FORMAT_DOWN_ID + row);
			// The bottom row is looked up only for nine-cell grids; for four it stays null, which
			// selects the two-row branch below.
			View formatButtomLayout = null;

			if (9 == formatNum) {
				formatButtomLayout = activity.findViewById(FORMAT_BUTTOM_ID + row);
			}

			for (int i = row * formatNum; i < formatNum * (row + 1); i++) {
				View monitorLayout = activity.findViewById(MONITOR_RL_ID + i);
				Monitor monitor = (Monitor) activity.findViewById(MONITOR_ID + i);
				View headerView = activity.findViewById(HEADER_ID + i);
				View progressBar = activity.findViewById(PROGRESSBAR_ID + i);
				View textView = activity.findViewById(TEXT_ID + i);
				if (position == i) {
					monitor.setVisibility(View.VISIBLE);
					monitor.support_zoom = true;
					// The spinner shows only when isOnLineDevice is true.
					progressBar.setVisibility(isOnLineDevice ? View.VISIBLE : View.GONE);
					monitorLayout.setVisibility(View.VISIBLE);
				} else {
					monitor.setVisibility(View.GONE);
					monitorLayout.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					monitor.support_zoom = false;
				}
				// Headers are hidden and labels made visible for every cell; labels of hidden
				// cells stay out of view because their parent cell is GONE.
				headerView.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
			}
            if(order == row){
                if(formatButtomLayout != null){
                    // pos 0-2 keeps the top row, 3-5 the middle (FORMAT_DOWN) row and 6-8 the
                    // bottom row.
                    if(pos < 3){
                        formatUpLayout.setVisibility(View.VISIBLE);
                        formatDownLayout.setVisibility(View.GONE);
                        formatButtomLayout.setVisibility(View.GONE);
                    }else if(pos >= 3 && pos < 6){
                        formatUpLayout.setVisibility(View.GONE);
                        formatDownLayout.setVisibility(View.VISIBLE);
                        formatButtomLayout.setVisibility(View.GONE);
                    }else{
                        formatUpLayout.setVisibility(View.GONE);
                        formatDownLayout.setVisibility(View.GONE);
                        formatButtomLayout.setVisibility(View.VISIBLE);
                    }
                }else {
                    // Four-cell grid: pos 0-1 is the top row and 2-3 the lower one.
                    if (pos < 2) {
                        formatUpLayout.setVisibility(View.VISIBLE);
                        formatDownLayout.setVisibility(View.GONE);
                    } else {
                        formatUpLayout.setVisibility(View.GONE);
                        formatDownLayout.setVisibility(View.VISIBLE);
                    }
                }
                mainLayout.setVisibility(View.VISIBLE);
            }else{
                formatUpLayout.setVisibility(View.GONE);
                formatDownLayout.setVisibility(View.GONE);
                if(formatButtomLayout != null){
                    formatButtomLayout.setVisibility(View.GONE);
                }
                mainLayout.setVisibility(View.GONE);
            }
		}
	}

	/**
	 * 单窗口显示
	 */
	public void viewSingleOld(int position, int count, boolean isOnLineDevice, int formatNum) {
		// Resets every page through hideAllView first, then makes visible only the chain from page
		// to row to cell at position, so nothing from an earlier display remains; the header stays
		// hidden.
		hideAllView(count, formatNum);

		int order = position / formatNum;
		// channel here is the slot inside the page, e.g. position 7 with formatNum 4 gives order 1
		// and slot 3, in the lower row.
		int channel = position % formatNum;

		LinearLayout mainLayout = (LinearLayout) activity.findViewById(MAIN_ID + order);
		LinearLayout formatLayout = null;
		if (9 == formatNum) {
			if (channel < 3) {//up
				formatLayout = (LinearLayout) activity.findViewById(FORMAT_UP_ID + order);
			} else if (channel < 6) {//middle
				formatLayout = (LinearLayout) activity.findViewById(FORMAT_DOWN_ID + order);
			} else {//down
				formatLayout = (LinearLayout) activity.findViewById(FORMAT_BUTTOM_ID + order);
			}
		} else {
			if (channel < 2) {//up
				formatLayout = (LinearLayout) activity.findViewById(FORMAT_UP_ID + order);
			} else {//down
				formatLayout = (LinearLayout) activity.findViewById(FORMAT_DOWN_ID + order);
			}
		}

		RelativeLayout monitorLayout = (RelativeLayout) activity.findViewById(MONITOR_RL_ID + position);
		Monitor monitor = (Monitor) activity.findViewById(MONITOR_ID + position);
		ProgressBar progressBar = (ProgressBar) activity.findViewById(PROGRESSBAR_ID + position);
		TextView textView = (TextView) activity.findViewById(TEXT_ID + position);

		mainLayout.setVisibility(View.VISIBLE);
		formatLayout.setVisibility(View.VISIBLE);
		monitorLayout.setVisibility(View.VISIBLE);

		monitor.support_zoom = true;
		monitor.setVisibility(View.VISIBLE);
		textView.setVisibility(View.VISIBLE);
		// A null or empty DID marks a cell with no channel: the info_backgound bitmap goes to the
		// monitor through updateMoreVFrame in place of video, and the spinner is hidden.
		String did = monitor.getDID();

		//没有设备时显示默认背景并隐藏进度条
		if (did == null || "".equals(did)) {
			Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.info_backgound);
			monitor.updateMoreVFrame(did, position, bmp);
			progressBar.setVisibility(View.GONE);
		} else {
			// For offline devices the spinner stays GONE, as hideAllView left it.
			if(isOnLineDevice){
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 多窗口显示
	 */
	public void viewMore(int position, int count, boolean isOnLineDevice, int formatNum) {

		// Shows the whole page that contains position. On that page each cell and label is shown,
		// with the video for cells that have a DID and the header placeholder over cells that do
		// not. Every other page has all its parts hidden and zoom switched off.
		int formatCount = count / formatNum;
		int order = position / formatNum;
		for (int row = 0; row < formatCount; row++) {
			View mainLayout = activity.findViewById(MAIN_ID + row);
			View formatUpLayout = activity.findViewById(FORMAT_UP_ID + row);
			View formatDownLayout = activity.findViewById(FORMAT_DOWN_ID + row);
			View formatButtomLayout = null;

			if (9 == formatNum) {
				formatButtomLayout = activity.findViewById(FORMAT_BUTTOM_ID + row);
			}

			for (int i = row * formatNum; i < formatNum * (row + 1); i++) {
				View monitorLayout = activity.findViewById(MONITOR_RL_ID + i);
				Monitor monitor = (Monitor) activity.findViewById(MONITOR_ID + i);
				View headerView = activity.findViewById(HEADER_ID + i);
				View progressBar = activity.findViewById(PROGRESSBAR_ID + i);
				View textView = activity.findViewById(TEXT_ID + i);

				if(order == row){
					// A non-empty DID shows the video, and the spinner only for online devices.
					String did = monitor.getDID();
					if(did != null && !"".equals(did)) {
						progressBar.setVisibility(isOnLineDevice ? View.VISIBLE : View.GONE);
						headerView.setVisibility(View.GONE);
						monitor.setVisibility(View.VISIBLE);
					}else {
						BitmapFactory.decodeResource(activity.getResources(), R.drawable.info_backgound);
						progressBar.setVisibility(View.GONE);
						headerView.setVisibility(View.VISIBLE);
						monitor.setVisibility(View.GONE);
					}
					textView.setVisibility(View.VISIBLE);
					monitorLayout.setVisibility(View.VISIBLE);
				}else{
					monitor.setVisibility(View.GONE);
					headerView.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					textView.setVisibility(View.GONE);
					monitorLayout.setVisibility(View.GONE);
					monitor.support_zoom = false;
				}
			}
            // All rows of the chosen page are shown, the bottom one only when it exists (nine-cell
            // grids).
            if(order == row){
				formatUpLayout.setVisibility(View.VISIBLE);
    			formatDownLayout.setVisibility(View.VISIBLE);
				if(formatButtomLayout != null)
					formatButtomLayout.setVisibility(View.VISIBLE);
            	mainLayout.setVisibility(View.VISIBLE);
            }else{
				formatUpLayout.setVisibility(View.GONE);
    			formatDownLayout.setVisibility(View.GONE);
				if(formatButtomLayout != null)
					formatButtomLayout.setVisibility(View.GONE);
    			mainLayout.setVisibility(View.GONE);
            }
		}
	}

	/**
	 * 多窗口显示
	 */
	public void viewMoreOld(int position, int count, boolean isOnLineDevice, int formatNum) {
		//初始化所有的窗口UI
		hideAllView(count, formatNum);
		// After the reset, order selects the page holding position, and its main layout and every
		// row are made visible; then each of its cells is shown, e.g. position 5 with formatNum 4
		// shows cells 4 to 7.
		int order = position / formatNum;
		//显示不同类型布局
		LinearLayout mainLayout = (LinearLayout) activity.findViewById(MAIN_ID + order);
		LinearLayout formatUpLayout = (LinearLayout) activity.findViewById(FORMAT_UP_ID + order);
		LinearLayout formatDownLayout = (LinearLayout) activity.findViewById(FORMAT_DOWN_ID + order);
		mainLayout.setVisibility(View.VISIBLE);
		formatUpLayout.setVisibility(View.VISIBLE);
		formatDownLayout.setVisibility(View.VISIBLE);
		if (9 == formatNum) {
			LinearLayout formatButtomLayout = (LinearLayout) activity.findViewById(FORMAT_BUTTOM_ID + order);
			formatButtomLayout.setVisibility(View.VISIBLE);
		}

		for (int i = (order * formatNum); i < (order + 1) * formatNum; i++) {
			String did = null;
			RelativeLayout monitorLayout = (RelativeLayout) activity.findViewById(MONITOR_RL_ID + i);
			Monitor monitor = (Monitor) activity.findViewById(MONITOR_ID + i);
			ProgressBar progressBar = (ProgressBar) activity.findViewById(PROGRESSBAR_ID + i);
			TextView textView = (TextView) activity.findViewById(TEXT_ID + i);

			monitorLayout.setVisibility(View.VISIBLE);
			monitor.setVisibility(View.VISIBLE);
			textView.setVisibility(View.VISIBLE);
			// Cells without a DID get the info_backgound bitmap drawn into the monitor instead of
			// the header view, and their spinner stays hidden.
			did = monitor.getDID();

			if (did == null || "".equals(did)) {
				monitor.updateMoreVFrame(did, i,
						BitmapFactory.decodeResource(activity.getResources(), R.drawable.info_backgound));
				progressBar.setVisibility(View.GONE);
			} else {
				if(isOnLineDevice) {
					progressBar.setVisibility(View.VISIBLE);//如果是在线设备则显示，离线则不显示进度条
				}
			}
		}
	}

	/**
	 * 返回子视图
	 */
	public View findView(int layoutId, int index) {
		// Finds a view by base plus index, e.g. findView(MONITOR_RL_ID, 6) looks up id 13006;
		// returns null when the activity holds no such view.
		return activity.findViewById(layoutId + index);
	}

	/**
	 * 全屏视图显示
	 */
	public void fullScreenView(int count, boolean full, int formatNum) {
		// Sets every page's height to MATCH_PARENT when full, otherwise to R.dimen.device_img_h in
		// pixels from getDimension; the new params carry no gravity, unlike those set in
		// addMainLL.
		int formatCount = count / formatNum;
		for (int row = 0; row < formatCount; row++) {
			LinearLayout mainLayout = (LinearLayout) activity.findViewById(MAIN_ID + row);
			int layoutHeight;
			if (full) {
				layoutHeight = LinearLayout.LayoutParams.MATCH_PARENT;
			} else {
				layoutHeight = (int) activity.getResources().getDimension(R.dimen.device_img_h);
			}
			mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					layoutHeight));
		}

	}

	/**
	 * ---判断被选择的通道
	 * position-被选择的通道号
	 */
	public void isSelectedChannel(int position, int formatNum){
		// Touches only the page that contains position: position 6 with formatNum 4 gives page 1,
		// start 4, cells 4 to 7; cell 6 gets the border drawable and the rest a white background.
		int count = position / formatNum;//第几个一整块的监控
		int start = count * formatNum;//第一个Monitor的标号
		for(int i = start; i < start + formatNum; i++){
			RelativeLayout monitorLayout = (RelativeLayout) findView(MONITOR_RL_ID, i);
			if(i == position){
				monitorLayout.setBackground(activity.getResources().getDrawable(R.drawable.border_device_color));
			}else{
				monitorLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
			}
		}
	}

	/**
	 * 隐藏所有的窗口UI
	 */
	private void hideAllView(int count, int formatNum) {

		// Sets every cell part, row and page to GONE and turns zoom off on each Monitor, giving
		// viewSingleOld and viewMoreOld a blank state to build on.
		int formatCount = count / formatNum;
		for (int row = 0; row < formatCount; row++) {
			View mainLayout = activity.findViewById(MAIN_ID + row);
			View formatUpLayout = activity.findViewById(FORMAT_UP_ID + row);
			View formatDownLayout = activity.findViewById(FORMAT_DOWN_ID + row);
			// For four-cell grids this bottom-row lookup finds no attached view, which is why it
			// is used only when formatNum is 9.
			View formatButtomLayout = activity.findViewById(FORMAT_BUTTOM_ID + row);

			for (int i = row * formatNum; i < formatNum * (row + 1); i++) {
				View monitorLayout = activity.findViewById(MONITOR_RL_ID + i);
				Monitor monitor = (Monitor) activity.findViewById(MONITOR_ID + i);
				View headerView = activity.findViewById(HEADER_ID + i);
				View progressBar = activity.findViewById(PROGRESSBAR_ID + i);
				View textView = activity.findViewById(TEXT_ID + i);

				monitor.setVisibility(View.GONE);
				headerView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				textView.setVisibility(View.GONE);
				monitorLayout.setVisibility(View.GONE);
				monitor.support_zoom = false;
			}

			formatUpLayout.setVisibility(View.GONE);
			formatDownLayout.setVisibility(View.GONE);
			if (9 == formatNum) {
				formatButtomLayout.setVisibility(View.GONE);
			}
			mainLayout.setVisibility(View.GONE);
		}
	}
    /**
     * 主布局
     */
    private LinearLayout addMainLL(int i, int visible, int height) {
        // Vertical page container whose height comes from the caller; its id is MAIN_ID plus the
        // page index.
        LinearLayout mainLayout = new LinearLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height);
        params.gravity = Gravity.CENTER_VERTICAL;
        mainLayout.setLayoutParams(params);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setId(MAIN_ID + i);
        mainLayout.setVisibility(visible);
        return mainLayout;
    }

	/**
	 * 格式布局
	 */
	private LinearLayout addFormatLL(int i,int type, int visible){
		// Horizontal row with weight 1, so visible rows split the page height equally; type is one
		// of the FORMAT_*_ID bases and i is the page index.
		LinearLayout formatLayout = new LinearLayout(activity);
		formatLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		formatLayout.setOrientation(LinearLayout.HORIZONTAL);
		formatLayout.setVisibility(visible);
		formatLayout.setId(type + i);
		return formatLayout;
	}

	/**
	 * 相对布局1
	 */
	private RelativeLayout addRelative(int i, int visible){
		// Cell container with weight 1, so visible cells split the row width equally. The padding
		// from PublicFunction.dip2px(activity, 1) lets its background show as a frame around the
		// video: white normally, the border drawable when selected.
		RelativeLayout monitorLayout = new RelativeLayout(activity);
		monitorLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		monitorLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
		int padding = PublicFunction.dip2px(activity,1);
		monitorLayout.setPadding(padding, padding, padding, padding);
		monitorLayout.setId(MONITOR_RL_ID + i);
		monitorLayout.setVisibility(visible);
		return monitorLayout;
	}

	/**
	 * 监控界面1
	 */
	private Monitor addMonitor(int i, String did, int channel, int visible) {
		// Cells without a channel store a null DID; the view methods test for a null or empty DID
		// to decide what to show.
		Monitor monitor = new Monitor(activity, null);
		monitor.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		monitor.setId(MONITOR_ID + i);
		monitor.setVisibility(visible);
		monitor.support_zoom = false;
		monitor.setDID(did);
		monitor.setMchannel(channel);
		return monitor;
	}

	/**
	 * 头部1
	 */
	private TextView addHeaderView(int i, int visible) {
		// Full-size view with the info_backgound drawable, which viewMore shows over cells that
		// have no device.
		TextView header = new TextView(activity, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		Drawable btn_draw_header = activity.getResources().getDrawable(R.drawable.info_backgound);
		header.setBackground(btn_draw_header);
		header.setLayoutParams(params);
		header.setId(HEADER_ID + i);
		header.setVisibility(visible);
		return header;
	}

	/**
	 * 等待进度条1
	 */
	private ProgressBar addProgressBar(int i, int visible) {
		// Square spinner sized by R.dimen.progress_width_height, centred in the cell and animated
		// with progress_monitor_waite.
		ProgressBar wait = new ProgressBar(activity);
		int width = (int) activity.getResources().getDimension(R.dimen.progress_width_height);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		wait.setLayoutParams(params);
		wait.setIndeterminateDrawable(activity.getResources().getDrawable(R.anim.progress_monitor_waite));
		wait.setIndeterminate(true);
		wait.setId(PROGRESSBAR_ID + i);
		wait.setVisibility(visible);
		return wait;
	}

	/**
	 * 通道1
	 */
	private TextView addText(int i, String channelName, int visible) {
		// Label pinned to the cell's bottom-left corner; the padding of 10 on the left and 20 at
		// the bottom is in pixels.
		TextView channel = new TextView(activity, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		channel.setLayoutParams(params);
		channel.setPadding(10, 0, 0, 20);
		channel.setId(TEXT_ID + i);
		// Without a name the label is numbered from one, e.g. cell 2 reads Cam3-0 KB/s.
		channel.setText(channelName==null?"Cam" + (i+1) + "-0 KB/s":channelName);
		channel.setTextColor(activity.getResources().getColor(R.color.white));
		channel.setTextSize(PublicFunction.dip2px(activity,4));
		channel.setVisibility(visible);
		return channel;
	}
}
