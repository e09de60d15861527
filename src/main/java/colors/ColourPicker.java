/*
 * Builds a six-column grid of round swatches from the colour array in the arguments. A tap puts
 * the colour under the key "colour" in a result bundle, sends it under the request key taken from
 * the arguments and closes the dialog. listenForColour registers the matching listener, which
 * reads that key back. The dialog has only a cancel button, so a colour is chosen by tapping its
 * swatch.
 */
package colors;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;

import com.lordevex.blood.pressure.R;

import app.dialogs.BaseAlertDialog;
import app.fragments.FragmentHost;
import app.util.Density;
import util.ReadingConsumer;

/**
 * A dialog of colour swatches; the chosen colour is sent to the listener of the request key.
 */
public class ColourPicker extends BaseAlertDialog {

    private static final String ARG_REQUEST_KEY = "colors.ColourPicker:requestKey";
    private static final String ARG_COLOURS = "colors.ColourPicker:colours";

    public static void show(FragmentHost host, String requestKey, int[] colours) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_REQUEST_KEY, requestKey);
        arguments.putIntArray(ARG_COLOURS, colours);
        BaseAlertDialog.builder(host, new ColourPicker())
                .addArguments(arguments)
                .setTitle(R.string.fprofedit_customColor)
                .withCancel()
                .build();
    }

    public static void listenForColour(FragmentHost host, String requestKey, ReadingConsumer<Integer> listener) {
        // The key "colour" must match the one onColourClicked writes into the result.
        host.addResultListener(requestKey, result -> listener.accept(result.getInt("colour")));
    }

    @Override
    protected View createInternalView(LayoutInflater inflater, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Swatches are 40 dp with 6 dp margins on each side, converted to pixels for this display.
        int size = Density.dpToPx(40);
        int margin = Density.dpToPx(6);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(6);
        // One swatch per colour, in array order, filling rows of six.
        for (int colour : requireArguments().getIntArray(ARG_COLOURS)) {
            GradientDrawable swatch = new GradientDrawable();
            // A corner radius of half the size turns each square swatch into a circle; for
            // example, a 40 dp swatch gets a radius of 20 dp.
            swatch.setCornerRadius(size / 2f);
            swatch.setColor(colour);
            // Each swatch gets a 1-pixel grey border.
            swatch.setStroke(1, Color.GRAY);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            View view = new View(context);
            view.setBackground(swatch);
            view.setLayoutParams(params);
            // The lambda captures this iteration's colour, so each swatch reports its own colour.
            view.setOnClickListener(v -> onColourClicked(colour));
            grid.addView(view);
        }
        return grid;
    }

    private void onColourClicked(int colour) {
        Bundle result = new Bundle();
        result.putInt("colour", colour);
        // The result is sent before the dialog is dismissed.
        sendResult(requireArguments().getString(ARG_REQUEST_KEY), result);
        dismiss();
    }
}
