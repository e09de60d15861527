/*
 * Builds a framed row from a single-line label TextView, cut with an ellipsis at its end, followed
 * by a value view that each subclass supplies through createValueView. The frame gets a clean
 * button background except in the layout editor preview. setText with null hides the label instead
 * of showing it empty.
 */
package app.forms;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.metrics.ThemeMetrics;
import app.views.ItemFrame;
import com.lordevex.blood.pressure.R;

public abstract class TextItem extends Item {

	public enum Placement { Top, Bottom}

	private final TextView textView;

	TextItem(Context context, ThemeMetrics style) {
		super(context);
		ItemFrame frame = new ItemFrame(style);
		if (!frame.isInEditMode()) {
			frame.setBackgroundResource(R.drawable.button_clean);
		}
		super.setView(frame);

		textView = new TextView(style.getContext());
		textView.setTextColor(context.getColor(R.color.primary_text_color));
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setGravity(Gravity.LEFT | Gravity.START);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setSingleLine(true);
		textView.setTextSize(style.getTextSize(ThemeMetrics.TextSize.Medium));
		textView.setIncludeFontPadding(false);

		// Called during construction, so fields declared in the subclass are still unassigned when
		// createValueView runs.
		View valueView = createValueView();
		if (valueView == null) {
			throw new RuntimeException("getValueView() returns null in " + getClass().getName());
		}
		frame.addView(textView);
		frame.addView(valueView);
	}

	protected abstract View createValueView();

	TextItem setTextResource(int textRes) {
		this.textView.setText(textRes);
		return (TextItem)getSelf();
	}

	TextItem setText(CharSequence text) {
		// Unlike an empty string, GONE also frees the label's layout space.
		if (text == null) {
			textView.setText("");
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
		}
		return (TextItem)getSelf();
	}

}
