/*
 * Declares two callbacks, called as a fold starts and as it ends.
 */
package com.zalravio.folding;

public interface OnFoldListener {
    void onStartFold();
    void onEndFold();
}
