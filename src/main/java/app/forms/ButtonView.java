/*
 * Custom-drawn button with a one-line title and a subtitle below it. The subtitle is drawn either
 * as a single line or, once invalidateLayout has been called, as a wrapped StaticLayout built
 * during measure. The text sizes, line height and paints are static, so every instance shares
 * them. Each construction re-initialises them from its theme, and draw re-applies the colour and
 * size before use. Height is the sum of margins, the title line height, the gap and the subtitle
 * height.
 */
package app.forms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.lordevex.blood.pressure.R;

import measure.MeasureSpecs;
import app.metrics.ThemeMetrics;

class ButtonView extends View {
	private final int margin;
	/**
	 * Static, so the last constructed instance's theme decides these values for every instance.
	 */
	private static int lineHeight;
	private static float titleSize;
	private static float subtitleSize;
	private Drawable icon;
	private String title = "";
	private String subtitle = "";
	private StaticLayout subtitleLayout;
	private int gap;
	private float currentTextSize;
	private boolean layoutValid;
	private boolean needsLayout;
	private final int textColor;
	private final int disabledColor;
	private static TextPaint textPaint;
	private static TextPaint titlePaint;

	public ButtonView(Context context, ThemeMetrics style) {
		super(context);

		initPaints(context, style);

		this.margin = style.getPadding();

		// currentTextSize starts at the title size, and nothing shown changes it.
		this.currentTextSize = titleSize;

		if (!isInEditMode())
			setBackgroundResource(R.drawable.button_clean);

		this.textColor = context.getColor(R.color.primary_text_color);
		this.disabledColor = context.getColor(R.color.disabled_text_color);

		textPaint.setColor(this.textColor);
		titlePaint.setColor(this.textColor);
	}

	private static void initPaints(Context context, ThemeMetrics style) {
		ButtonView.titleSize = style.getTextSize(ThemeMetrics.TextSize.Large)
				* context.getResources().getDisplayMetrics().scaledDensity;
		ButtonView.subtitleSize = style.getTextSize(ThemeMetrics.TextSize.Small)
				* context.getResources().getDisplayMetrics().scaledDensity;

		ButtonView.textPaint = new TextPaint();
		ButtonView.textPaint.setAntiAlias(true);
		ButtonView.textPaint.setTextSize(style.getTextSize(ThemeMetrics.TextSize.Medium)
				* context.getResources().getDisplayMetrics().scaledDensity);

		ButtonView.titlePaint = new TextPaint();
		ButtonView.titlePaint.setAntiAlias(true);
		ButtonView.titlePaint.setTextSize(ButtonView.titleSize);
		// The title line height comes from textPaint (medium size), which is the paint draw uses
		// for the title.
		ButtonView.lineHeight = (int) (textPaint.descent()
				- textPaint.ascent());
	}

	/**
	 * A layout is built only when invalidateLayout has set needsLayout and the current one is not
	 * valid. Until then subtitleLayout stays null and the subtitle is drawn on a single line.
	 */
	private void layoutSubtitle(int width) {
		if ((this.layoutValid)
				|| (!this.needsLayout)) return;
		titlePaint.setTextSize(this.currentTextSize);
		this.subtitleLayout = new StaticLayout(this.subtitle,
				titlePaint,
				width - this.margin * 2,
				Layout.Alignment.ALIGN_NORMAL,
				1.0F,
				0.0F,
				false);
		this.layoutValid = true;
	}

	public void setIcon(GradientDrawable d) {
		this.icon = d;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpecs.getSize(widthMeasureSpec);
		// For example, margin 16, line height 20 and gap 0 give 68, to which the subtitle's height
		// is added.
		int meas = this.margin + lineHeight + this.margin + this.gap + this.margin;
		// The layout width is reduced by the margins a second time inside layoutSubtitle. With w
		// 400, margin 16 and gap 0 that leaves 400 − 32 − 32 = 336 px.
		int offWidth = w - this.margin * 2 - this.gap * 2;

		layoutSubtitle(offWidth);

		if (this.subtitleLayout == null) {
			titlePaint.setTextSize(this.currentTextSize);

			meas = (int) (meas + (titlePaint.descent() - titlePaint.ascent()));
		} else {
			meas += this.subtitleLayout.getHeight();
		}
		// The width is the spec's size whatever its mode.
		setMeasuredDimension(w, meas);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// The paints are shared, so their colour is set again on every draw to match this
		// instance's enabled state.
		if (isEnabled())
			titlePaint.setColor(this.textColor);
		else
			titlePaint.setColor(this.disabledColor);
		textPaint.setColor(titlePaint.getColor());

		if (this.icon != null) {
			this.icon.setBounds(this.margin, this.margin, getWidth() - this.margin, this.margin
					+ lineHeight);
			this.icon.draw(canvas);
		}

		// A baseline of margin − ascent puts the top of the text at the margin.
		canvas.drawText(this.title, this.margin, this.margin - textPaint.ascent(),
				textPaint);

		titlePaint.setTextSize(this.currentTextSize);

		if (this.subtitleLayout == null) {
			canvas.drawText(this.subtitle, this.margin, this.margin + lineHeight + this.margin + this.gap
							- titlePaint.ascent(),
					titlePaint);
		} else {
			float tx = this.margin;
			float ty = this.margin + lineHeight + this.gap + this.gap;

			// The canvas is translated back after drawing the layout so that later drawing on it
			// is not shifted.
			canvas.translate(tx, ty);
			this.subtitleLayout.draw(canvas);

			canvas.translate(-tx, -ty);
		}
	}

	public void setTitle(String title) {
		this.title = title;
		invalidate();
	}

	public void invalidateLayout() {
		this.needsLayout = true;
		invalidate();
	}

	public void setSubtitle(String subtitle) {
		// A null subtitle throws NullPointerException here; an unchanged one does nothing.
		if (!subtitle.equals(this.subtitle)) {
			this.subtitle = subtitle;
			this.layoutValid = false;
			invalidate();
			// requestLayout runs only when the current text size equals the subtitle size or a
			// layout has been requested; otherwise the change is only redrawn.
			if ((this.currentTextSize != ButtonView.subtitleSize)
					&& (!this.needsLayout)) return;
			requestLayout();
		}
	}
}
