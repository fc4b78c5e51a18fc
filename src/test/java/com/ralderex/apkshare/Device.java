/*
 * Gives the tests a device to work against. It registers packages with Robolectric's package
 * manager, and each APK path points at a real zip file whose size follows the requested byte
 * count. page finds a pager page's view by FragmentPagerAdapter's tag. waitFor polls a condition
 * and idles the paused main looper between checks, so Runnables posted from background threads get
 * to run.
 */
package com.ralderex.apkshare;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: the device's part, packages whose APK files are real small zip archives. */
class Device {

    /** Installs a package whose APK holds {@code contentBytes} random bytes; returns the APK file. */
    static File install(Context context, String packageName, String appName, int contentBytes, boolean system)
            throws IOException {
        File apk = File.createTempFile(packageName, ".apk");
        byte[] content = new byte[contentBytes];
        // The seed comes from the package name, so each package gets the same bytes on every run.
        // Random bytes barely compress, so 5000 bytes give a larger APK than 2000 or 100, and the
        // size sort in PageFragmentTest depends on that.
        new Random(packageName.hashCode()).nextBytes(content);
        // Closing the stream writes the zip's central directory before the file is registered.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(content);
        }
        install(context, packageName, appName, apk, system);
        return apk;
    }

    static void install(Context context, String packageName, String appName, File apk, boolean system) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.versionName = "1.0";
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.nonLocalizedLabel = appName;
        // Both paths point at the same file, so the app reads that file whichever field it uses.
        packageInfo.applicationInfo.sourceDir = apk.getPath();
        packageInfo.applicationInfo.publicSourceDir = apk.getPath();
        // FLAG_SYSTEM decides which page lists the package: 0 puts it on the installed page,
        // FLAG_SYSTEM on the system page.
        packageInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
        shadowOf(context.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));
        // Every call also sets the icon of the app's own package, which is listed as a user
        // package. Later calls simply set it again.
        shadowOf(context.getPackageManager()).setApplicationIcon(context.getPackageName(), new ColorDrawable(Color.BLUE));
    }

    /** The view of the pager's page at {@code position}. */
    static View page(MainActivity activity, int position) {
        // If the fragment has not been created yet, findFragmentByTag returns null and getView
        // throws. After setup, both pages of the two-page pager exist.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position).getView();
    }

    /** Lets the code's own threads post to the paused main looper until {@code done}, for 10 s at most. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline is 10 seconds from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
            // The condition is checked before each sleep, so a condition that is already true
            // returns without idling the looper.
            ShadowLooper.idleMainLooper();
        }
    }
}
