package widgets;

import measure.BasicMeasurer;

/**
 * Base for helper widgets that measure and lay out a group of child widgets.
 */
public abstract class HelperWidget extends WidgetBase {

    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingEnd = 0;

    private int paddingStart = 0;
    private int paddingBottom = 0;

    private int resolvedPaddingStart = 0;
    private int resolvedPaddingEnd = 0;

    private boolean resolved = false;
    private int width = 0;
    private int height = 0;

    protected BasicMeasurer.Measure measure = new BasicMeasurer.Measure();

    BasicMeasurer.Measurer measurer = null;

    public HelperWidget() {
        super();
    }

    /**
     * Only acts when start or end padding is positive; otherwise the resolved values set by the
     * setters stay. RTL swaps the two, so start 8 and end 0 give resolved start 0 and resolved end
     * 8. This method never sets the resolved flag.
     */
    public void resolveStartEnd(boolean rtl) {
        if (paddingStart > 0 || paddingEnd > 0) {
            if (rtl) {
                resolvedPaddingStart = paddingEnd;
                resolvedPaddingEnd = paddingStart;
            } else {
                resolvedPaddingStart = paddingStart;
                resolvedPaddingEnd = paddingEnd;
            }
        }
    }

    /**
     * Only the first widgetCount slots are visited, and empty slots are skipped.
     */
    public void markChildrenDirty() {
        for (int i = 0; i < widgetCount; i++) {
            ConstraintWidget widget = widgets[i];
            if (widget != null) {
                widget.q0(true);
            }
        }
    }

    /**
     * Measure the child widget.
     *
     * @param widget    the child widget
     * @param widthMode the measure behavior
     * @param width     the override width
     * @param heightMode the measure behavior
     * @param height    the override height
     */
    protected void measureChild(ConstraintWidget widget, ConstraintWidget.DimensionBehaviour widthMode, int width,
            ConstraintWidget.DimensionBehaviour heightMode, int height) {
        // The measurer is looked up once from the parent and then kept. Without a parent on the
        // first call it stays null and measurer.b below throws. The parent must be a
        // ConstraintLayout.
        while (measurer == null && G() != null) {
            measurer = (( ConstraintLayout) G()).V0();
        }
        // The shared measure object is filled before measurer.b and read after it, so calls must
        // not overlap.
        BasicMeasurer.Measure m = this.measure;
        m.a = widthMode;
        m.b = heightMode;
        m.c = width;
        m.d = height;
        measurer.b(widget, m);
        widget.E0(this.measure.e);
        widget.h0(this.measure.f);
        widget.g0(this.measure.h);
        widget.b0(this.measure.g);
    }

    /**
     * Measure all children of the HelperWidget
     *
     * @return true if we measured successfully
     */
    protected boolean measureChildren() {
        // Unlike measureChild, this looks the measurer up from N on every call and does not keep
        // it.
        ConstraintWidget parent = N;
        BasicMeasurer.Measurer measurer = null;
        if (parent != null) {
            measurer = (( ConstraintLayout) parent).V0();
        }
        // Without a measurer nothing is measured and false is returned.
        if (measurer == null) {
            return false;
        }
        for (int i = 0; i < widgetCount; i++) {
            ConstraintWidget widget = widgets[i];
            if (widget == null) {
                continue;
            }
            if (widget instanceof Guideline) {
                continue;
            }
            ConstraintWidget.DimensionBehaviour horizontalBehavior = widget.s(0);
            ConstraintWidget.DimensionBehaviour verticalBehavior = widget.s(1);
            // A child with both axes MATCH_CONSTRAINT, and neither l nor m equal to 1, is left
            // unmeasured. Otherwise any MATCH_CONSTRAINT axis is measured as WRAP_CONTENT.
            boolean skip = horizontalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && widget.l != 1
                    && verticalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && widget.m != 1;
            if (!skip) {
                if (horizontalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    horizontalBehavior = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
                }
                if (verticalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    verticalBehavior = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
                }
                BasicMeasurer.Measure m = this.measure;
                m.a = horizontalBehavior;
                m.b = verticalBehavior;
                m.c = widget.P();
                m.d = widget.v();
                measurer.b(widget, m);
                // Only e, f and g are copied back here, whereas measureChild also copies h.
                widget.E0(this.measure.e);
                widget.h0(this.measure.f);
                widget.b0(this.measure.g);
            }
        }
        return true;
    }

    /**
     * Set the dimension of the widget
     *
     * @param w width
     * @param h height
     */
    public void setDimensions(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * Set the Padding (all): left, top, right, bottom and start, end
     *
     * @param padding padding
     */
    public void setPadding(int padding) {
        // The resolved start and end stay unchanged until resolveStartEnd runs.
        paddingLeft = paddingTop = paddingRight = paddingBottom = paddingStart = paddingEnd = padding;
    }

    /**
     * Set the right padding and the resolved start padding
     *
     * @param paddingX padding
     */
    public void setHorizontalPadding(int paddingX) {
        resolvedPaddingStart = paddingRight = paddingX;
    }

    /**
     * Set the end padding and the resolved end padding
     *
     * @param paddingY padding
     */
    public void setVerticalPadding(int paddingY) {
        resolvedPaddingEnd = paddingEnd = paddingY;
    }

    /**
     * Set the start padding and both resolved paddings
     *
     * @param paddingStart padding
     */
    public void setStartPadding(int paddingStart) {
        this.paddingStart = paddingStart;
        resolvedPaddingStart = paddingStart;
        resolvedPaddingEnd = paddingStart;
    }

    /**
     * Lays out the helper at the given position and size. Implemented by the specific helpers.
     */
    public abstract void layout(int x, int y, int w, int h);

    /**
     * Return the height of the helper.
     *
     * @return height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Return the width of the helper.
     *
     * @return width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Return the padding top
     *
     * @return int, the top padding
     */
    public int getPaddingTop() {
        return paddingTop;
    }

    /**
     * Return the resolved padding start
     *
     * @return int, the padding start
     */
    public int getResolvedPaddingStart() {
        return resolvedPaddingStart;
    }

    /**
     * Return the resolved padding end
     *
     * @return int, the padding end
     */
    public int getResolvedPaddingEnd() {
        return resolvedPaddingEnd;
    }

    /**
     * Return the padding left
     *
     * @return int, the padding left
     */
    public int getPaddingLeft() {
        return paddingLeft;
    }

    /**
     * Returns whether we have resolved rtl padding
     *
     * @return true if we've already resolved paddings
     */
    public boolean isResolved() {
        // This flag changes only through setResolved.
        return resolved;
    }

    /**
     * Sets whether we have already resolved rtl padding
     *
     * @param resolved true if padding resolved
     */
    protected void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    /**
     * Set the paddingTop
     *
     * @param paddingTop
     */
    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    /**
     * Set the paddingBottom
     *
     * @param paddingBottom
     */
    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    /**
     * Marks the children dirty.
     * @param parent
     */
    @Override
	public void onParentChanged(ConstraintLayout parent) {
        markChildrenDirty();
    }

    /**
     * Set the paddingLeft
     *
     * @param paddingLeft
     */
    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }
}
