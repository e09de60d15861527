/*
 * Builds store page links and opens them, choosing an Amazon or a Google Play target from the
 * fixed storeType constant. openStorePage first tries the store app's own URI scheme. When no
 * activity handles that scheme, it falls back to the web URL from storeUrl. The two boolean
 * queries report how storeType is classed.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public abstract class StoreLinks {

    public enum StoreType {
        AmazonPaid,
        GoogleFree,
        OtherFree,
    }

    /**
     * Every method switches on this constant, so changing it changes all links and both boolean
     * answers together.
     */
    private static final StoreType storeType = StoreType.GoogleFree;

    public static String storeUrl(Context ctx) {
        String packageName = ctx.getPackageName();

        switch (storeType) {
            case AmazonPaid:
                return "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
            default:
                // Every type other than AmazonPaid, OtherFree included, gets the Google Play web
                // URL.
                return "http://play.google.com/store/apps/details?id=" + packageName;
        }
    }

    public static void openStorePage(Context ctx) {
        switch (storeType) {
            case AmazonPaid: {
                String packageName = ctx.getPackageName();
                try {
                    // ActivityNotFoundException here means no installed app handles the store
                    // scheme, which leads to the web fallback below.
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    // The URL holds no format specifiers, so String.format returns it as built and
                    // ignores the extra package name argument.
                    String url = String.format(storeUrl(ctx), ctx.getPackageName());
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return;
            }
            default: {
                String packageName = ctx.getPackageName();
                try {
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    String url = String.format(storeUrl(ctx), ctx.getPackageName());
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        }
    }

    public static boolean isKnownStore() {
        switch (storeType) {
            case AmazonPaid:
            case GoogleFree:
                return true;
            default:
                // OtherFree is the only type reported as unknown.
                return false;
        }
    }

    public static boolean isGoogleStore() {
        switch (storeType) {
            case AmazonPaid:
                return false;
            default:
                // OtherFree counts as Google here, in line with the Google Play URL it gets.
                return true;
        }
    }

}
