/*
 * Checks that TableFixHeaders lays out its fixed corner, headers and scrolling body from the
 * adapter's sizes, and that the body list follows a touch drag. It also checks that cells which
 * scroll out are reused for the rows scrolling in, and that the scroll is pulled back when the row
 * count shrinks. GridAdapter counts each view it creates, so the test can tell reused cells from
 * new ones. The layout helper always measures to 300 x 200, so each expected count follows from
 * the 100 x 50 cell size.
 */
package com.ixsaza.common.view.tablefixheaders;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixsaza.common.view.tablefixheaders.adapters.BaseTableAdapter;
import com.ixsaza.leicaair.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TableFixHeadersTest {

    /**
     * Every cell is 100 x 50; header cells have view type 0, body cells type 1.
     */
    static class GridAdapter extends BaseTableAdapter {
        int rows = 10;
        /**
         * Counts only calls that got a null convertView, so it stays flat while every cell shown
         * comes from recycling.
         */
        int created = 0;

        @Override public int getRowCount() { return rows; }
        @Override public int getColumnCount() { return 4; }
        @Override public int getWidth(int column) { return 100; }
        @Override public int getHeight(int row) { return 50; }
        /**
         * A negative row or column marks a header cell, so the corner and both header strips share
         * type 0.
         */
        @Override public int getItemViewType(int row, int column) { return row < 0 || column < 0 ? 0 : 1; }
        @Override public int getViewTypeCount() { return 2; }

        @Override
        public View getView(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                created++;
                convertView = new LinearLayout(parent.getContext());
                // clickable like the calibration cells, so a drag must be taken from them
                convertView.setClickable(true);
            }
            return convertView;
        }
    }

    @Test
    public void bodyListFollowsScrollAndRecyclesCells() {
        TableFixHeaders table = new TableFixHeaders(RuntimeEnvironment.getApplication(), null);
        GridAdapter adapter = new GridAdapter();
        table.setAdapter(adapter);
        layout(table);

        // 300 x 200 shows the corner, 2 body columns and 3 body rows
        assertEquals(0, table.getFirstRow());
        assertBody(table, 0, 3, 2);
        // The space is 300 x 200: 200 px wide beside the 100 px row headers fit 2 columns, and 150
        // px below the 50 px header row fit 3 rows. That gives 1 corner + 2 column headers + 3 row
        // headers + 6 body cells = 12 children, each created once.
        assertEquals(1 + 2 + 3 + 3 * 2, table.getChildCount());
        assertEquals(12, adapter.created);

        // drag up by 100 px (the first move only takes the touch from the cell): two rows leave, two rows come in on recycled cells
        long t = SystemClock.uptimeMillis();
        table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 180, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 250, 150, 0));
        // From y 180 to y 80 is 100 px in all, exactly two 50 px rows, so the first row goes from
        // 0 to 2 with no partial offset left.
        table.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 250, 80, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_CANCEL, 250, 80, 0));
        assertEquals(2, table.getFirstRow());
        assertBody(table, 2, 3, 2);
        // Still 12: the two rows that left gave their cells to the two rows that came in.
        assertEquals(12, adapter.created);
        for (int i = 0; i < table.getChildCount(); i++) {
            View cell = table.getChildAt(i);
            int row = (Integer) cell.getTag(R.id.tag_row);
            int column = (Integer) cell.getTag(R.id.tag_column);
            // The type tag must match the cell's position after reuse, so a recycled header never
            // ends up in the body.
            assertEquals(row < 0 || column < 0 ? 0 : 1, cell.getTag(R.id.tag_type_view));
            if (row >= 0) {
                // The top is the 50 px header plus 50 px for each row below the first shown row:
                // row 2 sits at 50 and row 4 at 150.
                assertEquals(50 + (row - 2) * 50, cell.getTop());
            }
        }

        // fewer rows than the scroll needs: the scroll is pulled back to the top
        adapter.rows = 1;
        // With one row the earlier 100 px scroll can't be kept, so the next layout must put row 0
        // back first, with a single body row.
        adapter.notifyDataSetChanged();
        layout(table);
        assertEquals(0, table.getFirstRow());
        assertBody(table, 0, 1, 2);
    }

    private static void layout(TableFixHeaders table) {
        table.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        table.layout(0, 0, 300, 200);
    }

    /**
     * Compares the rows and columns of the body list with the row and column tags of each cell, in
     * order, starting at firstRow.
     */
    private static void assertBody(TableFixHeaders table, int firstRow, int rows, int columns) {
        List<List<View>> body = table.getBodyTableViewList();
        assertEquals(rows, body.size());
        for (int r = 0; r < rows; r++) {
            assertEquals(columns, body.get(r).size());
            for (int c = 0; c < columns; c++) {
                assertEquals(firstRow + r, body.get(r).get(c).getTag(R.id.tag_row));
                assertEquals(c, body.get(r).get(c).getTag(R.id.tag_column));
            }
        }
    }
}
