/*
 * Renders one row of the blood-pressure history list as a single custom view. Each row is either a
 * day header or a measurement entry, and it delegates to a matching layer object. bindDay and
 * bindEntry set the mode and request layout. onMeasure then asks the active layer for its height,
 * and onDraw paints an animated selection background before the layer. Strings and dimensions are
 * held in static fields shared by all rows and loaded once. reloadResources clears them so the
 * next construction or bindEntry fetches them again.
 */
package app.history.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import app.util.TimeFormat;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import drawing.SimpleText;

import java.util.List;

import util.ChartUtils;

public class EntryItemView extends View {

    private static final int HIGHLIGHT_COLOR = Color.argb( 125, 0, 105, 205 );
    private static final int TRANSPARENT_COLOR = Color.argb( 0, 255, 255, 255 );
    private static final int SELECTED_COLOR = Color.argb( 125, 75, 160, 255 );
    /**
     * Also serves as the loaded flag for all of the static resources: null means they must be
     * fetched.
     */
    private static String[] locationNames;
    private static String[] positionNames;

    // Reused drawing primitives
    private static final Paint backgroundPaint = new Paint();
    static {
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    private static String pressureUnitText;
    private static String pulseUnitText;
    private static int paddingHorizontal;
    private static int paddingSides;
    /**
     * Holds the row text size from ChartUtils, and it is passed to the layers as their body text
     * size.
     */
    private static float density;

    /**
     * In both modes this holds a timecode: the day id or the entry's timecode. toString formats it
     * as a date and time.
     */
    private int entryId;
    private ViewMode mode;

    // Background animation
    private int currentColor = TRANSPARENT_COLOR;
    private int backgroundColor = TRANSPARENT_COLOR;

    private static void loadResources( Context context )
    {
        // Later calls return at once, so only the first view after a reload pays for the resource
        // lookups.
        if( locationNames != null ) return;
        final Resources resources = context.getResources();
        locationNames = resources.getStringArray(R.array.option_locations);
        positionNames = resources.getStringArray(R.array.option_position);
        pulseUnitText = resources.getString(R.string.app_pulse_unit);
        pressureUnitText = resources.getString(R.string.app_pressure_unit);
        paddingSides = resources.getDimensionPixelOffset(R.dimen.historylist_paddingsides);
        paddingHorizontal = resources.getDimensionPixelOffset(R.dimen.historylist_paddinghorizontal);
        density = ChartUtils.getRowTextSize(context);
    }
    
    // No caching. Force reloading strings
    public static void reloadResources( Context context ) {
        // Clearing the flag makes the next loadResources call fetch everything again. Paints are
        // refreshed right away for all rows, because they are static. Existing EntryLayers keep
        // the arrays they were given.
        locationNames = null;
        EntryLayer.initPaints(context);
        SimpleText.applyTextColor(context);
    }

    // Various layers
    private final EntryLayer entryLayer;
    private final WeekLayer weekLayer;
    private final DayLabelLayer dayLayer;

    // Entry used on the view
    private BloodPressureMeasurement entry;
    private ChartSettings settings;
    // Item style
    private boolean lastItem;
    // Selection state
    private boolean selected = false;

    private void drawBackground( Canvas canvas )
    {
        backgroundPaint.setColor( backgroundColor );
        canvas.drawRect(0, 0, getWidth(), getMeasuredHeight(), backgroundPaint);
    }

    private void animateBackground()
    {
        // Animate only if background has changed
        if( (this.selected) ? SELECTED_COLOR == currentColor : TRANSPARENT_COLOR == currentColor ) return;

        currentColor = selected ? SELECTED_COLOR : TRANSPARENT_COLOR;
        invalidate();

        // Cancels any running fade. The new fade starts from whatever color backgroundColor had
        // reached, so a quick reselect does not make the color jump.
        clearAnimation();
        Animation backgroundAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);

                // Each channel is blended from the last painted color toward the target, and
                // backgroundColor is overwritten every frame, so the fade eases in faster than a
                // straight line and lands on the target at time 1. For example, on a first frame
                // at time 0.5 from transparent (0,255,255,255) to selected (125,75,160,255), the
                // result is (62,165,207,255).
                final int a = (int) (Color.alpha(currentColor) * interpolatedTime + (Color.alpha(backgroundColor) * (1.0f - interpolatedTime)));
                final int r = (int) (Color.red(currentColor) * interpolatedTime + (Color.red(backgroundColor) * (1.0f - interpolatedTime)));
                final int g = (int) (Color.green(currentColor) * interpolatedTime + (Color.green(backgroundColor) * (1.0f - interpolatedTime)));
                final int b = (int) (Color.blue(currentColor) * interpolatedTime + (Color.blue(backgroundColor) * (1.0f - interpolatedTime)));

                if( getParent() != null && getParent() instanceof ViewGroup ) {
                    ViewGroup parent = (ViewGroup)getParent();
                    parent.invalidate();
                }

                backgroundColor = Color.argb(a, r, g, b);
                invalidate();
            }
        };

        // The 100 ms duration applies only when the target is HIGHLIGHT_COLOR. Other targets fade
        // over 350 ms.
        backgroundAnimation.setDuration(currentColor == HIGHLIGHT_COLOR ? 100 : 350 );
        startAnimation(backgroundAnimation);
    }

    public EntryItemView(Context context) {
        super(context);
        loadResources( context );
        // Makes sure onDraw runs, since all of the row's content is painted there rather than by
        // child views.
        setWillNotDraw(false);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The layers take the static resources as constructor arguments, so loadResources must run
        // before this line.
        entryLayer = new EntryLayer(getContext(),  paddingHorizontal, paddingSides, pressureUnitText, pulseUnitText, locationNames, positionNames );
        weekLayer = new WeekLayer(paddingHorizontal, paddingSides);
        dayLayer = new DayLabelLayer( paddingHorizontal, paddingSides );
    }

    public void bindDay(int dayId, List entries )
    {
        mode = ViewMode.DAY;
        dayLayer.bind(getContext(),dayId,density);
        boolean isEmpty = entries == null || entries.isEmpty();
        setAlpha(isEmpty ? 0.75f : 1f );
        this.entryId = dayId;
        setAlpha( 1f );
        // Clearing the entry makes getEntry return null for day rows.
        entry = null;
        // A day row and an entry row differ in height, so the view must be measured again after
        // rebinding.
        requestLayout();
    }
    
    public void bindEntry(BloodPressureMeasurement entry, boolean lastItem)
    {
        // Reloads the static resources if reloadResources cleared them since this view was built.
        // setSettings must have been called before this, because EntryLayer.bind reads the
        // settings. Secondary text is drawn at three quarters of the body size.
        if( locationNames == null ) loadResources(getContext());
        this.lastItem = lastItem;
        this.mode = ViewMode.ENTRY;
        this.entryId = entry.timecode;
        this.entry = entry;
        entryLayer.bind(getContext(), settings, entry, density, density * .75f);
        setAlpha(1);
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);

        // mode is null until the first bind, and switching on a null enum throws, so a row must be
        // bound before it is drawn or measured.
        switch ( mode ) {
            case ENTRY:
                entryLayer.draw(canvas, lastItem );
                break;

            case DAY:
                dayLayer.draw(canvas);
                break;

            case WEEK:
                weekLayer.draw(canvas);
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float height;
        switch ( mode ) {
            case ENTRY:
                entryLayer.layout(width, density);
                height = entryLayer.height;
                break;

            case WEEK:
                weekLayer.measure();
                height = weekLayer.height;
                break;

            case DAY:
                dayLayer.measure();
                // A day row is exactly as tall as its text baseline offset, with no padding below.
                height = dayLayer.textY;
                break;

            default:
                throw new IllegalStateException();
        }
        // The width is taken from the spec whatever its mode, so rows always fill the width the
        // parent offers.
        setMeasuredDimension(width, (int)height);
    }

    @Override
    public void setSelected(boolean selected) {
        // Rows that cannot be selected ignore the call. super is never called, so the framework's
        // own selected state does not change.
        if( !isSelectable() ) {
            return;
        }
        this.selected = selected;
        animateBackground();
    }

    @Override
    public String toString() {
        return mode.name() + " " + TimeFormat.formatDateLong(getContext(),entryId) + " " + TimeFormat.formatTime24h(entryId);
    }

    public BloodPressureMeasurement getEntry() {
        return entry;
    }
    
    /**
     * Only entry rows and day rows can be selected.
     */
    public boolean isSelectable() {
        return mode == ViewMode.ENTRY || mode == ViewMode.DAY;
    }

    public boolean isEntry()
    {
        return mode == ViewMode.ENTRY;
    }

    public void setSettings(ChartSettings settings) {
        this.settings = settings;
    }

    private enum ViewMode {
        ENTRY,
        DAY,
        WEEK
    }
}
