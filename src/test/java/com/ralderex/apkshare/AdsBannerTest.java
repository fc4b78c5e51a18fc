/*
 * Tests the real SmartADS banner against a local AdsServer process. Before any test runs, the
 * process is launched with the JDK running the test and the port taken from the ads.server system
 * property. Startup waits until the server's log says it is listening. The tests then check the
 * banner on MainActivity, with the saved daily count and date, the click that opens the market and
 * is posted back, and a refused load. Work on the banner's own threads is confirmed in two ways:
 * through Device.waitFor, which idles the main looper, and through lines the server writes to its
 * log.
 */
package com.ralderex.apkshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import com.custom.smart.ads.AdsListener;
import com.custom.smart.ads.SmartADS;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/** The banner against stubs/AdsServer.java, started here as the README starts it, on the port of ads.server. */
@RunWith(RobolectricTestRunner.class)
public class AdsBannerTest {

    /**
     * One server process serves every test in the class. Its standard output and error both go to
     * serverLog.
     */
    static Process server;
    static File serverLog;

    @BeforeClass
    public static void startServer() throws Exception {
        serverLog = File.createTempFile("ads-server", ".log");
        // The java launcher runs the single source file directly, and the path is relative to the
        // working directory, so the tests have to run from the project root. The second argument
        // sets change_time_millis in the ad answers to 300.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AdsServer.java",
                "" + URI.create(System.getProperty("ads.server")).getPort(), "300")
                .redirectErrorStream(true).redirectOutput(serverLog).start();
        // Polls the log for the startup line. If the process ends first, for example because it
        // could not bind the port, the test fails with the log text instead of waiting forever.
        while (!serverLog().contains("listening")) {
            if (!server.isAlive())
                throw new AssertionError("the stand-in ad server did not start: " + serverLog());
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    static String serverLog() throws Exception {
        // Reads the whole log each time. Callers poll it until an expected line shows up.
        return new String(Files.readAllBytes(serverLog.toPath()));
    }

    static SmartADS bannerWithAd(MainActivity activity) throws Exception {
        SmartADS smartADS = (SmartADS) activity.findViewById(R.id.smartADS);
        // The banner becomes VISIBLE only after onAdLoaded's posted Runnable runs, and that needs
        // waitFor to idle the main looper.
        Device.waitFor(() -> smartADS.getVisibility() == View.VISIBLE);
        return smartADS;
    }

    @Test
    public void bannerLoadsAnAdShowsItsImagesAndCountsTheDaysLoads() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SmartADS smartADS = bannerWithAd(activity);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Robolectric starts each test with empty preferences, so one load gives a count of 1, and
        // the date is stored in "MM dd" form.
        assertEquals(1, preferences.getInt("extra.todays.loaded.count", 0));
        assertEquals(new SimpleDateFormat("MM dd").format(new Date()), preferences.getString("extra.last.loaded.date", null));
        // The images arrive after the load callback, so this waits again for a drawable.
        Device.waitFor(() -> smartADS.getDrawable() != null);
    }

    @Test
    public void clickPostsToTheServerAndOpensTheMarket() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bannerWithAd(activity).performClick();

        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.advertised"), market.getData());
        // The click is posted in the background, so the test waits until the server logs the app's
        // package and the advertised package.
        Device.waitFor(() -> serverLog().contains("click from com.ralderex.apkshare on com.example.advertised"));
    }

    @Test
    public void aStatusOtherThanOkFailsToLoad() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Stores 10 loads for today's date, which equals DAILY_CAP in AdsServer. The server
        // answers LIMIT when todaysLoadedCount is 10 or more. commit writes synchronously, before
        // loadAds reads the values.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("extra.todays.loaded.count", 10)
                .putString("extra.last.loaded.date", new SimpleDateFormat("MM dd").format(new Date())).commit();
        final AtomicBoolean failed = new AtomicBoolean();
        // A separate banner that is not in any layout, so the test can attach its own listener and
        // watch for onAdFailedToLoad.
        SmartADS smartADS = new SmartADS(activity);
        smartADS.setAdsListener(new AdsListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad() {
                failed.set(true);
            }
        });
        smartADS.loadAds();
        Device.waitFor(failed::get);
        // The server logs each answer as "getAds <form> -> <json>", so this confirms the refusal
        // came from the cap.
        assertTrue(serverLog().contains("-> {\"status\":\"LIMIT\"}"));
    }
}
