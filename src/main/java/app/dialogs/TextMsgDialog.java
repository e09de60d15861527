/*
 * Shows a read-only message dialog whose text comes from an argument set through its builder. The
 * text is stored as a CharSequence, so styled resource text keeps its spans. The two static
 * helpers build it with a title and an OK button.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lordevex.blood.pressure.R;

import app.fragments.BaseFragment;
import app.fragments.FragmentHost;

public class TextMsgDialog extends BaseAlertDialog {

    @Override
    protected View createInternalView(LayoutInflater inflater, Bundle savedInstanceState) {

        CharSequence text = requireArguments().getCharSequence("com.lordevex.lib.dialogs.TextMsgDialog:text");

        View view = inflater.inflate(R.layout._libfragments_dialog_textmsg, null);

        TextView textView = view.findViewById(R.id.value);
        textView.setText(text);

        return view;
    }

    public static void showWithTextResource(BaseFragment fragment, int title, int text) {

        TextMsgDialog.newBuilder(fragment)
                .setTextResource(text)
                .setTitle(title)
                .withOk()
                .build();
    }

    public static void showWithText(BaseFragment fragment, String title, String text) {

        TextMsgDialog.newBuilder(fragment)
                .setMessage(text)
                .setTitle(title)
                .withOk()
                .build();
    }

    public static TextMsgBuilder newBuilder(FragmentHost fragment) {
        return new TextMsgBuilder(fragment);
    }

    public static class TextMsgBuilder extends BaseAlertDialog.BaseBuilder<TextMsgBuilder> {

        private CharSequence text;

        public TextMsgBuilder setMessage(CharSequence text) {
            this.text = text;
            // Both text setters write the same argument key, so the last call decides what the
            // dialog shows.
            return putCharSequence("com.lordevex.lib.dialogs.TextMsgDialog:text", text);
        }

        public TextMsgBuilder setTextResource(int resource) {
            this.text = context.getText(resource);
            return putCharSequence("com.lordevex.lib.dialogs.TextMsgDialog:text", text);
        }

        public TextMsgBuilder(FragmentHost host) {
            super(host);
        }

        @Override
        protected BaseAlertDialog createFragment() {
            return new TextMsgDialog();
        }

        @Override
        protected TextMsgBuilder self() {
            return this;
        }
    }
}
