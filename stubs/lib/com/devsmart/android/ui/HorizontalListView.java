// Stand-in for com.devsmart.android.ui.HorizontalListView (DevSmart), not served by any registry: written from the app's callers.
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * アダプタの全要素を左から右へ並べ、指のドラッグで横にスクロールするリスト.
 * タップした要素は performItemClick で OnItemClickListener に渡す.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    // 子Viewごとのアダプタ上の位置 (getView が null を返した要素は飛ばす)
    private int[] positions = new int[0];
    // 次のレイアウトで見えるようにする位置 (-1: なし)
    private int pendingSelection = -1;
    private final int touchSlop;
    private float downX;
    private int downScrollX;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillViews();
        }

        @Override
        public void onInvalidated() {
            fillViews();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scrollTo(0, 0);
        fillViews();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /** 指定位置の要素が見えるようにスクロールする. */
    @Override
    public void setSelection(int position) {
        pendingSelection = position;
        requestLayout();
    }

    // アダプタの全要素のViewを作り直す
    private void fillViews() {
        removeAllViewsInLayout();
        int count = adapter == null ? 0 : adapter.getCount();
        positions = new int[count];
        int n = 0;
        for (int i = 0; i < count; i++) {
            View child = adapter.getView(i, null, this);
            if (child != null) {
                addViewInLayout(child, -1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
                positions[n++] = i;
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 子は欲しい幅・リストの高さいっぱい
        int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        int scroll = getScrollX();
        for (int i = 0; i < getChildCount(); i++) {
            if (positions[i] == pendingSelection) {
                View child = getChildAt(i);
                if (child.getLeft() < scroll) {
                    scroll = child.getLeft();
                } else if (child.getRight() > scroll + getWidth()) {
                    scroll = child.getRight() - getWidth();
                }
            }
        }
        pendingSelection = -1;
        scrollToClamped(scroll);
    }

    // 並びの範囲内でスクロールする
    private void scrollToClamped(int x) {
        int max = 0;
        if (getChildCount() > 0) {
            max = Math.max(0, getChildAt(getChildCount() - 1).getRight() - getWidth());
        }
        scrollTo(Math.max(0, Math.min(x, max)), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // タッチはすべてリスト自身で扱う
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downScrollX = getScrollX();
            dragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(ev.getX() - downX) > touchSlop) {
                dragging = true;
            }
            if (dragging) {
                scrollToClamped(downScrollX + Math.round(downX - ev.getX()));
            }
            break;
        case MotionEvent.ACTION_UP:
            if (!dragging) {
                // タップされた要素をクリックする
                int x = (int) ev.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        performItemClick(child, positions[i], adapter.getItemId(positions[i]));
                        break;
                    }
                }
            }
            break;
        }
        return true;
    }
}
