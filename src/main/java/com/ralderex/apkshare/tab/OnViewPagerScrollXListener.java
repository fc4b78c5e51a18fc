/*
 * Callback that passes a horizontal scroll offset as an int startX.
 */
package com.ralderex.apkshare.tab;

public interface OnViewPagerScrollXListener {
	
	void onScroll(int startX);

}
