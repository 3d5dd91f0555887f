/*
 * The bar only moves once setEditextListener is called: it reads the current text once and then
 * every change, turning the status into a level of 0 to 3 that onDraw reads. The view asks for at
 * least 6dp of height.
 */
package com.velleno.vstream.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.velleno.vstream.R;
import com.velleno.vstream.utils.Utils;

/**
 * Password strength bar of three segments that follows an EditText: none lit for an empty
 * password, one red for a weak one, two orange for a medium one, three green for a strong one
 * (levels from Utils.getPassWordStatus).
 */
public class MyPassView extends View {
    private static final int SEGMENTS = 3;
    private static final int ORANGE = Color.rgb(0xF5, 0x7C, 0x00);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Number of lit segments, 0 to 3; it stays 0 until a text is set.
     */
    private int level = 0;

    public MyPassView(Context context) {
        super(context);
    }

    public MyPassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPassView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEditextListener(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setLevel(s.toString());
            }
        });
        // Sets the bar for text already in the field, since the watcher only hears later changes.
        setLevel(editText.getText().toString());
    }

    private void setLevel(String password) {
        int status = Utils.getPassWordStatus(password);
        // -1: a password of 6 or more characters that fits no rule, shown as weak.
        level = status < 0 ? 1 : Math.min(SEGMENTS, status);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 6dp in pixels, 12 px at density 2.0. resolveSize gives less only when the parent sets
        // the height exactly or caps it below that.
        int minHeight = (int) (6 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.max(minHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float gap = 4 * getResources().getDisplayMetrics().density;
        // For example, 300 px wide with no padding at density 2 gives gaps of 8 px and segments of
        // (300 - 16) / 3 = 94.67 px.
        float width = (getWidth() - getPaddingLeft() - getPaddingRight() - gap * (SEGMENTS - 1)) / SEGMENTS;
        int litColor;
        if (level == 1) {
            litColor = getResources().getColor(R.color.red);
        } else if (level == 2) {
            litColor = ORANGE;
        } else {
            // Used for level 3, and also for level 0, where no segment takes it.
            litColor = getResources().getColor(R.color.pass_green);
        }
        int offColor = getResources().getColor(R.color.grayest);
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        for (int i = 0; i < SEGMENTS; i++) {
            float left = getPaddingLeft() + i * (width + gap);
            paint.setColor(i < level ? litColor : offColor);
            canvas.drawRect(left, top, left + width, bottom, paint);
        }
    }
}
