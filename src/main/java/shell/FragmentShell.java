package shell;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.Density;

/**
 * The view of a BaseFragment: an optional title bar above the fragment's content.
 * As a dialog it wraps the content (the dialog sizes it); in the activity it fills the placeholder.
 */
public class FragmentShell extends LinearLayout {

    private final TextView titleBar;
    private View content;
    /**
     * Set by setSizeHint before setContentView, since it picks the content's layout.
     */
    private boolean isDialog;

    public FragmentShell(Context context) {
        super(context);
        setOrientation(VERTICAL);
        titleBar = new TextView(context);
        titleBar.setTextAppearance(context, android.R.style.TextAppearance_Large);
        titleBar.setPadding(Density.dpToPx(16), Density.dpToPx(16), Density.dpToPx(16), Density.dpToPx(8));
        // GONE, so the bar takes no space until a title is set.
        titleBar.setVisibility(GONE);
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * @param isDialog true when the fragment is shown as a dialog
     */
    public void setSizeHint(boolean isDialog) {
        this.isDialog = isDialog;
        // As a dialog, the shell keeps the layout params it is given.
        if (!isDialog) {
            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setContentView(View view) {
        // Only one content view is kept; the old one is removed so the title stays first.
        if (content != null) removeView(content);
        content = view;
        if (isDialog) {
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else {
            // Height 0 with weight 1: the content fills the height left below the title.
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    public void setTitleBar(CharSequence title) {
        titleBar.setText(title);
        // A null title hides the bar; an empty one keeps it visible.
        titleBar.setVisibility(title == null ? GONE : VISIBLE);
    }
}
