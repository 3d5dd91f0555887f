/*
 * Shows a list of device groups. Each row has the group name, a four-tile preview of the group's
 * devices, and controls to open the group, hide its previews, move it to the top, rename it and
 * delete it. Rows come from groupList, which update(List) replaces, and hideImage fills the tiles
 * from GroupList entries and device records looked up in FList. MyOnClickListener routes clicks by
 * view id: the eye toggle, move-to-top and rename save the changed GroupVO through
 * DBManager.updateGroup, and move-to-top also copies the new order into homeFragment.groupList.
 * Both the delete button and long clicks hand deletion to HomeFragment.deleteGroup.
 */
package com.velleno.vstream.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.HttpOperate;
import com.welteren.core.utils.Toast;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.GroupDeviceVO;
import com.velleno.vstream.entity.GroupVO;
import com.velleno.vstream.fragment.HomeFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.global.GroupList;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.HeaderView;

import java.util.ArrayList;
import java.util.List;

public class DeviceMoreAdapter extends BaseAdapter {
    private HomeFragment homeFragment;
    private List<GroupVO> groupList;
    private Activity activity;
    /**
     * Width in pixels given to the row's right-hand panel on every bind.
     */
    private int rightViewWidth = 480;

    public DeviceMoreAdapter(HomeFragment homeFragment, List<GroupVO> groupVOs) {
        this.homeFragment = homeFragment;
        // The activity is read once here and reused for resources, dialogs, toasts and database
        // calls.
        this.activity = homeFragment.getActivity();
        this.groupList = groupVOs;
    }

    @Override
    public int getCount() {
        return groupList.size();
    }

    @Override
    public Object getItem(int position) {
        return groupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Keeps the given list itself rather than a copy, so the move-to-top click later changes that
     * list in place.
     */
    public void update(List<GroupVO> groupVOs) {
        this.groupList = groupVOs;
        notifyDataSetChanged();
    }

    public void update() {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        GroupVO groupVO = groupList.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(homeFragment.getActivity()).inflate(R.layout.item_device_more_list, parent, false);
            holder.ll_view = (LinearLayout) convertView.findViewById(R.id.ll_view);
            holder.ll_right = (LinearLayout) convertView.findViewById(R.id.ll_right);
            holder.tv_device_name = (TextView) convertView.findViewById(R.id.tv_device_name);
            holder.iv_device_eye = (ImageView) convertView.findViewById(R.id.iv_device_eye);
            holder.tv_no_create = (TextView) convertView.findViewById(R.id.tv_no_create);
            holder.tv_top = (TextView) convertView.findViewById(R.id.tv_top);
            holder.tv_delete = (TextView) convertView.findViewById(R.id.tv_delete);
            holder.ll_edit = (LinearLayout) convertView.findViewById(R.id.ll_edit);

            holder.ll_more_camera = (LinearLayout) convertView.findViewById(R.id.ll_more_camera);
            holder.iv_device_img0 = (HeaderView) convertView.findViewById(R.id.iv_device_img0);
            holder.iv_device_img1 = (HeaderView) convertView.findViewById(R.id.iv_device_img1);
            holder.iv_device_img2 = (HeaderView) convertView.findViewById(R.id.iv_device_img2);
            holder.iv_device_img3 = (HeaderView) convertView.findViewById(R.id.iv_device_img3);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Layout params are rebuilt on every bind: the main view fills the row and the right panel
        // is rightViewWidth wide, both with a 25-pixel bottom margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 0, 0, 25);
        holder.ll_view.setLayoutParams(lp);
        LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(rightViewWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        rightLp.setMargins(0, 0, 0, 25);
        holder.ll_right.setLayoutParams(rightLp);
        // Clears any color filter left on a recycled row's tiles before this group is drawn.
        holder.iv_device_img0.clearColorFilter();
        holder.iv_device_img1.clearColorFilter();
        holder.iv_device_img2.clearColorFilter();
        holder.iv_device_img3.clearColorFilter();

        holder.tv_device_name.setText(groupVO.getName());

        // A null hide flag counts as not hidden.
        boolean hide = groupVO.isHideImage() != null && groupVO.isHideImage();
        // The eye's selected state mirrors the hide flag; the eye click reads it back to know
        // which way to toggle.
        holder.iv_device_eye.setSelected(hide);
        hideImage(hide, holder, groupVO);

        MyOnClickListener listener = new MyOnClickListener(groupVO, position, holder);
        DeleteOnLongClickListener longListener = new DeleteOnLongClickListener(groupVO, position);

        holder.ll_edit.setOnClickListener(listener);
        holder.ll_more_camera.setOnClickListener(listener);
        holder.ll_more_camera.setOnLongClickListener(longListener);
        holder.iv_device_eye.setOnClickListener(listener);
        holder.tv_top.setOnClickListener(listener);
        holder.tv_delete.setOnClickListener(listener);
        return convertView;
    }

    /**
     * An empty or missing group shows the not-created label and the list default image on all four
     * tiles. Otherwise all four tiles first get the preview placeholder. When the group is hidden,
     * the placeholders stay; when it is not, each member's thumbnail replaces the placeholder in
     * the tile matching its position.
     */
    private void hideImage(boolean isSelected, ViewHolder holder, GroupVO groupVO) {
        Drawable defaultDrawable = activity.getResources().getDrawable(R.drawable.mosaic_default_list);
        List<GroupDeviceVO> groupDeviceList = GroupList.getInstance().getListData(groupVO.getUserId(), groupVO.getId());
        if (groupDeviceList == null || groupDeviceList.isEmpty()) {
            holder.tv_no_create.setVisibility(View.VISIBLE);
            holder.iv_device_img0.setImageDrawable(defaultDrawable);
            holder.iv_device_img1.setImageDrawable(defaultDrawable);
            holder.iv_device_img2.setImageDrawable(defaultDrawable);
            holder.iv_device_img3.setImageDrawable(defaultDrawable);
            return;
        }
        Drawable d = activity.getResources().getDrawable(R.drawable.mosaic_default_preview);
        holder.iv_device_img0.setImageDrawable(d);
        holder.iv_device_img1.setImageDrawable(d);
        holder.iv_device_img2.setImageDrawable(d);
        holder.iv_device_img3.setImageDrawable(d);
        holder.tv_no_create.setVisibility(View.GONE);
        if (isSelected) {
            return;
        } else {
            for (GroupDeviceVO groupDeviceVO : groupDeviceList) {
                Log.i("grouplist","devid is "+groupDeviceVO.getDid()+" chanel is "+groupDeviceVO.getChannel());
                DeviceVO deviceVO = FList.getInstance().getDeviceVOById(groupDeviceVO.getDid());
                // A device that Utils.isAbnormaDevid flags and that has no password is skipped,
                // and its tile keeps the placeholder.
                if (Utils.isAbnormaDevid(deviceVO.getDid(),activity)) {
                    if (Tools.isEmpty(deviceVO.getPassword())) {
                        continue;
                    }
                }
                // For example, a member at position 2 with channel c loads into iv_device_img2
                // with that did and channel; positions outside 0 to 3 are ignored.
                int pos = groupDeviceVO.getPosition();
                switch (pos) {
                    case 0:
                        holder.iv_device_img0.updateMoreImage(groupDeviceVO.getDid(), groupDeviceVO.getChannel());
                        break;
                    case 1:
                        holder.iv_device_img1.updateMoreImage(groupDeviceVO.getDid(), groupDeviceVO.getChannel());
                        break;
                    case 2:
                        holder.iv_device_img2.updateMoreImage(groupDeviceVO.getDid(), groupDeviceVO.getChannel());
                        break;
                    case 3:
                        holder.iv_device_img3.updateMoreImage(groupDeviceVO.getDid(), groupDeviceVO.getChannel());
                        break;
                    default:
                        break;
                }
            }

        }
    }

    public class MyOnClickListener implements View.OnClickListener {
        GroupVO groupVO = new GroupVO();
        private AlertDialog dialog;
        int position = 0;
        /**
         * Needed for the eye toggle to redraw the tiles; getView uses the three-argument
         * constructor, which is the one that sets it.
         */
        ViewHolder holder;

        public MyOnClickListener(GroupVO vo) {
            groupVO = new GroupVO();
        }

        public MyOnClickListener(GroupVO groupVO, int position) {
            this.groupVO = groupVO;
            this.position = position;
        }

        public MyOnClickListener(GroupVO groupVO, int position, ViewHolder holder) {
            this.groupVO = groupVO;
            this.position = position;
            this.holder = holder;
        }

        public void onClick(View v) {
            if (Utils.isFastDoubleClick()) {
                return;
            }

            // When getAPNType reports -1, a toast is shown and nothing below runs.
            if (HttpOperate.getAPNType(activity) == -1) {
                Toast.makeShort(activity, R.string.server_data_exception);
                return;
            }
            switch (v.getId()) {
                case R.id.ll_more_camera:
                    AdapterUtil.operateMore(activity, groupVO);
                    break;
                case R.id.iv_device_eye:
                    // Flips the eye state, redraws the tiles to match, then saves the new hide
                    // flag with the group.
                    boolean isSelected = v.isSelected();

                    v.setSelected(!isSelected);
                    hideImage(!isSelected, holder, groupVO);

                    groupVO.setHideImage(!isSelected);
                    DBManager.updateGroup(activity, groupVO);
                    break;
                case R.id.tv_top:
                    // Moves the group to the top and stamps its creation time with the current
                    // time. For example, tapping top on C in [A, B, C] (position 2) gives [C, A,
                    // B].
                    List<GroupVO> lvo = new ArrayList<>();
                    groupList.remove(position);
                    groupVO.setCreateTime(String.valueOf(System.currentTimeMillis()));
                    lvo.add(groupVO);
                    lvo.addAll(groupList);
                    DBManager.updateGroup(activity, groupVO);
                    // groupList is pointed at the new list before homeFragment.groupList is
                    // cleared, so clearing the fragment's list cannot empty this adapter's list
                    // even if update() was given that same list.
                    groupList = lvo;
                    homeFragment.groupList.clear();
                    homeFragment.groupList.addAll(groupList);
                    notifyDataSetChanged();
                    break;
                case R.id.ll_edit:
                    // The dialog field has to hold the dialog before the button callback runs,
                    // because the callback looks up the name field through it; OK saves the typed
                    // name and every button closes the dialog.
                    dialog = Utils.dialogEdit(homeFragment.getActivity(), groupVO.getName(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.btn_ok) {

                                EditText et = (EditText) dialog.findViewById(R.id.et_device_name);
                                if (et != null) {
                                    String name = et.getText().toString();
                                    modifyDevice(homeFragment.getContext(), groupVO, name);
                                }
                            }
                            dialog.dismiss();
                        }
                    });
                    break;
                case R.id.tv_delete:
                    homeFragment.deleteGroup(groupVO, position);
                    break;
            }
        }

        /**
         * Renames the group, saves it through DBManager and confirms with a toast.
         */
        private void modifyDevice(Context context, GroupVO groupVO, String name) {
            Log.i("DeviceLocalMoreAdapter", "update device info");
            groupVO.setName(name);
            DBManager.updateGroup(context, groupVO);
            Toast.makeShort(context, context.getString(R.string.modify_device_success));
        }
    }

    public class DeleteOnLongClickListener implements View.OnLongClickListener {
        GroupVO groupVO = new GroupVO();
        int position = 0;

        /**
         * Holds the group and bind-time position passed to deleteGroup when the camera group is
         * long-pressed.
         */
        public DeleteOnLongClickListener(GroupVO groupVO, int position) {
            this.groupVO = groupVO;
            this.position = position;
        }

        public boolean onLongClick(View arg0) {
            homeFragment.deleteGroup(groupVO, position);
            // Returning true consumes the long press so no click follows it.
            return true;
        }

    }

    /**
     * Caches the row's views, including the four preview tiles filled by hideImage; it is stored
     * in the row's tag.
     */
    class ViewHolder {

        LinearLayout ll_view;
        LinearLayout ll_right;
        TextView tv_device_name;
        TextView tv_no_create;
        TextView tv_top;
        TextView tv_delete;
        ImageView iv_device_eye;
        LinearLayout ll_edit;
        LinearLayout ll_more_camera;

        HeaderView iv_device_img0;
        HeaderView iv_device_img1;
        HeaderView iv_device_img2;
        HeaderView iv_device_img3;
    }

}
