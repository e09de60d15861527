/*
 * Builds the screen in code. A LinearLayout, oriented by AppContext.isLandscape(), holds a
 * weighted FrameLayout for the subclass and a tile layout filled from createMenuEntries(). Each
 * tile is a centred TextView with its icon above the text, wrapped in a padded clickable frame. A
 * click on the frame reports the entry's id to onMenuEntrySelected, so the subclass supplies the
 * tiles, fills the container and handles clicks.
 */
package tiles;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lordevex.blood.pressure.R;
import com.lordevex.lib.fragments.internal.xml.MenuTilesLayout_Horizontal;
import com.lordevex.lib.fragments.internal.xml.MenuTilesLayout_Vertical;

import app.fragments.AppContext;
import app.fragments.BaseFragment;

/**
 * A screen of a container (filled by the subclass) and a grid of six menu tiles:
 * the tiles are below the container, or beside it in landscape.
 */
public abstract class BaseListFragment extends BaseFragment {

    /**
     * @return the six tiles
     */
    protected abstract MenuEntry[] createMenuEntries();

    /**
     * Receives the MenuEntry.id of the tile that was clicked.
     */
    protected abstract void onMenuEntrySelected(int id);

    /**
     * Fills the container above (or beside) the tiles.
     */
    protected abstract void setupContainer(ViewGroup container);

    @Override
    protected View onCreateContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Orientation is read once, when the view is created.
        boolean landscape = AppContext.isLandscape();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        FrameLayout container = new FrameLayout(context);
        // A size of 0 along the main axis with weight 1 makes the container take whatever space
        // the tiles leave.
        root.addView(container, landscape
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The tile layout class is chosen to match the root's orientation.
        ViewGroup tiles = landscape ? new MenuTilesLayout_Horizontal(context, null) : new MenuTilesLayout_Vertical(context, null);
        // Tiles are added in the order of the returned array.
        for (MenuEntry entry : createMenuEntries()) {
            tiles.addView(createTile(context, entry));
        }
        // The tiles wrap their content along the main axis and fill across it.
        root.addView(tiles, landscape
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Called after both children are added, so the container already sits inside root.
        setupContainer(container);
        return root;
    }

    private View createTile(Context context, MenuEntry entry) {
        // getDimension returns pixels as a float, truncated here. The same value pads the frame
        // and separates the icon from the text.
        int padding = (int) context.getResources().getDimension(R.dimen.tile_padding);
        TextView tile = new TextView(context);
        tile.setText(entry.title);
        tile.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
        tile.setGravity(Gravity.CENTER);
        // The drawable goes in the top slot, above the text.
        tile.setCompoundDrawablesWithIntrinsicBounds(0, entry.drawableRes, 0, 0);
        tile.setCompoundDrawablePadding(padding);
        // the grid lays tiles out larger than it measures them: the frame keeps the tile's content centred
        FrameLayout frame = new FrameLayout(context);
        frame.addView(tile, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        frame.setPadding(padding, padding, padding, padding);
        frame.setBackgroundResource(R.drawable.button_clean);
        // The listener sits on the frame, so the whole padded area is clickable.
        frame.setOnClickListener(v -> onMenuEntrySelected(entry.id));
        return frame;
    }
}
