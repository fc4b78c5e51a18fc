/*
 * Runs the app for a look instead of a pass or fail. It installs four packages, three user apps
 * and one system app, with APK sizes in the megabyte range. It then prints the sort label and the
 * name, package and size of every row on both pages, and reports whether the banner got an ad from
 * the address in ads.server.
 */
package com.ralderex.apkshare;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, doing the device's part: a few installed packages with real
 * APK files, one of them a system app. Prints what each page shows and whether the ad banner got
 * its ad. Run with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The sizes are counts of random bytes, so the APKs come to about 1.5 MB, 400 KB, 2.3 MB
        // and 900 KB, which shows how the size column formats larger values.
        Device.install(context, "org.sample.notes", "Notepad", 1500000, false);
        Device.install(context, "com.example.camera", "Camera Lite", 400000, false);
        Device.install(context, "com.example.browser", "Browser", 2300000, false);
        Device.install(context, "android.settings", "Settings", 900000, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity, PageFragment.INSTALLED_APK_POSITION, "Installed apps");
        print(activity, PageFragment.SYSTEM_APK_POSITION, "System apps");

        try {
            // waitFor throws AssertionError after 10 s. Catching it prints the hidden-banner
            // message instead of failing the run.
            Device.waitFor(() -> activity.findViewById(R.id.smartADS).getVisibility() == View.VISIBLE);
            System.out.println("Ad banner: shown, it got its ad from " + System.getProperty("ads.server"));
        } catch (AssertionError timedOut) {
            System.out.println("Ad banner: hidden, no ad from " + System.getProperty("ads.server")
                    + " (start it with: java stubs/AdsServer.java 8089)");
        }
    }

    static void print(MainActivity activity, int position, String title) {
        View page = Device.page(activity, position);
        ListView listView = (ListView) page.findViewById(R.id.installedApkListView);
        System.out.println(title + ", " + ((TextView) page.findViewById(R.id.sortByTextView)).getText() + ":");
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a new row for each item, so every item is
            // printed even if it is off screen.
            View row = listView.getAdapter().getView(i, null, listView);
            // Left-aligned columns 12 and 24 characters wide. A longer value pushes the rest of
            // its line to the right.
            System.out.printf("  %-12s %-24s %s%n", text(row, R.id.appNameTextView), text(row, R.id.packageNameTextView),
                    text(row, R.id.appSizeTextView));
        }
    }

    static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
