/*
 * Callback pair: one method reports completion, the other passes an error message.
 */
package com.dorletia.util;

public interface LoadingListener {
    public void onError(String msg);
    public void onLoad();
}
