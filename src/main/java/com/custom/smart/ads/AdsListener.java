/*
 * Callbacks SmartADS uses to report whether an ad was loaded.
 */
package com.custom.smart.ads;

public interface AdsListener {
    void onAdLoaded();
    void onAdFailedToLoad();
}
