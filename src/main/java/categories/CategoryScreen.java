/*
 * Shows a dialog with a table: a header row, then one row per category holding its name and two
 * number fields prefilled from the profile's systolic and diastolic limits. On OK the fields are
 * read back, and any field that does not parse keeps its old limit. Both arrays are then stored in
 * the profile in one call. The profile is looked up again by the id in the arguments each time, so
 * the dialog keeps only that id.
 */
package categories;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lordevex.blood.pressure.R;

import app.dialogs.BaseAlertDialog;
import app.fragments.FragmentHost;
import app.profile.Profile;
import app.profile.ProfileManager;

/**
 * Edits the lower limit of each of the six blood pressure categories, for systolic and diastolic, of a profile.
 */
public class CategoryScreen extends BaseAlertDialog {

    private static final String ARG_PROFILE_ID = "categories.CategoryScreen:profileId";
    /**
     * The number of rows; the category names and both limit arrays must hold at least this many
     * entries, or the indexing throws.
     */
    private static final int CATEGORIES = 6;

    /**
     * Filled by createInternalView in category order and read back by handleButton; index i
     * belongs to category i.
     */
    private final EditText[] systolicInputs = new EditText[CATEGORIES];
    private final EditText[] diastolicInputs = new EditText[CATEGORIES];

    public static void open(FragmentHost host, int profileId) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_PROFILE_ID, profileId);
        BaseAlertDialog.builder(host, new CategoryScreen())
                .addArguments(arguments)
                .setTitle(R.string.fprofedit_5category)
                .withOkCancel()
                .build();
    }

    @Override
    protected View createInternalView(LayoutInflater inflater, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Found by the id kept in the fragment arguments, which survive the dialog being
        // recreated.
        Profile profile = ProfileManager.getProfileById(requireArguments().getInt(ARG_PROFILE_ID));
        String[] names = getResources().getStringArray(R.array.global_categories);

        TableLayout table = new TableLayout(context);
        table.setStretchAllColumns(true);
        TableRow header = new TableRow(context);
        // An empty cell above the names column keeps the two titles over their own columns.
        header.addView(new TextView(context));
        header.addView(createLabel(context, getString(R.string.frag_stats_1_systolic)));
        header.addView(createLabel(context, getString(R.string.frag_stats_1_diastolic)));
        table.addView(header);

        for (int i = 0; i < CATEGORIES; i++) {
            TableRow row = new TableRow(context);
            row.addView(createLabel(context, names[i]));
            systolicInputs[i] = createInput(context, profile.getSystolicLimits()[i]);
            diastolicInputs[i] = createInput(context, profile.getDiastolicLimits()[i]);
            row.addView(systolicInputs[i]);
            row.addView(diastolicInputs[i]);
            table.addView(row);
        }
        return table;
    }

    @Override
    protected boolean handleButton(View button, DialogButton dialogButton) {
        if (dialogButton == DialogButton.POSITIVE) {
            // The current limits are read again so that readLimits can fall back on them.
            Profile profile = ProfileManager.getProfileById(requireArguments().getInt(ARG_PROFILE_ID));
            profile.setLimits(readLimits(systolicInputs, profile.getSystolicLimits()), readLimits(diastolicInputs, profile.getDiastolicLimits()), requireActivity());
        }
        // Returns false for every button, OK and cancel alike.
        return false;
    }

    /**
     * @return a copy of the limits with the values entered; a value that is not a number keeps the old limit
     */
    private static int[] readLimits(EditText[] inputs, int[] oldLimits) {
        // Works on a clone, so the array passed in stays as it was.
        int[] limits = oldLimits.clone();
        for (int i = 0; i < CATEGORIES; i++) {
            try {
                // The text is trimmed first. Empty text, or a number outside the int range, throws
                // NumberFormatException, and the old limit stays; for example, " 135 " gives 135,
                // while "" keeps the old value.
                limits[i] = Integer.parseInt(inputs[i].getText().toString().trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return limits;
    }

    private static TextView createLabel(Context context, String text) {
        TextView label = new TextView(context);
        label.setText(text);
        return label;
    }

    private static EditText createInput(Context context, int value) {
        EditText input = new EditText(context);
        // TYPE_CLASS_NUMBER without the signed flag brings up a keyboard for plain digits.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(value));
        return input;
    }
}
