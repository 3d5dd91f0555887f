/*
 * Checks that DateNumericAdapter lists every integer from its minimum to its maximum, inclusive,
 * as text padded to at least two digits. It returns null for positions outside that range and
 * reports its end value and the width of its longest item.
 */
package com.velleno.vstream.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.velleno.vstream.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class DateNumericAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void itemsRunFromMinToMaxPaddedToTwoDigits() {
        DateNumericAdapter minutes = new DateNumericAdapter(context, 0, 59);
        // The range is inclusive, so 0 to 59 gives 59 - 0 + 1 = 60 items, and position i holds the
        // value i.
        assertEquals(60, minutes.getItemsCount());
        assertEquals("00", minutes.getItem(0));
        assertEquals("07", minutes.getItem(7));
        assertEquals("59", minutes.getItem(59));
        // One past the last position and a negative position both fall outside the range and give
        // null, not an exception.
        assertNull(minutes.getItem(60));
        assertNull(minutes.getItem(-1));
        assertEquals(59, minutes.getEnd());
        assertEquals(2, minutes.getMaximumLength());

        DateNumericAdapter days = new DateNumericAdapter(context, 1, 28);
        assertEquals(28, days.getItemsCount());
        assertEquals("01", days.getItem(0));
        assertEquals("28", days.getItem(27));

        // Four-digit values need no padding: position 24 holds 2000 + 24 = 2024, and the widest
        // item is four characters.
        DateNumericAdapter years = new DateNumericAdapter(context, 2000, 2060);
        assertEquals(61, years.getItemsCount());
        assertEquals("2024", years.getItem(24));
        assertEquals(4, years.getMaximumLength());
    }

}
