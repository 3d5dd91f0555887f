/*
 * Lets the user view and change how many snapshots a device takes on alarm. Requests go to the
 * device through DevicesManage.cmd902, and replies arrive as broadcasts. setUpView registers the
 * receiver, builds a three-item choice list and sends GET /Snapshot/Config while a loading dialog
 * shows. The receiver stores the returned SnapshotConfig XML and shows its SnapshotCount. Tapping
 * the count opens a picker, and a pick sends a PUT of the stored XML with the new count; the
 * ResponseStatus reply shows a toast.
 */
package com.velleno.vstream.fragment.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.ItemListAdapter;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @Description 报警抓拍设置
 */
public class AlarmCaptureSetFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "AlarmCaptureSetFragment";
    private Activity mcontext;
    private DeviceVO deviceVO;
    /**
     * Set by regFilter and cleared in onDestroy, so the receiver is unregistered only once and
     * only if it was registered.
     */
    private boolean isRegFilter = false;
    /**
     * True while pd is open; the receiver checks it so that pd.dismiss runs once per loading
     * dialog.
     */
    private boolean progressShow = false;
    /**
     * Device id taken from the "DID" argument; every lookup and every cmd902 call uses it.
     */
    private String DID;
    private String channel = "0";
    private ProgressDialog pd;
    /**
     * Kept so that onItemClick can close the picker after a choice.
     */
    private AlertDialog captureDialog;
    private TextView tv_alarm_snapshot_no;
    /**
     * Three choices with both strings set to "1", "2" and "3", so the text "n" maps to index n-1.
     */
    private List<ItemVO> itemList = new ArrayList<>();
    private ItemListAdapter itemListAdapter;

    /**
     * Null until a SnapshotConfig reply arrives; doSubmit edits a copy of it.
     */
    private String setCaptureXml;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_alarm_capture, container, false);
        return view;
    }

    @Override
    protected void initView() {
        mcontext = getActivity();
        hideRightOperate();
        tv_page_title.setText(getString(R.string.set_alarm_capture));
        // A tap on the count opens the picker in onClick.
        tv_alarm_snapshot_no = (TextView) getView().findViewById(R.id.tv_alarm_snapshot_no);
        tv_alarm_snapshot_no.setOnClickListener(this);
    }

    @Override
    protected void setUpView() {
        // The receiver is registered before the GET is sent, so the reply to that request has a
        // receiver to reach.
        regFilter();
        DID = getArguments().getString("DID");
        deviceVO = FList.getInstance().getDeviceVOById(DID);
        // Each item gets the loop number as both strings and starts unselected.
        for (int i = 1; i <= 3; i++) {
            itemList.add(new ItemVO(String.valueOf(i), String.valueOf(i), false));
        }
        itemListAdapter = new ItemListAdapter(mcontext, itemList);
        // Marks pd as open, so the first broadcast received closes it.
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        DevicesManage.getInstance().cmd902(DID, "GET /Snapshot/Config", "");
    }

    private void btnView(View... btns) {
        for (View btn : btns) {
            btn.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // A tap that Utils.isFastDoubleClick reports as too quick is ignored.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.tv_alarm_snapshot_no) {
            // When Utils.isSetAuth returns true for this device, the picker is not opened.
            if (Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(DID))) {
                return;
            }

            String selectItem = tv_alarm_snapshot_no.getText().toString();
            if (selectItem != null && selectItem.length() > 0) {
                // A count of "0" returns before the picker opens.
                if ("0".equals(selectItem)) {
                    return;
                }
                // Text "2" selects index 1. Text that is not a number, or is out of range, selects nothing.
                int index;
                try {
                    index = Integer.parseInt(selectItem) - 1;
                } catch (NumberFormatException e) {
                    index = -1;
                }
                if (index >= 0 && index < itemList.size()) {
                    // Only the matching item is marked here; other flags are cleared in
                    // onItemClick.
                    itemList.get(index).setSelected(true);
                }
                itemListAdapter.updateListData(itemList);
            }

            // Passing this as the listener routes picks from the dialog to onItemClick.
            captureDialog = Utils.dialog(mcontext, false, itemListAdapter, this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes itemList directly, so the adapter must show the items in list
        // order.
        ItemVO itemVO = itemList.get(position);
        // All flags are cleared before one is set, so exactly one item ends up selected.
        itemList.forEach(item -> item.setSelected(false));
        itemVO.setSelected(true);
        itemList.set(position, itemVO);
        // The text shows the value, while the submit sends the name; both hold the same digit.
        tv_alarm_snapshot_no.setText(itemVO.getValue());

        // The dialog is dismissed and dropped before the request goes out, so it is not dismissed
        // twice.
        if (null != captureDialog) {
            captureDialog.dismiss();
            captureDialog = null;
        }
        doSubmit(itemVO.getName());
    }

    private void doSubmit(String snapshotCount) {
        // setCaptureXml holds the config from a successful GET; without it nothing is sent. The greedy .+ spans from
        // the first opening tag to the last closing tag on one line. For example,
        // <SnapshotCount>1</SnapshotCount> with "3" becomes <SnapshotCount>3</SnapshotCount>.
        if (setCaptureXml == null) {
            Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
            return;
        }
        String editXml = setCaptureXml.replaceAll("\\<SnapshotCount\\>.+\\<\\/SnapshotCount\\>", "<SnapshotCount>" + snapshotCount + "</SnapshotCount>");
        // The outgoing XML is logged at error level.
        Log.e(TAG, "param xml=" + editXml);
        // The request is the method and path, a CRLF CRLF separator, then a space and the XML
        // body.
        String httpAPI = "PUT /Snapshot/Config \r\n\r\n " + editXml.toString();

        DevicesManage.getInstance().cmd902(DID, httpAPI, "");
    }

    /**
     * Any broadcast received first closes the loading dialog. Only GET_SET_CONFIG_BY_HTTP is
     * parsed, so a RET_DEVICECAP broadcast only closes the dialog.
     */
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            String action = intent.getAction();

            if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)) {
                String result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");
                // A result other than "ok" is logged and the reply is dropped.
                if (!result.equals("ok")) {
                    Log.e(TAG, "get audio set failed,http=" + http);
                    return;
                } else {
                    Log.e(TAG, "http=" + http);

                    String getXml = "";
                    int type = 0; // 0-unknow;1-getSnapshotConfigSuccess;2-setSnapshotConfigResult
                    // The tag is matched when followed by a space or by >, so it is found with or
                    // without attributes.
                    if (http.contains("<SnapshotConfig ") || http.contains("<SnapshotConfig>")) {
                        // The text before the root tag is cut off, so only the XML reaches the
                        // parser and setCaptureXml.
                        getXml = http.substring(http.indexOf("<SnapshotConfig"), http.length());
                        type = 1;
                    } else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                        getXml = http.substring(http.indexOf("<ResponseStatus"), http.length());
                        type = 2;
                    }

                    // A reply with neither root tag is ignored.
                    if (type == 0) return;

                    NodeList nodeList = Utils.getNodeList(getXml);
                    // Parsing stops if Utils.getNodeList returns null.
                    if (nodeList == null) return;

                    if (type == 1) {
                        // The whole config is kept so that doSubmit can send it back with only
                        // SnapshotCount changed.
                        setCaptureXml = getXml;
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Node node = nodeList.item(i);
                            if (node.getNodeName().equals("ResolutionWidth")) {
                                node.getFirstChild().getNodeValue();
                            } else if (node.getNodeName().equals("ResolutionHeight")) {
                                node.getFirstChild().getNodeValue();
                            } else if (node.getNodeName().equals("Quality")) {
                                node.getFirstChild().getNodeValue();
                            } else if (node.getNodeName().equals("SnapshotCount")) {
                                String value = node.getFirstChild().getNodeValue();
                                // The count shown here is the text that onClick later parses to
                                // preselect an item.
                                tv_alarm_snapshot_no.setText(value);
                            } else if (node.getNodeName().equals("SnapshotIntervalTime")) {
                                node.getFirstChild().getNodeValue();
                            } else if (node.getNodeName().equals("StreamType")) {
                                node.getFirstChild().getNodeValue();
                            }
                        }
                    } else if (type == 2) {
                        if (progressShow) {
                            progressShow = false;
                            pd.dismiss();
                        }

                        // Only a statusCode of 0 shows success; a reply with no statusCode node
                        // counts as failure.
                        String statusCode = "-1";
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Node node = nodeList.item(i);
                            if (node.getNodeName().equals("statusCode")) {
                                // If several statusCode nodes appear, the last one decides.
                                statusCode = node.getFirstChild().getNodeValue();
                            }
                        }

                        if (!"0".equals(statusCode)) {
                            Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                        } else {
                            Toast.makeShort(mcontext, getString(R.string.save_success));
                        }
                    }
                }
            }
        }
    };

    /**
     * Registers for both actions. From API 33 the receiver is registered as not exported. Older
     * versions pass a package-prefixed permission, which a sender must hold for its broadcast to
     * be delivered.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiverCallback, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiverCallback, filter,
                    mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is cleared before unregistering, so a repeated onDestroy does not unregister a
        // second time.
        if (isRegFilter) {
            isRegFilter = false;
            getActivity().unregisterReceiver(receiverCallback);
        }
    }
}
