/*
 * A compound view that shows a title with an image on the left or the right, and recolors both for
 * the normal, selected and disabled states. Attributes are first read into fields. Then one of two
 * layouts, chosen by orientation, is inflated into the view and the fields are applied. For this
 * reason every constructor runs initAttrs before Init. setEnabled and setSelected swap in the
 * image given for a state, and otherwise tint the images with that state's text color.
 */
package com.velleno.vstream.activity.AddDevice;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velleno.vstream.R;
import com.velleno.vstream.widget.LuBasicView;

public class LuLinearLayoutButton extends LuBasicView {

    private Context m_context = null;
    private TextView mTitleTextView = null;
    private ImageView mLeftImageView = null;
    private ImageView mRightImageView = null;
    /**
     * Only the exact string "vertical" picks the vertical layout, and a missing attribute counts
     * as "vertical". Any other value uses the other layout.
     */
    private String mOrientation;
    /**
     * 1 shows only the left image; any other value shows only the right one.
     */
    private int mMode;
    /**
     * Image resource ids. -1 means none was given, and that state falls back to tinting the
     * images.
     */
    private int mNormalResid;
    private int mDisableResid;
    private int mSelectedResid;
    private String mTitle;
    /**
     * These hold resolved color values returned by getColor, not resource ids. They are passed
     * directly to setTextColor, setBackgroundColor and setColorFilter.
     */
    private int mTextColorResid;
    private int mTextBackgroundColorResid;
    private int mSelectTextColorResid;
    private int mDisableTextColorResid;

    public LuLinearLayoutButton(Context context) {
        super(context);
        initAttrs(context, null);
        Init(context);
    }

    public LuLinearLayoutButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        Init(context);
    }

    public LuLinearLayoutButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        Init(context);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // Attributes are read by raw index into R.styleable.LuLinearLayoutButton, so each index
        // must match the position of its attribute in that styleable.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.LuLinearLayoutButton);
        this.mOrientation = typedArray.getString(5);
        if (this.mOrientation == null)
            this.mOrientation = "vertical";
        this.mMode = typedArray.getInt(3, 1);

        this.mNormalResid = typedArray.getResourceId(4,-1);
        this.mDisableResid = typedArray.getResourceId(0,-1);
        this.mSelectedResid = typedArray.getResourceId(7,-1);

        this.mTitle = typedArray.getString(10);

        this.mTextBackgroundColorResid= typedArray.getColor(8,
                ContextCompat.getColor(context, R.color.clearColor));
        this.mTextColorResid= typedArray.getColor(9,
                ContextCompat.getColor(context, R.color.generalTextColor));

        this.mSelectTextColorResid = typedArray.getColor(6,
                ContextCompat.getColor(context, R.color.theamcolor));

        this.mDisableTextColorResid = typedArray.getColor(1,
                ContextCompat.getColor(context, R.color.generalSplitColor));

        // The TypedArray is recycled here and must not be read after this point.
        typedArray.recycle();
    }

    private void Init(Context context) {
        this.m_context = context;
        int layoutId = R.layout.view_lu_linearlayout_button;
        if (mOrientation.equals("vertical")) {
            layoutId = R.layout.view_lu_linearlayout_button_v;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view makes the inflated children part of it, so the findViewById calls
        // below search them.
        View convertView = inflater.inflate(layoutId, this, true);

        mTitleTextView = convertView.findViewById(R.id.title_textview);
        if (mTitle != null) {
            mTitleTextView.setText(mTitle);
        }

        mTitleTextView.setTextColor(this.mTextColorResid);
        mTitleTextView.setBackgroundColor(this.mTextBackgroundColorResid);

        mLeftImageView = convertView.findViewById(R.id.left_imageview);
        mRightImageView = convertView.findViewById(R.id.right_imageview);

        // With no normal image, the image views keep whatever the layout set.
        if (mNormalResid != -1) {
            mLeftImageView.setImageResource(mNormalResid);
            mRightImageView.setImageResource(mNormalResid);
        }

        setContentMode(this.mMode);
    }

    public void setContentMode(int mode) {
        if (mode == 1) {
            mRightImageView.setVisibility(View.GONE);
            mLeftImageView.setVisibility(View.VISIBLE);
        } else {
            mRightImageView.setVisibility(View.VISIBLE);
            mLeftImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Example: disabling with mDisableResid -1 tints both images with the disabled color. Enabling
     * again with a normal image clears that tint and restores the normal image.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        int textColor;

        if (enabled) {
            textColor = this.mTextColorResid;
            if (mNormalResid != -1) {
                mLeftImageView.clearColorFilter();
                mRightImageView.clearColorFilter();
                mLeftImageView.setImageResource(mNormalResid);
                mRightImageView.setImageResource(mNormalResid);
            } else {
                mLeftImageView.setColorFilter(textColor);
                mRightImageView.setColorFilter(textColor);
            }
        } else {
            textColor = this.mDisableTextColorResid;
            if (mDisableResid != -1) {
                mLeftImageView.setImageResource(mDisableResid);
                mRightImageView.setImageResource(mDisableResid);
            } else {
                mLeftImageView.setColorFilter(textColor);
                mRightImageView.setColorFilter(textColor);
            }
        }
        mTitleTextView.setTextColor(textColor);
    }

    /**
     * Follows the same pattern as setEnabled. Selected uses the selected image or a tint in the
     * select color; unselected returns to the normal image or a tint in the normal text color.
     */
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        int textColor;
        if (!selected) {
            textColor = this.mTextColorResid;
            if (mNormalResid != -1) {
                mLeftImageView.setImageResource(mNormalResid);
                mRightImageView.setImageResource(mNormalResid);
            } else {
                mLeftImageView.setColorFilter(textColor);
                mRightImageView.setColorFilter(textColor);
            }
        } else {
            textColor = this.mSelectTextColorResid;
            if (mSelectedResid != -1) {
                mLeftImageView.setImageResource(mSelectedResid);
                mRightImageView.setImageResource(mSelectedResid);
            } else {
                mLeftImageView.setColorFilter(textColor);
                mRightImageView.setColorFilter(textColor);
            }
        }
        mTitleTextView.setTextColor(textColor);
    }

    public void setTitleText(int resid) {
        mTitleTextView.setText(resid);
    }

    /**
     * Shows the normal image immediately, whatever the current state. Passing -1 for disable or
     * selected makes those states tint the images instead.
     */
    public void setImageResource(int normal, int disable, int selected) {
        this.mNormalResid = normal;
        this.mDisableResid = disable;
        this.mSelectedResid = selected;
        mLeftImageView.setImageResource(normal);
        mRightImageView.setImageResource(normal);
    }
}
