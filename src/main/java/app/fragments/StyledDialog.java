/*
 * Dialog used by BaseFragment that sizes its window from a DialogStyle when it is attached.
 * Content views added to it are remembered, so their layout params can be made to match the chosen
 * window width and height. Width mode 65 takes a fixed path and returns early. Other modes copy
 * the window attributes, change the width and height, and set them back. A back press uses the
 * normal dialog behaviour only in back mode 1; otherwise it goes to the owning fragment's
 * onBackRequested.
 */
package app.fragments;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import app.util.Density;

import reporting.ErrorReporter;

import java.util.LinkedList;
import java.util.List;

class StyledDialog extends Dialog
{
    /**
     * The fragment that created the dialog; it receives back presses unless back mode is 1.
     */
    private final BaseFragment owner;
    private final DialogStyle style;
    /**
     * Every view given to addContentView, sized again in onAttachedToWindow.
     */
    private final List<View> addedViews= new LinkedList<>();

    public StyledDialog(Context context, DialogStyle style, BaseFragment owner)
    {
        super(context);
        this.style = style;
        this.owner = owner;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params)
    {
        // Recorded before the super call, so the sizing pass can change its layout params.
        addedViews.add(view);
        super.addContentView(view, params);
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        final Window win = getWindow();
        // Without a window no sizing is applied.
        if (win != null)
        {
            win.setDimAmount(.5f);

            int widthMode= style.widthMode;
            // Width is min(500, screen width in dp minus 40) dp, with wrapped height; returning
            // early skips the height mode and dim-independent sizing below. Example: 411 dp wide
            // gives 371 dp, and 900 dp wide gives 500 dp.
            if (widthMode == 65){
                final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                final float scaleFactor= metrics.density;
                int wPx= metrics.widthPixels;
                final float wDp = wPx / scaleFactor;

                getWindow().setLayout(Density.dpToPx(  Math.min(500, ((int)wDp) -40)),WindowManager.LayoutParams.WRAP_CONTENT);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                return;
            }

            // enable width
            final LayoutParams windowWidgetAttributes = new LayoutParams();
            // Starts from the current window attributes, so only width and height are changed.
            windowWidgetAttributes.copyFrom(getWindow().getAttributes());

            // Mode 3 applies only on large screens; elsewhere it falls back to mode 0, which wraps
            // the content.
            if ((widthMode == 3) && (!AppContext.isLargeScreen()))
            {
                widthMode= 0;
            }

            // Full width for mode 1, for mode 2 on non-tablets, and for mode 3, which reaches here
            // only on large screens. The content views are stretched to match.
            if ((widthMode == 1) || ((widthMode == 2) && !AppContext.isTablet()) || (widthMode == 3))
            {
                windowWidgetAttributes.width= LayoutParams.MATCH_PARENT;
                for (View v: addedViews)
                {
                    v.getLayoutParams().width= LayoutParams.MATCH_PARENT;
                }
            }
            else
            {
                windowWidgetAttributes.width= LayoutParams.WRAP_CONTENT;
            }

            // The window narrows to two thirds of the display width while the views stay
            // match_parent inside it. Example: 1800 px gives 1200 px.
            if (widthMode == 3)
            {
                try
                {
                    final int windowPixels = getContext().getResources().getDisplayMetrics().widthPixels;
                    if (windowPixels > 0)
                        windowWidgetAttributes.width = (int) (windowPixels * 2f / 3f);
                }
                catch(Exception e)
                {
                    ErrorReporter.report(e);
                    Log.d("error", "can't set dialog width to 2/3 of the window: " + e);
                }
            }

            // Mode 4 fills the width, narrowing to two thirds of the default display width on
            // large screens. The content views' width is not changed.
            if (widthMode == 4)
            {
                windowWidgetAttributes.width=  LayoutParams.MATCH_PARENT;
                if (AppContext.isLargeScreen())
                {
                    try
                    {
                        final DisplayMetrics metrics = new DisplayMetrics();
                        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                        final int windowPixels = metrics.widthPixels;
                        if (windowPixels > 0)
                            windowWidgetAttributes.width = (int) (windowPixels * 2f / 3f);
                    }
                    catch(Exception e)
                    {
                        ErrorReporter.report(e);
                        Log.d("error", "can't set dialog width to 2/3 of the window: " + e);
                    }
                }
            }


            // enable height
            int heightMode= style.heightMode;
            // Height fills the screen for mode 1 and for mode 2 on non-tablets; otherwise window
            // and views wrap their content.
            if ((heightMode == 1) || ((heightMode == 2) && !AppContext.isTablet()))
            {
                windowWidgetAttributes.height= LayoutParams.MATCH_PARENT;
                for (View v: addedViews)
                {
                    v.getLayoutParams().height= LayoutParams.MATCH_PARENT;
                }
            }
            else
            {
                windowWidgetAttributes.height= LayoutParams.WRAP_CONTENT;
                for (View v: addedViews)
                {
                    v.getLayoutParams().height= LayoutParams.WRAP_CONTENT;
                }
            }

            //noinspection ConstantConditions
            getWindow().setAttributes(windowWidgetAttributes);
            // Resize mode lets the soft keyboard shrink the dialog instead of covering it.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

    }

    @Override
    public void onBackPressed()
    {
        // Back mode 1 keeps the standard dialog back handling. Any other mode goes through the
        // owner's dismiss config, which may ask for confirmation.
        if (style.getBackMode() == 1){
            super.onBackPressed();
        }
        else {
            owner.onBackRequested(BaseFragment.DismissReason.BackButton);
        }
    }
}
