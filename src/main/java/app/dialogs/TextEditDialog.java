/*
 * Shows one editable text field prefilled from the arguments and sends the entered text back under
 * the caller's request code. onCreate builds the validator named in the arguments,
 * createInternalView applies the line and character limits, and onResume may bring up the soft
 * keyboard. The positive button, or Done or Enter on a one line field, goes through handleButton.
 * handleButton validates the text first, and listenForText unpacks the "text" string for the
 * listener.
 */
package app.dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.features.stats.settings.BundleArgs;

import app.fragments.FragmentHost;
import app.profile.ProfileNameValidator;
import reporting.ErrorReporter;
import app.ui.ViewUtils;
import util.ReadingConsumer;

public class TextEditDialog extends BaseAlertDialog implements TextView.OnEditorActionListener {

    private EditText editText;
    /**
     * Null when no validator name was given, in which case any text is accepted.
     */
    private TextValidator validator;

    private static void deliverText(ReadingConsumer listener, Bundle result) {
        listener.accept(result.getString("text"));
    }

    @Override
    protected boolean handleButton(View view, DialogButton button) {

        if (button==DialogButton.POSITIVE) {

            String text = editText.getText().toString();
            if (validator!=null) {

                boolean valid = validator.validate(text);
                // Invalid text is marked and the method returns without dismissing, so the dialog
                // stays open for correction.
                if (!valid) {

                    ViewUtils.markInvalid(editText, R.drawable.button_clean);
                    return true;
                }
            }

            String requestCode = getBackstackArg("com.lordevex.lib.dialogs.TextEditDialog:requestCode");
            sendResult(requestCode, BundleArgs.createStringArgs("text", text));
        }

        dismiss();
        return true;
    }

    @Override
    protected View createInternalView(LayoutInflater inflater, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout._libfragments_dialog_textedit, null);

        editText = view.findViewById(R.id.value);
        editText.setText(requireArguments().getString("com.lordevex.lib.dialogs.TextEditDialog:text"));
        editText.setHint(requireArguments().getString("com.lordevex.lib.dialogs.TextEditDialog:hint"));

        // A missing value reads as -1; the builder writes 0 when unset, so both fail the check
        // below and leave the field unlimited.
        int limitLines = requireArguments().getInt("com.lordevex.lib.dialogs.TextEditDialog:limitLines", -1);
        if (limitLines>0) {

            // At most 4 lines are shown up front: a limit of 10 gives 4 to 10 lines, a limit of 2
            // gives exactly 2.
            editText.setMinLines(Math.min(4, limitLines));
            editText.setMaxLines(limitLines);

            if (limitLines==1)
                editText.setSingleLine(true);
        }

        int limitChar = requireArguments().getInt("com.lordevex.lib.dialogs.TextEditDialog:limitChar", -1);
        if (limitChar>0)
           editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limitChar) });

        // Places the cursor after the prefilled text.
        editText.setSelection(editText.getText().length());

        // Only a one line field gets a Done action, sent to onEditorAction to submit.
        if (limitLines==1) {
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setOnEditorActionListener(this);
        }

        editText.setBackgroundResource(R.drawable.button_clean);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String validatorName = requireArguments().getString("com.lordevex.lib.dialogs.TextEditDialog:validatorName");
        if (validatorName!=null) {

            // valueOf throws IllegalArgumentException for a name with no matching constant.
            TextEditBuilder.ValidatorType validatorType = TextEditBuilder.ValidatorType.valueOf(validatorName);
            switch (validatorType) {
                case PROFILE_NAME:
                    // The validator receives the starting text from the arguments, not the edited
                    // text.
                    validator = new ProfileNameValidator(requireArguments().getString("com.lordevex.lib.dialogs.TextEditDialog:text"));
                    break;
                default:
                    throw new IllegalStateException("Validator not supported ["+ validatorName + "]");
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // event can be null for actions sent by the soft keyboard, and only the key-down counts,
        // so one Enter press submits once.
        boolean enterPressed = event!=null
                && event.getKeyCode()==KeyEvent.KEYCODE_ENTER
                && event.getAction()==KeyEvent.ACTION_DOWN;

        if (actionId==EditorInfo.IME_ACTION_DONE || enterPressed) {

            handleButton(null, DialogButton.POSITIVE);
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Null until createInternalView has run.
        if (editText!=null) {

            try {
                // Toggle the soft keyboard when no hardware keyboard is available or it is hidden
                Configuration config = getResources().getConfiguration();
                boolean softKeyboard = (config.keyboard != Configuration.KEYBOARD_NOKEYS);
                boolean hardKeyboardHidden = (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES);

                if (!softKeyboard || hardKeyboardHidden) {
                    InputMethodManager mgr = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.toggleSoftInput(0, 0);
                }
            }
            catch (Exception e) {
                // A failure here is reported and the dialog stays usable without the keyboard
                // toggle.
                ErrorReporter.report("Failed resuming text edit", e);
            }
        }
    }

    public static TextEditBuilder newBuilder(FragmentHost fragment, String requestCode) {
        return new TextEditBuilder(fragment, requestCode);
    }

    public static void listenForText(FragmentHost fragment, String requestCode, ReadingConsumer listener) {
        fragment.addResultListener(requestCode, result -> deliverText(listener, result));
    }
}
