/*
 * Collects the settings for a text entry dialog and, when the dialog is created, writes them as
 * arguments under the keys TextEditDialog reads. Setters return the builder for chaining. Unset
 * limits stay 0, which the dialog treats as no limit.
 */
package app.dialogs;

import android.os.Bundle;

import app.fragments.FragmentHost;

public class TextEditBuilder extends BaseAlertDialog.BaseBuilder<TextEditBuilder> {

    private final String requestCode;
    private String text;
    private String hint;
    private int limitLines;
    private int limitChar;
    private ValidatorType validator;

    public TextEditBuilder(FragmentHost host, String requestCode) {
        super(host);
        this.requestCode = requestCode;
    }

    /**
     * Either value at 0 or below leaves that limit off in the dialog.
     */
    public TextEditBuilder setLimits(int lines, int chars) {

        this.limitLines = lines;
        this.limitChar = chars;

        return this;
    }

    public TextEditBuilder setValidator(ValidatorType validator) {
        this.validator = validator;
        return self();
    }

    @Override
    protected BaseAlertDialog createFragment() {
        final Bundle args = new Bundle();
        args.putString("com.lordevex.lib.dialogs.TextEditDialog:requestCode", requestCode);
        args.putString("com.lordevex.lib.dialogs.TextEditDialog:text", text);
        args.putString("com.lordevex.lib.dialogs.TextEditDialog:hint", hint);
        args.putInt("com.lordevex.lib.dialogs.TextEditDialog:limitLines", limitLines);
        args.putInt("com.lordevex.lib.dialogs.TextEditDialog:limitChar", limitChar);
        // The validator travels as its enum name, and null means no validation.
        args.putString("com.lordevex.lib.dialogs.TextEditDialog:validatorName", validator==null ? null : validator.name());
        super.addArguments(args);
        return new TextEditDialog();
    }

    @Override
    protected TextEditBuilder self() {
        return this;
    }

    public TextEditBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public TextEditBuilder setHintResource(int res) {
        // A resource id of 0 means no hint.
        this.hint = res==0 ? null : context.getString(res);
        return this;
    }

    /**
     * The dialog resolves these names with valueOf, so renaming a constant breaks dialogs restored
     * with the old name.
     */
    public enum ValidatorType {
        PROFILE_NAME
    }
}
