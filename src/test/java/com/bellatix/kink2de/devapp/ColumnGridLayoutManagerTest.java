/*
 * Robolectric tests checking that ColumnGridLayoutManager sets its span count from the
 * RecyclerView's width, never going below the count given to its constructor. The count is updated
 * when a layout with a real width runs, both on first attach and after moving to another view.
 */
package com.bellatix.kink2de.devapp;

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
import org.robolectric.annotation.Config;

/**
 * Landscape: the display's smallest width is 320dp (mdpi), the RecyclerView is 470 pixels wide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ColumnGridLayoutManagerTest {

    /**
     * One activity per test instance; each test sets its own content view.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void wideViewGetsMoreColumns() {
        RecyclerView view = new RecyclerView(activity);
        activity.setContentView(view);
        // Idling the main looper runs the pending layout, so the view has its width before the
        // manager is attached.
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        assertEquals(470, view.getWidth());
        // 470 / 3 = 156 is nearest to 320 / 2 = 160 (2: 235, 4: 117)
        assertEquals(3, manager.getSpanCount());

        // moved to a narrower view, 200 pixels: the minimum is still 2 (2: 100, 3: 66)
        RecyclerView narrow = new RecyclerView(activity);
        activity.setContentView(narrow, new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT));
        // The manager is detached from the first view before it is attached to the narrow one,
        // because a layout manager can belong to only one RecyclerView.
        view.setLayoutManager(null);
        narrow.setLayoutManager(manager);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, narrow.getWidth());
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    public void zeroWidthKeepsMinimumUntilNextLayout() {
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        activity.setContentView(view);
        // Before any layout the width is zero, so the count stays at the minimum.
        assertEquals(2, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
        // the updater ran once and is gone
        manager.setSpanCount(2);
        view.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, manager.getSpanCount());
    }
}
