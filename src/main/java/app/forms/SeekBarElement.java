/*
 * Labelled SeekBar item built on TextItem, which supplies the label and asks createValueView for
 * the value view. Progress is sent to a ProgressListener with isFinal false on each change and
 * again with isFinal true when a touch ends. Both calls report the bar's raw progress and max.
 */
package app.forms;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import app.metrics.ThemeMetrics;

public class SeekBarElement extends TextItem {
	private ProgressListener progressListener;
	/**
	 * This field has no initializer, so the bar created during the super constructor survives.
	 * Adding one would overwrite it once the super constructor returns.
	 */
	private SeekBar seekBar;
	private int offset = 0;

	public SeekBarElement(Context context, ThemeMetrics theme, int id) {
		super(context, theme);
		setId(id);
		seekBar.setId(id); // made in the super constructor, before the id was set
	}

	@Override
	protected View createValueView() {
		// The null check makes repeated calls return the same bar.
		if (this.seekBar == null) {
			this.seekBar = new SeekBar(getContext());
			this.seekBar.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			this.seekBar.setId(getId());

			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Fires for both user and programmatic changes, and fromUser tells them apart.
					if (SeekBarElement.this.progressListener != null) {
						SeekBarElement.this.progressListener.onProgressChanged(getId(),
								SeekBarElement.this,
								SeekBarElement.this.seekBar.getProgress(),
								SeekBarElement.this.seekBar.getMax(),
								fromUser,
								false);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// A drag therefore produces several non-final events followed by one final
					// event, which always has fromUser true.
					if (SeekBarElement.this.progressListener != null)
						SeekBarElement.this.progressListener.onProgressChanged(getId(),
								SeekBarElement.this,
								SeekBarElement.this.seekBar.getProgress(),
								SeekBarElement.this.seekBar.getMax(),
								true,
								true);
				}
			});
		}
		return this.seekBar;
	}

	public SeekBar getSeekBar() {
		return this.seekBar;
	}

	@Override
	public SeekBarElement getSelf() {
		return this;
	}

	public SeekBarElement setLabelResource(int resId) {
		super.setTextResource(resId);
		return this;
	}

	public SeekBarElement setLabel(CharSequence text) {
		super.setText(text);
		return this;
	}

	public SeekBarElement setListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
		return this;
	}

	public interface ProgressListener {
		void onProgressChanged(int id,
		                       SeekBarElement sender,
		                       int progress,
		                       int max,
		                       boolean fromUser,
		                       boolean isFinal);
	}

	public SeekBarElement setProgress(int value) {
		// offset is never changed from 0 in this class, so the value passes through unchanged.
		this.seekBar.setProgress(value - this.offset);
		return this;
	}
}
