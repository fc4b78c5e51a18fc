/*
 * Checks that each tab title click moves the pager to its page and that NavigationLine.startX
 * follows the pager. A smooth scroll only advances when the pager is drawn, so settle moves the
 * main looper's clock on by 16 ms per frame and draws the window each time, for 60 frames or about
 * 960 ms.
 */
package com.ralderex.apkshare.tab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.ralderex.apkshare.MainActivity;
import com.ralderex.apkshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NavigationLineTest {

    /** Runs the pager's smooth scroll: it advances as the window is drawn, frame by frame. */
    static void settle(MainActivity activity) {
        // Drawing needs a target. The bitmap's size does not change the views' layout.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Drawing calls the pager's computeScroll, which moves it to the scroller's current
            // position and fires onPageScrolled.
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void tabTitlesShowTheirPageAndTheLineFollows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager viewPager = (ViewPager) activity.findViewById(R.id.viewPager);
        NavigationLine navigationLine = (NavigationLine) activity.findViewById(R.id.navigationLine);

        activity.findViewById(R.id.systemTabTextView).performClick();
        settle(activity);
        // Page 1 corresponds to the system tab.
        assertEquals(1, viewPager.getCurrentItem());
        // the half-wide indicator starts at startX / 2: the right half
        assertEquals(navigationLine.getWidth(), navigationLine.startX);

        activity.findViewById(R.id.installedTabTextView).performClick();
        settle(activity);
        assertEquals(0, viewPager.getCurrentItem());
        // Back on page 0, the scroll offset and therefore startX are 0 again.
        assertEquals(0, navigationLine.startX);
    }
}
