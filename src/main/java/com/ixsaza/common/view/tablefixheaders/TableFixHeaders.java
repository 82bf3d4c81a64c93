package com.ixsaza.common.view.tablefixheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.ixsaza.common.view.tablefixheaders.adapters.TableAdapter;
import com.ixsaza.leicaair.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrollable table whose header row (row -1) and header column (column -1) stay in place while
 * the body scrolls under them. Only visible cells exist as child views; a cell that scrolls out
 * goes back to the Recycler under its view type and is handed to the adapter as convertView.
 * Every cell carries its row, column and view type in the tags R.id.tag_row, R.id.tag_column and
 * R.id.tag_type_view.
 */
public class TableFixHeaders extends ViewGroup {
    private TableAdapter adapter;
    private Recycler recycler;
    private final DataSetObserver dataSetObserver = new TableAdapterDataSetObserver();
    private boolean needRelayout = true;

    /**
     * Index 0 holds the header column width (header row height), index i + 1 that of body column
     * (row) i.
     */
    private int[] widths;
    private int[] heights;

    /**
     * Pixels the body is scrolled by, from 0 to the body size minus the space beside the headers.
     */
    private int tableScrollX;
    private int tableScrollY;
    private int firstRow;
    private int firstColumn;

    private View headView;
    /**
     * Header column cells of the visible rows.
     */
    private List<View> rowViewList = new ArrayList<View>();
    /**
     * Header row cells of the visible columns.
     */
    private List<View> columnViewList = new ArrayList<View>();
    /**
     * Body cells of the visible rows, one list of the visible columns per row.
     */
    private List<List<View>> bodyViewTable = new ArrayList<List<View>>();

    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minimumVelocity;
    private final int maximumVelocity;
    private float lastX;
    private float lastY;

    private final Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollCells(scroller.getCurrX() - tableScrollX, scroller.getCurrY() - tableScrollY);
                postOnAnimation(this);
            }
        }
    };

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public TableAdapter getAdapter() {
        return adapter;
    }

    /**
     * Drops all cells and scrolls back to the top left corner; the new adapter's cells appear on
     * the next layout.
     */
    public void setAdapter(TableAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        scroller.forceFinished(true);
        removeAllViews();
        headView = null;
        rowViewList.clear();
        columnViewList.clear();
        bodyViewTable.clear();
        tableScrollX = 0;
        tableScrollY = 0;
        firstRow = 0;
        firstColumn = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
            recycler = new Recycler(adapter.getViewTypeCount());
        }
        needRelayout = true;
        requestLayout();
    }

    /**
     * The first visible body row.
     */
    public int getFirstRow() {
        return firstRow;
    }

    /**
     * The visible body cells, one list per visible row from getFirstRow(), each holding the
     * visible body columns in order. Header cells are not included.
     */
    public List<List<View>> getBodyTableViewList() {
        return bodyViewTable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wantedWidth = 0;
        int wantedHeight = 0;
        if (adapter != null) {
            readAdapterSizes();
            wantedWidth = sum(widths, 0, widths.length);
            wantedHeight = sum(heights, 0, heights.length);
        }
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (needRelayout || changed) {
            needRelayout = false;
            resetTable();
            if (adapter != null) {
                readAdapterSizes();
                tableScrollX = clamp(tableScrollX, maxScrollX());
                tableScrollY = clamp(tableScrollY, maxScrollY());
                fillVisibleCells();
            }
        }
        layoutCells();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag past the touch slop is a scroll, taken from the cell under the finger.
                return Math.abs(lastX - event.getX()) > touchSlop || Math.abs(lastY - event.getY()) > touchSlop;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only whole pixels are scrolled; the remainder carries over to the next move.
                final int dx = (int) (lastX - event.getX());
                final int dy = (int) (lastY - event.getY());
                lastX -= dx;
                lastY -= dy;
                scrollCells(dx, dy);
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                final int velocityX = (int) velocityTracker.getXVelocity();
                final int velocityY = (int) velocityTracker.getYVelocity();
                if (headView != null && (Math.abs(velocityX) > minimumVelocity || Math.abs(velocityY) > minimumVelocity)) {
                    scroller.fling(tableScrollX, tableScrollY, -velocityX, -velocityY, 0, maxScrollX(), 0, maxScrollY());
                    removeCallbacks(flingRunnable);
                    postOnAnimation(flingRunnable);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    private void readAdapterSizes() {
        final int rowCount = adapter.getRowCount();
        final int columnCount = adapter.getColumnCount();
        widths = new int[columnCount + 1];
        for (int i = -1; i < columnCount; i++) {
            widths[i + 1] = adapter.getWidth(i);
        }
        heights = new int[rowCount + 1];
        for (int i = -1; i < rowCount; i++) {
            heights[i + 1] = adapter.getHeight(i);
        }
    }

    private int maxScrollX() {
        return Math.max(0, sum(widths, 0, widths.length) - getWidth());
    }

    private int maxScrollY() {
        return Math.max(0, sum(heights, 0, heights.length) - getHeight());
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    /**
     * Sum of sizes[from] to sizes[to - 1].
     */
    private static int sum(int[] sizes, int from, int to) {
        int total = 0;
        for (int i = from; i < to; i++) {
            total += sizes[i];
        }
        return total;
    }

    /**
     * The body item under the header's far edge when the body is scrolled by scroll pixels.
     */
    private static int firstVisible(int[] sizes, int scroll) {
        int index = 0;
        while (index < sizes.length - 2 && scroll >= sizes[index + 1]) {
            scroll -= sizes[index + 1];
            index++;
        }
        return index;
    }

    /**
     * How many body items from first are at least partly inside viewSize.
     */
    private static int visibleCount(int[] sizes, int scroll, int first, int viewSize) {
        int position = sizes[0] + sum(sizes, 1, first + 1) - scroll;
        int index = first;
        while (index < sizes.length - 1 && position < viewSize) {
            position += sizes[index + 1];
            index++;
        }
        return index - first;
    }

    private void scrollCells(int dx, int dy) {
        if (adapter == null || headView == null) {
            return;
        }
        tableScrollX = clamp(tableScrollX + dx, maxScrollX());
        tableScrollY = clamp(tableScrollY + dy, maxScrollY());
        fillVisibleCells();
        layoutCells();
        invalidate();
    }

    /**
     * Brings the child views in line with the visible range: cells still visible are kept, cells
     * gone out of view are recycled first, so the cells coming into view can reuse them.
     */
    private void fillVisibleCells() {
        final int newFirstColumn = firstVisible(widths, tableScrollX);
        final int newColumnCount = visibleCount(widths, tableScrollX, newFirstColumn, getWidth());
        final int newFirstRow = firstVisible(heights, tableScrollY);
        final int newRowCount = visibleCount(heights, tableScrollY, newFirstRow, getHeight());

        if (headView != null && newFirstColumn == firstColumn && newColumnCount == columnViewList.size()
                && newFirstRow == firstRow && newRowCount == rowViewList.size()) {
            return;
        }

        final List<View> newColumnViews = new ArrayList<View>(newColumnCount);
        for (int column = newFirstColumn; column < newFirstColumn + newColumnCount; column++) {
            newColumnViews.add(take(columnViewList, column - firstColumn));
        }
        final List<View> newRowViews = new ArrayList<View>(newRowCount);
        final List<List<View>> newBodyViewTable = new ArrayList<List<View>>(newRowCount);
        for (int row = newFirstRow; row < newFirstRow + newRowCount; row++) {
            newRowViews.add(take(rowViewList, row - firstRow));
            final int oldIndex = row - firstRow;
            final List<View> oldRowViews = oldIndex >= 0 && oldIndex < bodyViewTable.size() ? bodyViewTable.get(oldIndex) : null;
            final List<View> rowViews = new ArrayList<View>(newColumnCount);
            for (int column = newFirstColumn; column < newFirstColumn + newColumnCount; column++) {
                rowViews.add(take(oldRowViews, column - firstColumn));
            }
            newBodyViewTable.add(rowViews);
        }

        recycleViews(columnViewList);
        recycleViews(rowViewList);
        for (List<View> rowViews : bodyViewTable) {
            recycleViews(rowViews);
        }

        firstColumn = newFirstColumn;
        firstRow = newFirstRow;
        columnViewList = newColumnViews;
        rowViewList = newRowViews;
        bodyViewTable = newBodyViewTable;

        if (headView == null) {
            headView = makeView(-1, -1);
        }
        for (int i = 0; i < newColumnCount; i++) {
            if (columnViewList.get(i) == null) {
                columnViewList.set(i, makeView(-1, firstColumn + i));
            }
        }
        for (int i = 0; i < newRowCount; i++) {
            if (rowViewList.get(i) == null) {
                rowViewList.set(i, makeView(firstRow + i, -1));
            }
            final List<View> rowViews = bodyViewTable.get(i);
            for (int j = 0; j < newColumnCount; j++) {
                if (rowViews.get(j) == null) {
                    rowViews.set(j, makeView(firstRow + i, firstColumn + j));
                }
            }
        }
    }

    /**
     * Removes and returns the view at index, or null when the list has none there.
     */
    private static View take(List<View> views, int index) {
        if (views != null && index >= 0 && index < views.size()) {
            return views.set(index, null);
        }
        return null;
    }

    private View makeView(int row, int column) {
        final int viewType = adapter.getItemViewType(row, column);
        final View convertView = viewType == TableAdapter.IGNORE_ITEM_VIEW_TYPE ? null : recycler.getRecycledView(viewType);
        final View view = adapter.getView(row, column, convertView, this);
        view.setTag(R.id.tag_type_view, viewType);
        view.setTag(R.id.tag_row, row);
        view.setTag(R.id.tag_column, column);

        // Body cells are drawn first, then the header cells over them, and the corner cell last.
        final int index;
        if (row >= 0 && column >= 0) {
            index = 0;
        } else if (headView != null) {
            index = indexOfChild(headView);
        } else {
            index = getChildCount();
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
        }
        addViewInLayout(view, index, params, true);
        return view;
    }

    private void recycleViews(List<View> views) {
        for (View view : views) {
            if (view != null) {
                recycleView(view);
            }
        }
    }

    private void recycleView(View view) {
        removeViewInLayout(view);
        final int viewType = (Integer) view.getTag(R.id.tag_type_view);
        if (viewType != TableAdapter.IGNORE_ITEM_VIEW_TYPE) {
            recycler.addRecycledView(view, viewType);
        }
    }

    private void resetTable() {
        if (headView != null) {
            recycleView(headView);
            headView = null;
        }
        recycleViews(columnViewList);
        recycleViews(rowViewList);
        for (List<View> rowViews : bodyViewTable) {
            recycleViews(rowViews);
        }
        columnViewList.clear();
        rowViewList.clear();
        bodyViewTable.clear();
    }

    private void layoutCells() {
        if (headView == null) {
            return;
        }
        layoutCell(headView, 0, 0, widths[0], heights[0]);

        final int bodyLeft = widths[0] + sum(widths, 1, firstColumn + 1) - tableScrollX;
        final int bodyTop = heights[0] + sum(heights, 1, firstRow + 1) - tableScrollY;

        int left = bodyLeft;
        for (int i = 0; i < columnViewList.size(); i++) {
            final int width = widths[firstColumn + i + 1];
            layoutCell(columnViewList.get(i), left, 0, width, heights[0]);
            left += width;
        }

        int top = bodyTop;
        for (int i = 0; i < rowViewList.size(); i++) {
            final int height = heights[firstRow + i + 1];
            layoutCell(rowViewList.get(i), 0, top, widths[0], height);
            final List<View> rowViews = bodyViewTable.get(i);
            left = bodyLeft;
            for (int j = 0; j < rowViews.size(); j++) {
                final int width = widths[firstColumn + j + 1];
                layoutCell(rowViews.get(j), left, top, width, height);
                left += width;
            }
            top += height;
        }
    }

    private static void layoutCell(View view, int left, int top, int width, int height) {
        // Measuring again is free unless the cell asked for a new layout.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(left, top, left + width, top + height);
    }

    private class TableAdapterDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            needRelayout = true;
            requestLayout();
        }
    }
}
