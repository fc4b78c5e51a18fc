/*
 * Installs two user and two system packages, then reads each page's list adapter to check that
 * each page lists the right apps sorted by name.
 */
package com.ralderex.apkshare;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static List<String> shownOnPage(MainActivity activity, int position) {
        // Both pages use the same list id, so the lookup is done inside the given page's view.
        ListView listView = (ListView) Device.page(activity, position).findViewById(R.id.installedApkListView);
        List<String> names = new ArrayList<>();
        // Reads the adapter, not the child rows, so items off screen are counted too.
        for (int i = 0; i < listView.getAdapter().getCount(); i++)
            names.add(((ApkInfo) listView.getAdapter().getItem(i)).getAppName());
        return names;
    }

    @Test
    public void firstPageListsUserAppsAndSecondSystemAppsByName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device.install(context, "com.example.zebra", "Zebra", 100, false);
        Device.install(context, "com.example.apple", "Apple", 300, false);
        Device.install(context, "android.settings", "Settings", 200, true);
        Device.install(context, "android.clock", "Clock", 200, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // the app itself is a user package too
        assertEquals(Arrays.asList("ApkShare", "Apple", "Zebra"), shownOnPage(activity, PageFragment.INSTALLED_APK_POSITION));
        // Both system APKs hold 200 bytes, so the order here comes from the default name sort, not
        // from size.
        assertEquals(Arrays.asList("Clock", "Settings"), shownOnPage(activity, PageFragment.SYSTEM_APK_POSITION));
    }
}
