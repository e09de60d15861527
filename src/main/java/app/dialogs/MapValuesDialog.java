/*
 * Lets the user pick, for each key in a list, one value from a set of allowed values or none, and
 * hands back the assignments as a map. showDialog works out the starting assignments and stores
 * keys, assigned values, allowed values and the result request key as arguments. onCreate reads
 * the three arrays from those arguments on first creation and from saved state after that, and
 * registers one ItemSelectDialog result listener per row. Each row opens an item picker whose
 * answer applyChoice writes back. The positive button sends the key and value arrays, and
 * listenForMapResult turns them back into a map.
 */
package app.dialogs;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lordevex.blood.pressure.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.fragments.BaseFragment;
import app.fragments.FragmentHost;
import util.Logger;
import util.ReadingConsumer;

public class MapValuesDialog extends BaseAlertDialog {

    /**
     * Row requests are this prefix plus the row index, so row 2 uses prefix + "2"; the class name
     * keeps them apart from other request keys on the same host.
     */
    private static final String requestKeyPrefix = MapValuesDialog.class.getName()+":valueRequest-";

    private String[] keys;
    /**
     * Kept parallel to keys: assigned[i] is the value chosen for keys[i], or null when nothing is
     * chosen.
     */
    private String[] assigned;
    private String[] allowed;
    private TextView[] valueViews;

    /**
     * Pairs keys[i] with values[i], so values must be at least as long as keys; null values become
     * null map entries and a repeated key keeps its last value.
     */
    private static Map bundleToMap(Bundle bundle) {
        String[] keys = bundle.getStringArray("keys");
        String[] values = bundle.getStringArray("values");
        Map map = new HashMap();
        for(int i=0; i<keys.length; i++)
            map.put(keys[i], values[i]);
        return map;
    }

    @Override
    protected View createInternalView(LayoutInflater inflater, Bundle savedInstanceState) {

        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(layout);

        layout.addView(inflater.inflate(R.layout.lib_dialogs_mapvaluesdialog__header, null));

        // Relies on onCreate having already filled keys and assigned, which the fragment lifecycle
        // runs before the view is built.
        valueViews = new TextView[keys.length];
        for(int i=0; i<keys.length; i++) {

            View view = inflater.inflate(R.layout.lib_dialogs_mapvaluesdialog__item, null);
            layout.addView(view);

            ((TextView)view.findViewById(R.id.key)).setText(keys[i]);
            valueViews[i] = view.findViewById(R.id.value);
            valueViews[i].setText(assigned[i]==null ? "" : assigned[i]);

            try {
                // Borrows a spinner's background so each value reads as a dropdown; if that fails
                // the error is logged and the row keeps its default background.
                Drawable drawable = new Spinner(getActivity()).getBackground();
                valueViews[i].setBackgroundDrawable(drawable);
            }
            catch (Exception e) {
                Logger.error("Failed to copy background from a spinner", e);
            }

            // Copied into a final local so each click listener keeps its own row index rather than
            // the loop variable.
            final int index = i;
            valueViews[i].setOnClickListener((v) -> onValueClicked(index, v));
        }

        return scrollView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState==null) {

            // First creation reads the arguments written by showDialog; after a recreation the
            // saved arrays win, so edits made before rotation are kept.
            keys = requireArguments().getStringArray("com.lordevex.lib.dialogs.MapValuesDialog:keys");
            assigned = requireArguments().getStringArray("com.lordevex.lib.dialogs.MapValuesDialog:assigned");
            allowed = requireArguments().getStringArray("com.lordevex.lib.dialogs.MapValuesDialog:allowed");

        }
        else {

            keys = savedInstanceState.getStringArray("MapValueDialog:keys");
            assigned = savedInstanceState.getStringArray("MapValueDialog:assigned");
            allowed = savedInstanceState.getStringArray("MapValueDialog:allowed");
        }

        // Listeners are registered again on every creation so that a picker answer arriving after
        // recreation still reaches its row.
        for(int i=0; i<keys.length; i++) {

            final int index = i;
            ItemSelectDialog.setResultListener(this, requestKeyPrefix + i, choice -> applyChoice(index, (Integer) choice));
        }

    }

    /**
     * Picker position 0 clears the row, and position n maps to allowed[n-1]; with allowed
     * {"A","B"}, choice 2 sets "B".
     */
    private void applyChoice(int index, Integer choice) {
        assigned[index] = (choice == 0 ? null : allowed[choice-1]);
        valueViews[index].setText(choice == 0 ? "" : allowed[choice-1]);
    }

    private void onValueClicked(int index, View view) {

        // Item 0 is the empty choice, so allowed values are shifted by one
        int choice = 0;
        // A null assignment skips the search, and a value not in allowed also leaves choice at 0,
        // so the picker opens on the empty item. With allowed {"A","B","C"} and assigned "C",
        // choice becomes 3.
        for(int i = 0; assigned[index]!=null && i<allowed.length; i++) {

            if (allowed[i]!=null && allowed[i].equals(assigned[index])) {
                choice = i + 1;
                break;
            }
        }

        // The picker list is the empty item followed by every allowed value, for example {"", "A",
        // "B", "C"}.
        String[] items = new String[allowed.length + 1];
        items[0] = "";
        System.arraycopy(allowed, 0, items, 1 ,allowed.length);

        String requestCode = requestKeyPrefix + index;
        ItemSelectDialog.show(this, requestCode, keys[index], items, choice);

    }

    @Override
    protected boolean handleButton(View view, DialogButton button) {

        // Only the positive button sends a result; every button closes the dialog and the method
        // returns true in every case.
        if (button==DialogButton.POSITIVE) {

            Bundle args = new Bundle();
            args.putStringArray("keys", keys);
            args.putStringArray("values", assigned);
            String requestKey = requireArguments().getString("com.lordevex.lib.dialogs.MapValuesDialog:requestKey");
            sendResult(requestKey, args);
        }
        dismiss();

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under different keys from the arguments; onCreate reads these names back when it
        // has saved state.
        outState.putStringArray("MapValueDialog:keys", keys);
        outState.putStringArray("MapValueDialog:assigned", assigned);
        outState.putStringArray("MapValueDialog:allowed", allowed);
    }

    private static void deliverMap(ReadingConsumer listener, Bundle result) {
        listener.accept(bundleToMap(result));
    }

    public static void showDialog(BaseFragment fragment,
                           String requestCode,
                           String title,
                           String[] keys,
                           String[] allowedValues,
                           Map predefinedValues,
                           boolean preselectUsedItems) {

        // Starts all null, so a key with no preselection and no predefined value opens unassigned.
        String[] values = new String[keys.length];

        // A key that also appears among the allowed values starts assigned to itself; with keys
        // {"sys","dia"} and allowed {"sys","pulse"} this gives {"sys", null}.
        if (preselectUsedItems) {

            Set set = new HashSet();
            Collections.addAll(set, allowedValues);
            for(int i=0; i<keys.length; i++)
                if (set.contains(keys[i]))
                    values[i] = keys[i];
        }

        // Runs after preselection, so predefined values override it, including a null mapped value
        // that clears a preselected one; {"dia":"pulse"} turns {"sys", null} into {"sys","pulse"}.
        if (predefinedValues!=null) {

            for(int i=0; i<keys.length; i++)
                if (predefinedValues.containsKey(keys[i]))
                    values[i] = (String)predefinedValues.get(keys[i]);
        }

        Bundle args = new Bundle();
        args.putStringArray("com.lordevex.lib.dialogs.MapValuesDialog:keys", keys);
        args.putStringArray("com.lordevex.lib.dialogs.MapValuesDialog:assigned", values);
        args.putStringArray("com.lordevex.lib.dialogs.MapValuesDialog:allowed", allowedValues);
        args.putString("com.lordevex.lib.dialogs.MapValuesDialog:requestKey", requestCode);

        new Builder(fragment, new MapValuesDialog())
                .addArguments(args)
                .setTitle(title)
                .withContinue()
                .build();
    }

    public static void listenForMapResult(FragmentHost fragment,
                                   String requestCode,
                                   ReadingConsumer listener) {
        // The result reaches the listener as a map built by bundleToMap, not as the raw bundle.
        fragment.addResultListener(requestCode, result -> deliverMap(listener, result));
    }
}
