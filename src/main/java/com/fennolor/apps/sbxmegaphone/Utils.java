/*
 * Static helpers shared across screens. They cover sign-aware integer rounding and formatting, dp
 * and sp conversion against a stored DisplayMetrics, a check for an active network connection and
 * a test of text width against a limit. displayMetrics must be assigned before dipToPx or spToPx
 * are used; until then both log a notice and return the input unchanged.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class Utils {
    public static Context appContext = null;
    public static DisplayMetrics displayMetrics = null;
	public static float density = 0.f;
    private static BitmapFactory.Options decodeOptions = null;

    private static boolean measuring = false;
    private static Object lock = new Object();
    public static String titleText = null;
    public static String subtitleText = null;

    public static int round(float value) {
        // Shifts the value 0.005 away from zero and casts it to int, which truncates toward zero.
        // So 2.996 becomes 3, 2.7 becomes 2 and -2.996 becomes -3.
        return value < 0 ? (int)(value - 0.005f) : (int)(value + 0.005f);
    }

    public static String toSignedString(int value) {
        // Only positive values get a leading plus: 5 gives "+5", 0 gives "0" and -3 gives "-3".
        return value > 0 ? "+" + String.valueOf(value) : String.valueOf(value);
    }

    public static String toSignedRounded(float value) {
        return toSignedString(Utils.round(value));
    }

    public static float dipToPx(float value) {
        if (displayMetrics == null) {
            AppLog.logNotice("SbxMegaphone.Utils", "[DIP] get mDisplayMetrics first before using Utils.DIP().");
            return value;
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, displayMetrics);
    }

    public static float spToPx(float value) {
        if (displayMetrics == null) {
            AppLog.logNotice("SbxMegaphone.Utils", "[SP] get mDisplayMetrics first before using Utils.SP().");
            return value;
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, displayMetrics);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that case
        // reports false here.
        return networkInfo != null && networkInfo.isConnected();
    }

    // returns true when the text is wider than maxWidth
    public static boolean fitsWithin(final String input, final int maxWidth, final Paint paint) {
        float textWidth = 0;
        // One width slot per char. getTextWidths returns how many entries it filled, and the loop
        // stops at the first running total above maxWidth. Widths 10, 10, 10 with maxWidth 25
        // return true on the third. An empty string gives 0, which is false for any maxWidth of 0
        // or more.
        float[] widths = new float[input.length()];
        final int count = paint.getTextWidths(input, widths);
        for (int i = 0; i < count; ++i) {
            textWidth += widths[i];
            if (textWidth > maxWidth) {
                return true;
            }
        }
        return textWidth > maxWidth;
    }
}
