/*
 * Answers checkUpdate once, with false also when the host cannot be reached.
 */
package com.veldetix.sdk.callback;

public interface CheckUpdateHandler {

    void onCallback(boolean hasUpdate);

}
