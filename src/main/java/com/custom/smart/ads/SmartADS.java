/*
 * Shows a server-chosen ad in an ImageView. loadAds posts the device language, SIM country,
 * today's load count and package name through HttpPOST, and an OK JSON reply supplies two image
 * URLs, a change interval and an advertised package. On success it saves the incremented daily
 * count, installs a click handler that reports the click and opens that package's store page, and
 * starts a thread that alternates the two URLs for about 30 seconds. The thread passes each URL to
 * handler, which loads it with Picasso on the view's thread and finally clears and hides the view.
 */
package com.custom.smart.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartADS extends ImageView {

    private Context context;
    /**
     * Called from HttpPOST's worker thread for load results, and from handler when the rotation
     * ends.
     */
    private AdsListener adsListener = null;
    // The ad server's base address: the system property ads.server, else the default host.
    private static final String ADS_SERVER = System.getProperty("ads.server", "http://ads-server.example");
    private static final String ADS_URI = ADS_SERVER + "/ADS/getAds.php";
    private static final String ADS_ON_CLICK_URI = ADS_SERVER + "/ADS/adsOnClick.php";
    private static final String EXTRA_TODAYS_LOADED_COUNT = "extra.todays.loaded.count";
    private static final String EXTRA_LAST_LOADED_DATE = "extra.last.loaded.date";
    private static final int HANDLER_SET_IMAGE = 1;
    private static final int HANDLER_UNSET_IMAGE = 0;

    public SmartADS(Context context) {
        super(context);
        this.context = context;
    }

    public SmartADS(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    public void loadAds() {
        // Month and day only, with no year, so a count saved on the same day of an earlier year
        // counts as today's.
        SimpleDateFormat sdf = new SimpleDateFormat("MM dd");
        final String currentDate = sdf.format(new Date());

        //calculating today's loaded ads count
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        // The default "00 00" never equals a formatted date, so a first run starts at zero.
        // Example: a stored "03 14" with count 4 sends 4 on 03 14 and saves 5; on 03 15 it sends 0
        // and saves 1.
        String lastLoadedDate = preferences.getString(EXTRA_LAST_LOADED_DATE, "00 00");
        int todaysLoadedCount = preferences.getInt(EXTRA_TODAYS_LOADED_COUNT, 0);
        Log.i("tags", todaysLoadedCount + "   todayLoadCount");
        if (!currentDate.equals(lastLoadedDate))
            todaysLoadedCount = 0;

        //language and SIM country check
        String ISO3Language = Locale.getDefault().getISO3Language();
        // Posted as the text "null" unless the SIM gives a two-letter country, which is sent
        // lowercased.
        String ISO3SIMCountry = "null";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simCountry = tm.getSimCountryIso();
        if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
            ISO3SIMCountry = simCountry.toLowerCase(Locale.US);
        }

        HttpPOST httpPOST = new HttpPOST();
        // 3000 ms for connecting and for reading, so a slow server surfaces as onAdFailedToLoad
        // via onTimeOut.
        httpPOST.setHttpParams(3000, 3000);
        httpPOST.setUri(ADS_URI);
        httpPOST.addPostVariable("ISO3Language", ISO3Language);
        httpPOST.addPostVariable("ISO3SIMCountry", ISO3SIMCountry);
        httpPOST.addPostVariable("todaysLoadedCount", "" + todaysLoadedCount);
        httpPOST.addPostVariable("packageName", context.getPackageName());
        Log.i("tags", ISO3Language + "    " + ISO3SIMCountry);
        final int finalTodaysLoadedCount = todaysLoadedCount;
        httpPOST.setOnHttpPostListener(new OnHttpPostListener() {
            @Override
            public void onTimeOut() {
                if (adsListener != null)
                    adsListener.onAdFailedToLoad();
            }

            @Override
            public void onFailed() {
                if (adsListener != null)
                    adsListener.onAdFailedToLoad();
            }

            @Override
            public void onResponse(String response) {
                Log.i("tags", response);
                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    // A missing status key, like any other missing key below or a reply that is
                    // not JSON, throws JSONException and is reported as onAdFailedToLoad.
                    if (!jsonObject.getString("status").equals("OK")) {
                        if (adsListener != null)
                            adsListener.onAdFailedToLoad();
                    } else {
                        // The count is committed as soon as status is OK, before the other fields
                        // are read, so a reply missing img_link1 or package still counts as a
                        // load.
                        editor.putInt(EXTRA_TODAYS_LOADED_COUNT, finalTodaysLoadedCount + 1);
                        editor.putString(EXTRA_LAST_LOADED_DATE, currentDate);
                        editor.commit();

                        final String url1 = jsonObject.getString("img_link1");
                        final String url2 = jsonObject.getString("img_link2");
                        final int adsChangeTimeInMillis = jsonObject.getInt("change_time_millis");
                        final String packageName = jsonObject.getString("package");
                        // The rotation below sleeps for this value and divides by it, so zero or a
                        // negative value ends the load as a failure.
                        if (adsChangeTimeInMillis <= 0) {
                            if (adsListener != null)
                                adsListener.onAdFailedToLoad();
                            return;
                        }

                        // Each click reports itself to the server without waiting for the answer,
                        // then opens the advertised package's store page.
                        setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HttpPOST httpPOST = new HttpPOST();
                                httpPOST.setUri(ADS_ON_CLICK_URI);
                                httpPOST.setHttpParams(3000, 3000);
                                httpPOST.setOnHttpPostListener(new OnHttpPostListener() {
                                    @Override
                                    public void onTimeOut() {

                                    }

                                    @Override
                                    public void onFailed() {

                                    }

                                    @Override
                                    public void onResponse(String response) {
                                        Log.i("tags", response + "    response");
                                    }
                                });
                                httpPOST.addPostVariable("package_name", context.getPackageName());
                                httpPOST.addPostVariable("ads_package_name", packageName);
                                httpPOST.start();
                                // If no app handles the market scheme, the same package is opened
                                // through the web store address instead.
                                Uri uri = Uri.parse("market://details?id=" + Uri.encode(packageName));
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                try {
                                    context.startActivity(goToMarket);
                                } catch (ActivityNotFoundException e) {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + Uri.encode(packageName))));
                                }
                            }
                        });

                        // onAdLoaded fires before any image is shown; the first image arrives one
                        // change interval later.
                        if (adsListener != null)
                            adsListener.onAdLoaded();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int totalTime = 0;
                                // Checked before each sleep, so the last interval can pass 30000
                                // ms. Example with 7000 ms: messages at 7000, 14000, 21000, 28000
                                // and 35000, alternating url2, url1, url2, url1, url2.
                                while (totalTime < 30000) {
                                    // An interrupted sleep leaves totalTime unchanged, so the same
                                    // URL is sent again and the loop continues.
                                    try {
                                        Thread.sleep(adsChangeTimeInMillis);
                                        totalTime += adsChangeTimeInMillis;
                                    } catch (InterruptedException e) {
                                    }
                                    Message msg = new Message();
                                    msg.what = HANDLER_SET_IMAGE;
                                    // Odd interval counts show url2 and even ones url1; with 5000
                                    // ms the six messages go url2, url1, url2, url1, url2, url1.
                                    if ((totalTime / adsChangeTimeInMillis) % 2 == 0)
                                        msg.obj = url1;
                                    else
                                        msg.obj = url2;
                                    handler.sendMessage(msg);
                                }
                                // Sent once after the loop, so every successful load ends with the
                                // view hidden and a failure callback.
                                handler.sendEmptyMessage(HANDLER_UNSET_IMAGE);
                            }
                        }).start();
                    }
                } catch (JSONException e) {
                    if (adsListener != null)
                        adsListener.onAdFailedToLoad();
                }
            }
        });
        httpPOST.start();
    }

    /**
     * Built while the view is constructed, so messages are handled on that thread's looper; the
     * rotation thread only sends messages and never touches the view.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == HANDLER_SET_IMAGE) {
                String url = (String) msg.obj;
                Picasso.with(context).load(url).into(SmartADS.this);
            }

            if (msg.what == HANDLER_UNSET_IMAGE) {
                // Resource id 0 clears the image before the view is hidden, and onAdFailedToLoad
                // then signals that the ad has ended.
                setImageResource(0);
                SmartADS.this.setVisibility(INVISIBLE);
                if (adsListener != null)
                    adsListener.onAdFailedToLoad();
            }
            return false;
        }
    });
}
