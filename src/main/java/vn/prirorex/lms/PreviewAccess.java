/*
 * Keeps one access token in private preferences; a requested token is current only when it is
 * non-null and equals the stored one.
 */
package vn.prirorex.lms;

import android.content.Context;

final class PreviewAccess {
    /**
     * commit writes synchronously, so later reads see the new value at once.
     */
    static void update(Context context, String value) { context.getSharedPreferences("prirorex-file-access", Context.MODE_PRIVATE).edit().putString("context", value).commit(); }
    static String snapshot(Context context) { return context.getSharedPreferences("prirorex-file-access", Context.MODE_PRIVATE).getString("context", null); }
    static boolean current(Context context, String requested) { if(requested == null) return false; return requested.equals(snapshot(context)); }
}
