/*
 * Collects an optional title resource and message through chained setters, then build creates a
 * vertical, centred layout holding an indeterminate progress bar, a title and a message. Setters
 * must be called before build, which reads the fields when the views are made.
 */
package app.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.Density;

/**
 * Builds the content of a progress dialog: a spinning progress bar, a title and a message.
 */
public class ProgressDialogBuilder {

    private final Context context;
    private int titleRes;
    private String message;

    public ProgressDialogBuilder(Context context) {
        this.context = context;
    }

    public ProgressDialogBuilder setTitle(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    public ProgressDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public View build() {
        // 16 dp is converted to pixels and used as padding on all four sides.
        int padding = Density.dpToPx(16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar);

        TextView titleView = new TextView(context);
        // A title resource of 0 means none was set, so the title view stays empty but is still
        // added.
        if (titleRes != 0) titleView.setText(titleRes);
        layout.addView(titleView);

        TextView messageView = new TextView(context);
        // A null message leaves the message view empty.
        messageView.setText(message);
        layout.addView(messageView);
        return layout;
    }
}
