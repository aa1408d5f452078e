package app.util;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list's scroll measures: in items without smooth scrolling, in pixels with it. */
@RunWith(RobolectricTestRunner.class)
public class ByteWriterTest {
    /** An item 100 px tall at the given position, laid out top to bottom. */
    static View item(int position) {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new RecyclerView.LayoutParams(200, 100));
        view.layout(0, position * 100, 200, position * 100 + 100);
        view.setTag(position);
        return view;
    }

    @Test public void scrollExtentCountsItemsAndRangeScalesLaidOutPixels() {
        // Items 0 to 2 of 10 are laid out.
        RecyclerView.State state = new RecyclerView.State() {
            @Override public int getItemCount() {
                return 10;
            }
        };
        RecyclerView.LayoutManager list = new RecyclerView.LayoutManager() {
            @Override public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(200, 100);
            }

            @Override public int getChildCount() {
                return 3;
            }

            @Override public int getPosition(View view) {
                return (int) view.getTag();
            }
        };
        OrientationHelper vertical = OrientationHelper.createVerticalHelper(list);
        View first = item(0), third = item(2);

        assertEquals(3, ByteWriter.computeScrollExtent(state, vertical, third, first, list, false));
        // 300 px laid out over 3 of the 10 items.
        assertEquals(1000, ByteWriter.computeScrollRange(state, vertical, first, third, list, true));
    }
}
