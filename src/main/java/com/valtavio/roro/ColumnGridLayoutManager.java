/*
 * Grid layout manager that raises the column count to fit the attached RecyclerView's width when
 * LayoutUtils reports an adaptive grid. The span count set by the app is kept as the base, and
 * each fit starts from it, either on attach or after the first layout.
 */
package com.valtavio.roro;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

  /**
   * Held weakly so the manager does not keep a detached view alive. It is reset to empty on
   * detach.
   */
  protected WeakReference<RecyclerView> recyclerViewRef;
  protected int columnCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    this.recyclerViewRef = new WeakReference<>(null);
  }

  /**
   * With base 2, a reference width of 720 and a view 1080 wide, the target column width is 360.
   * Count 2 misses by 180, count 3 by 0 and count 4 by 90, which is worse than the previous count,
   * so 3 is returned.
   */
  protected final int computeSpanCount(int spanCount) {
    RecyclerView recyclerView = this.recyclerViewRef.get();
    if (recyclerView == null) {
      return spanCount;
    }
    // A zero width means the view has not been laid out yet. The base is kept for now, and the
    // listener recomputes once a layout has run.
    if (recyclerView.getWidth() == 0) {
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
      return spanCount;
    }
    Context context = recyclerView.getContext();
    if (LayoutUtils.isAdaptiveGrid(context)) {
      int width = recyclerView.getWidth();
      int targetColumnWidth = LayoutUtils.getReferenceWidth(context) / spanCount;
      int bestCount = spanCount;
      int bestDifference = Integer.MAX_VALUE;
      int previousDifference = Integer.MAX_VALUE;
      // Tries up to nine counts upwards and stops once the column width moves away from the target again
      for (int step = 0; step < 9; step++) {
        int count = spanCount + step;
        int difference = Math.abs((width / count) - targetColumnWidth);
        if (difference < bestDifference) {
          bestCount = count;
          bestDifference = difference;
        } else if (difference > previousDifference) {
          return bestCount;
        }
        previousDifference = difference;
      }
      return bestCount;
    }
    return spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    this.recyclerViewRef = new WeakReference<>(recyclerView);
    super.setSpanCount(computeSpanCount(this.columnCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    this.recyclerViewRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    // columnCount tracks the span count that the app sets, and each recomputation starts from it.
    // The fitted counts go to super.setSpanCount, so they do not become the base.
    super.setSpanCount(spanCount);
    this.columnCount = spanCount;
  }

  protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public LayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      // The listener removes itself first so the count is fitted only once. The older method name
      // is used below Jelly Bean.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      // Calls the superclass setter directly so the fitted count does not overwrite columnCount.
      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
    }
  }
}
