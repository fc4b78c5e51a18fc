/*
 * Result callbacks of HttpPOST, invoked on its background worker thread.
 */
package com.custom.smart.ads;

public interface OnHttpPostListener {
    void onTimeOut();
    void onFailed();
    void onResponse(String response);
}
