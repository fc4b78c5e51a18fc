/*
 * Sets up the whole screen in onCreate. It finds the pager, the indicator line and the banner,
 * then gives the pager an adapter that builds one PageFragment per position. Every onPageScrolled
 * passes the pager's scroll offset to NavigationLine, and each tab title click moves the pager to
 * its page. The banner is shown or hidden from its load callbacks, and the listener is set before
 * loadAds so that the first result is not lost. All three fields are set once here and are read
 * afterwards only by the inner listeners.
 */
package com.ralderex.apkshare;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.custom.smart.ads.AdsListener;
import com.custom.smart.ads.SmartADS;
import com.ralderex.apkshare.tab.NavigationLine;
import com.ralderex.apkshare.tab.OnViewPagerScrollXListener;

/**
 * Hosts the installed and system apps pages under two tab titles, the NavigationLine that follows
 * the pager, and the ad banner.
 */
public class MainActivity extends FragmentActivity {

    ViewPager viewPager;
    NavigationLine navigationLine;
    SmartADS smartADS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        navigationLine = (NavigationLine) findViewById(R.id.navigationLine);
        smartADS = (SmartADS) findViewById(R.id.smartADS);

        // FragmentPagerAdapter keeps each fragment in the fragment manager under the tag
        // "android:switcher:<pager id>:<position>" and reuses it. Device.page in the tests finds
        // pages by this tag.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return PageFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                // Positions run from 0 to SYSTEM_APK_POSITION. With the system page at 1, as
                // NavigationLineTest checks, there are 2 pages.
                return PageFragment.SYSTEM_APK_POSITION + 1;
            }
        });

        // The pager scrolls by whole page widths, so its scroll offset moves the half-wide
        // indicator from the left half to the right half.
        final OnViewPagerScrollXListener onViewPagerScrollXListener = new OnViewPagerScrollXListener() {
            @Override
            public void onScroll(int startX) {
                navigationLine.setStartX(startX);
            }
        };
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // getScrollX is the absolute offset across all pages, not the offset within one
                // page. It is 0 on page 0 and one page width on page 1. On a 320 px pager, halfway
                // through a swipe it is 160, so the line stops halfway. positionOffsetPixels would
                // drop back to 0 when the pager reaches page 1.
                onViewPagerScrollXListener.onScroll(viewPager.getScrollX());
            }
        });

        findViewById(R.id.installedTabTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the first layout, setCurrentItem scrolls smoothly, so onPageScrolled keeps
                // moving the line during the animation.
                viewPager.setCurrentItem(PageFragment.INSTALLED_APK_POSITION);
            }
        });
        findViewById(R.id.systemTabTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(PageFragment.SYSTEM_APK_POSITION);
            }
        });

        // SmartADS calls back from its worker threads.
        smartADS.setAdsListener(new AdsListener() {
            @Override
            public void onAdLoaded() {
                // setVisibility has to run on the main thread, so the change is posted there.
                // Under Robolectric it runs only when the main looper is idled.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        smartADS.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onAdFailedToLoad() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        smartADS.setVisibility(View.GONE);
                    }
                });
            }
        });
        // Called last, so both callbacks are already in place when a result arrives.
        smartADS.loadAds();
    }
}
