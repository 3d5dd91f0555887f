package com.velleno.vstream.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import com.velleno.vstream.R;
import com.velleno.vstream.entity.ItemVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.velleno.vstream.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class ItemListAdapterTest {
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            android.R.style.Theme_Material_Light);

    private CheckedTextView row(ItemListAdapter adapter, int position, View convertView) {
        View view = adapter.getView(position, convertView, new FrameLayout(context));
        return (CheckedTextView) view.findViewById(R.id.tv_title);
    }

    @Test
    public void rowsShowTheLabelAndCheckOnlyTheSelectedItem() {
        List<ItemVO> modes = new ArrayList<>(Arrays.asList(
                new ItemVO("0", "Manual", false),
                new ItemVO("1", "NTP", true),
                new ItemVO("2", "Phone")));
        ItemListAdapter adapter = new ItemListAdapter(context, modes);

        assertEquals(3, adapter.getCount());
        CheckedTextView first = row(adapter, 0, null);
        assertEquals("Manual", first.getText().toString());
        assertFalse(first.isChecked());
        View secondRow = adapter.getView(1, null, new FrameLayout(context));
        CheckedTextView second = (CheckedTextView) secondRow.findViewById(R.id.tv_title);
        assertEquals("NTP", second.getText().toString());
        assertTrue(second.isChecked());
        // No selection flag at all counts as not selected.
        assertFalse(row(adapter, 2, null).isChecked());

        // A picked item is shown checked after updateListData, also in a recycled row.
        modes.get(1).setSelected(false);
        modes.get(2).setSelected(true);
        adapter.updateListData(modes);
        assertFalse(row(adapter, 1, secondRow).isChecked());
        CheckedTextView third = row(adapter, 2, secondRow);
        assertTrue(third.isChecked());
        assertEquals("Phone", third.getText().toString());

        adapter.updateListData(Arrays.asList(new ItemVO("africa", "Africa")));
        assertEquals(1, adapter.getCount());
    }
}
