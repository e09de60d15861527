/*
 * Shows a text dialog with the given message, title and button resources unless RecentActionGate
 * reports it is blocked. Records to that gate when the positive button is pressed or the dialog is
 * dismissed. The private Builder makes the shared TextMsgBuilder create a RateDialog, so these
 * overrides apply.
 */
package app.util;

import android.content.DialogInterface;
import android.view.View;

import app.dialogs.BaseAlertDialog;
import app.dialogs.TextMsgDialog;

import app.fragments.DialogStyle;
import app.fragments.FragmentHost;

import app.rating.RecentActionGate;

public class RateDialog extends TextMsgDialog {

    public static void showDialog(FragmentHost host, int msgId, int titleId, int buttonId) {

        // While the gate is blocked, returns without creating a dialog.
        if (RecentActionGate.isBlocked()) return;

        new Builder(host)
                .setTextResource(msgId)
                .setTitle(titleId)
                .setButtons(buttonId,0,0)
                .setStyle(new DialogStyle(DialogStyle.DEFAULT))
                .build()
        ;
    }

    @Override
    protected boolean handleButton(View view, DialogButton buttonId) {
        if (buttonId == DialogButton.POSITIVE) {
            RecentActionGate.record();
        }
        return super.handleButton(view, buttonId);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Recording here covers every dismissal, not only the positive button.
        RecentActionGate.record();
        super.onDismiss(dialog);
    }

    private static class Builder extends TextMsgBuilder{

        Builder(FragmentHost context) {
            super(context);
        }

        @Override
        protected BaseAlertDialog createFragment() {
            return new RateDialog();
        }
    }
}
