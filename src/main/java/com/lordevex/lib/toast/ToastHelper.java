/*
 * Shows custom-layout toasts one at a time. The three public entry points all call a private show
 * method. It takes the text as given or loads it from a string resource, inflates a layout holding
 * a text view and an optional square image, and cancels the previous toast held in a static field.
 * It then shows the new toast and stores it there. Any exception along the way is reported and
 * logged instead of reaching the caller.
 */
package com.lordevex.lib.toast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lordevex.blood.pressure.R;
import com.lordevex.lib.layouts.SquareImageView;

import reporting.ErrorReporter;

import util.Logger;

/**
 * Toast helper.
 */
public abstract class ToastHelper {

    /**
     * Keeps current toast in memory to allow cancellation.
     */
    private static Toast currentToast;

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public enum ToastDuration {
        SHORT(Toast.LENGTH_SHORT),
        LONG(Toast.LENGTH_LONG),
        ;

        /**
         * Passed to Toast.makeText as the toast duration.
         */
        final int androidConstant;

        ToastDuration(int androidConstant) {
            this.androidConstant = androidConstant;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static void show(Context context, ToastDuration duration,
                             CharSequence text, int textResId, Integer imageResId) {
        try {
            // A null text selects resource mode. showText passes id 0, so calling it with null
            // text tries to load resource 0, which throws and ends in the catch block.
            if (text == null) {
                text = context.getResources().getText(textResId);
            }

            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent because the toast, not a view hierarchy, hosts this layout.
            ViewGroup toastLayout = (ViewGroup) inflater.inflate(R.layout.aisty_toast, null);

            TextView textView = toastLayout.findViewById(R.id.textView);
            textView.setText(text);

            SquareImageView imageView = toastLayout.findViewById(R.id.imageView);
            // With no icon, the text view's padding is zeroed and the image is removed from
            // layout, so the text is not offset by space reserved for the image.
            if (imageResId == null) {
                textView.setPadding(0, 0, 0, 0);
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setDrawable(imageResId);
            }

            // Cancel current toast if exist.
            if (currentToast != null) {
                // A failed cancel is ignored so that a stale toast never blocks showing the new
                // one.
                try {
                    currentToast.cancel();
                } catch (Exception ignored) {
                }
            }

            // Build new toast.
            Toast toast = Toast.makeText(context, text, duration.androidConstant);
            // The custom layout replaces the plain view that makeText built; makeText is still
            // used to give the toast its duration.
            toast.setView(toastLayout);
            toast.show();

            // Save current to allow cancellation.
            currentToast = toast;

        } catch (Exception e) {
            // Failures are reported and logged only, so a toast that cannot be shown fails
            // silently for the caller.
            ErrorReporter.report(e);
            Logger.error("Exception showing toast [" + text + "]", e);
        }
    }

    public static void showResource(Context context, ToastDuration duration, int textResId) {
        // Text comes from textResId, with no icon.
        show(context, duration, null, textResId, null);
    }

    public static void showResourceWithIcon(
            Context context, ToastDuration duration, int textResId, int imageResId
    ) {
        // Text and icon both come from resources.
        show(context, duration, null, textResId, imageResId);
    }

    public static void showText(Context context, ToastDuration duration, CharSequence text) {
        // Resource id 0 is unused here because the text is given directly.
        show(context, duration, text, 0, null);
    }
}
