/*
 * Two static helpers: one gives a view, which must be a TextView, a bold condensed sans-serif
 * typeface; the other reports whether there is an active, connected network.
 */
package com.download.tdownloader;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

public class Utility {
    public static void setFont(Context context, View view) {
        ((TextView) view).setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // There is no active network info when nothing is connected, which counts as offline.
        return info != null && info.isConnected();
    }
}
