/*
 * Static helpers that act through system services reached from the given view or context: hiding
 * and showing the soft keyboard, checking for a connected network, and giving a toolbar's title a
 * bold typeface loaded from assets. None of them keeps state.
 */
package com.dorletia.util;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class Utils {

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A device with no active network returns null here, which counts as offline.
        return info != null && info.isConnected();
    }

    // The toolbar's title is the child TextView that shows its title text
    public static void changeActionBarTypeface(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // Children are matched by their text, so a toolbar without a title changes nothing.
            // Each matching child gets a typeface freshly loaded from assets.
            if (child instanceof TextView && ((TextView) child).getText().equals(toolbar.getTitle())) {
                ((TextView) child).setTypeface(Typeface.createFromAsset(toolbar.getContext().getAssets(), "Lato-Bold.ttf"));
            }
        }
    }
}
