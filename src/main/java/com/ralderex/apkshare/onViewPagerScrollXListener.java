/*
 * Callback contract that receives a horizontal scroll position as an int.
 */
package com.ralderex.apkshare;

public interface onViewPagerScrollXListener {

    void onScroll(int scrollX);
}
