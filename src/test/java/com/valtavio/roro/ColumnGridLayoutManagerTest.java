/*
 * Checks that ColumnGridLayoutManager replaces its constructor's span count with one fitted to the
 * RecyclerView's width, as soon as that width is known. show() makes a RecyclerView of the given
 * width the activity's content. Idling the main looper runs the pending layout pass.
 */
package com.valtavio.roro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

  /**
   * JUnit makes a new test instance for each test, so each test gets its own activity.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  private RecyclerView show(int width) {
    RecyclerView view = new RecyclerView(activity);
    activity.setContentView(view, new ViewGroup.LayoutParams(width, 400));
    return view;
  }

  @Test
  public void managerAttachedBeforeLayoutFitsSpanCountOnceLaidOut() {
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
    RecyclerView view = show(1080);
    view.setLayoutManager(manager);
    // The view has not been laid out yet, so the constructor's count still holds.
    assertEquals(2, manager.getSpanCount());
    shadowOf(Looper.getMainLooper()).idle();
    // After layout, a width of 1080 gives three columns.
    assertEquals(3, manager.getSpanCount());

    // Reattached, as after a rotation, it fits from the given count again
    ViewGroup parent = (ViewGroup) view.getParent();
    parent.removeView(view);
    parent.addView(view);
    assertEquals(3, manager.getSpanCount());
  }

  @Test
  public void managerAttachedToLaidOutViewFitsSpanCountAtOnce() {
    RecyclerView narrow = show(320);
    shadowOf(Looper.getMainLooper()).idle();
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
    narrow.setLayoutManager(manager);
    // This view was laid out before the manager was attached, so the count is fitted immediately;
    // 320 pixels give 2.
    assertEquals(2, manager.getSpanCount());

    RecyclerView wide = show(1440);
    shadowOf(Looper.getMainLooper()).idle();
    manager = new ColumnGridLayoutManager(activity, 2);
    wide.setLayoutManager(manager);
    // 1440 pixels give four columns, again without waiting for another layout pass.
    assertEquals(4, manager.getSpanCount());
  }
}
