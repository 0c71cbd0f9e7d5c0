/*
 * Answers upateRuntime once; onFailure carries the download error text.
 */
package com.veldetix.sdk.callback;

public interface UpdateRuntimeHandler {

    void onSuccess();

    void onFailure(String message);

}
