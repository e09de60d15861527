/*
 * Provides a fragment-based alert dialog with a title, a content area filled by subclasses and up
 * to three buttons, plus a fluent builder that packs every setting into the fragment's arguments
 * and shows it. build() writes the title, the button string ids and the result keys under fixed
 * keys. onCreate reads them back, preferring saved state, and onSaveInstanceState writes them
 * again. onCreateContentView inflates the shell, inserts the view from createInternalView and
 * binds the buttons. A click goes through onButtonClick, which asks handleButton first, dismisses
 * unless it returned true, then sends a result under the positive or neutral key.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordevex.blood.pressure.R;

import util.Logger;

import app.fragments.BaseFragment;
import app.fragments.DialogStyle;
import app.fragments.FragmentHost;

public abstract class BaseAlertDialog extends BaseFragment {

	private CharSequence title;
	/**
	 * One listener is shared by all three buttons; onButtonClick tells them apart by view id.
	 */
	private final View.OnClickListener clickListener = this::onButtonClick;
	/**
	 * The three button fields hold string resource ids, and 0 means the button is not shown.
	 */
	private int positiveButton;
	private int neutralButton;
	private int negativeButton;

	/**
	 * Any view whose id is neither the positive nor the negative button counts as NEUTRAL. For
	 * example, a tap on the negative button gives code -1, so after handleButton and a possible
	 * dismiss no result is sent at all.
	 */
	private void onButtonClick(View button) {
		DialogButton b;
		int code;
		if (button.getId() == R.id._libfragments_alertdialog_positive) {
			b = DialogButton.POSITIVE;
			code = 1;
		} else if (button.getId() == R.id._libfragments_alertdialog_negative) {
			b = DialogButton.NEGATIVE;
			code = -1;
		} else {
			b = DialogButton.NEUTRAL;
			code = 0;
		}
		boolean handled = handleButton(button, b);
		if (!handled)
			dismiss();
		// Send the button result
		if (code == DialogButton.POSITIVE.code) {
			sendResult(requireArguments().getString("com.lordevex.lib.dialogs.BaseAlertDialog:positiveButtonKey"), Bundle.EMPTY);
		} else if (code == DialogButton.NEUTRAL.code) {
			sendResult(requireArguments().getString("com.lordevex.lib.dialogs.BaseAlertDialog:neutralButtonKey"), Bundle.EMPTY);
		}

	}

	private void bindButtons(View view, int positiveButton, int neutralButton, int negativeButton) {
		// The ids are stored before the null check, so a call with no view still changes what
		// onSaveInstanceState writes.
		this.positiveButton = positiveButton;
		this.neutralButton = neutralButton;
		this.negativeButton = negativeButton;
		if (view == null)
			return;
		// The whole button bar is hidden only when all three ids are 0.
		view.findViewById(R.id._libfragments_alertdialog_buttons).setVisibility(
				positiveButton == 0 && neutralButton == 0 && negativeButton == 0 ? View.GONE : View.VISIBLE);
		TextView positive = view.findViewById(R.id._libfragments_alertdialog_positive);
		TextView neutral = view.findViewById(R.id._libfragments_alertdialog_neutral);
		TextView negative = view.findViewById(R.id._libfragments_alertdialog_negative);
		if (positiveButton == 0)
			positive.setVisibility(View.GONE);
		else {
			positive.setVisibility(View.VISIBLE);
			positive.setText(positiveButton);
			positive.setOnClickListener(clickListener);
		}
		if (neutralButton == 0)
			neutral.setVisibility(View.GONE);
		else {
			neutral.setText(neutralButton);
			neutral.setOnClickListener(clickListener);
		}
		if (negativeButton == 0)
			negative.setVisibility(View.GONE);
		else {
			negative.setVisibility(View.VISIBLE);
			negative.setText(negativeButton);
			negative.setOnClickListener(clickListener);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over the arguments, so buttons changed through updateButtons survive
		// recreation. Both bundles use the same keys that build() writes.
		Bundle bundle = savedInstanceState == null ? requireArguments() : savedInstanceState;
		this.title = bundle.getCharSequence("com.lordevex.lib.dialogs.BaseAlertDialog:title");
		this.positiveButton = bundle.getInt("com.lordevex.lib.dialogs.BaseAlertDialog:positiveButton");
		this.neutralButton = bundle.getInt("com.lordevex.lib.dialogs.BaseAlertDialog:neutralButton");
		this.negativeButton = bundle.getInt("com.lordevex.lib.dialogs.BaseAlertDialog:negativeButton");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putCharSequence("com.lordevex.lib.dialogs.BaseAlertDialog:title", title);
		outState.putInt("com.lordevex.lib.dialogs.BaseAlertDialog:positiveButton", positiveButton);
		outState.putInt("com.lordevex.lib.dialogs.BaseAlertDialog:neutralButton", neutralButton);
		outState.putInt("com.lordevex.lib.dialogs.BaseAlertDialog:negativeButton", negativeButton);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected View onCreateContentView(LayoutInflater li, Bundle savedInstanceState) {
		// A title of null, for example from setTitle(0) on the builder, leaves the dialog title
		// untouched.
		if (title != null)
			setTitle(title);
		View v = li.inflate(R.layout._libfragments_alertdialog, null);
		// Inflate contents
		View internal = createInternalView(li, savedInstanceState);
		if (internal == null) {
			throw new IllegalStateException(
					"createInternalView in " + getClass().getSimpleName() + " has returned null");
		}
		ViewGroup container = v.findViewById(R.id._libfragments_alertdialog_placeholder);
		container.addView(internal);
		// Buttons
		bindButtons(v, positiveButton, neutralButton, negativeButton);
		return v;
	}

	/**
	 * This is called from onCreateContentView, after onCreate has run, so fields that a subclass
	 * reads there (such as ItemSelectDialog's items) are already set.
	 */
	protected abstract View createInternalView(LayoutInflater layoutInflater, Bundle savedInstanceState);

	/**
	 * Returns true to skip dialog dismiss protocol.
	 */
	protected boolean handleButton(View button, DialogButton dialogButton) {
		// With false, onButtonClick dismisses the dialog. Overrides that return true must call
		// dismiss themselves, as the date and time dialogs do.
		return false;
	}

	/**
	 * The result Bundle is not passed on; the runnable only learns that a result arrived.
	 */
	private static void runAfterResult(Runnable runnable, Bundle result) {
		runnable.run();
	}

	/**
	 * Registers on the host for requestKey, for buttons whose result carries no data, such as the
	 * empty Bundle sent for the positive or neutral key.
	 */
	public static void setResultRunnable(FragmentHost host, String requestKey, Runnable runnable) {
		host.addResultListener(requestKey, bundle -> runAfterResult(runnable, bundle));
	}

	protected void updateButtons(int positiveButton, int negativeButton) {
		// Uses the window's decor view when shown as a dialog, otherwise the fragment view. The
		// neutral button is always set to 0, so it gets hidden.
		bindButtons(getDialog() != null ? getDialog().getWindow().getDecorView() : getView(), positiveButton, 0, negativeButton);
	}

	/**
	 * Self-typed so that chained setters return the concrete builder; each subclass supplies the
	 * fragment through createFragment and itself through self.
	 */
	public static abstract class BaseBuilder<B extends BaseBuilder<B>> {

		final Context context;
		protected CharSequence title;
		private int positiveButton;
		private int negativeButton;
		private int neutralButton;
		private Bundle arguments;
		private final FragmentHost target;
		private DialogStyle style;

		private String positiveButtonKey;
		private String neutralButtonKey;

		public BaseBuilder(FragmentHost host) {
			this.target = host;
			this.context = host.getContext();
			// Without setStyle the dialog is shown in the DEFAULT style.
			this.style = DialogStyle.DEFAULT;
		}

		/**
		 * Merges into any arguments already collected; a key that is already present is replaced
		 * by the new value.
		 */
		public B addArguments(Bundle arguments) {
			if (this.arguments == null)
				this.arguments = new Bundle();
			this.arguments.putAll(arguments);
			return self();
		}

		public B setButtons(int positiveButton, int negativeButton, int neutralButton) {
			this.positiveButton = positiveButton;
			this.negativeButton = negativeButton;
			this.neutralButton = neutralButton;
			return self();
		}

		public B setNegativeButton(int negativeButton) {
			this.negativeButton = negativeButton;
			return self();
		}

		public B setNeutralButton(int neutralButton) {
			this.neutralButton = neutralButton;
			return self();
		}

		public B setPositiveButton(int positiveButton) {
			this.positiveButton = positiveButton;
			return self();
		}

		public B putBundle(String key, Bundle value) {
			if (arguments == null)
				arguments = new Bundle();
			arguments.putBundle(key, value);
			return self();
		}

		public B putCharSequence(String key, CharSequence value) {
			if (arguments == null)
				arguments = new Bundle();
			arguments.putCharSequence(key, value);
			return self();
		}

		public B putString(String key, String value) {
			if (arguments == null)
				arguments = new Bundle();
			arguments.putString(key, value);
			return self();
		}

		public BaseAlertDialog build() {
			// createFragment runs first, so a subclass may still call addArguments inside it
			// (DateBuilder does) and its values end up in newArgs.
			BaseAlertDialog builtFragment = createFragment();
			Logger.check(builtFragment.getArguments() == null, "Should call builder.arguments() instead of setting args on instance");
			// The reserved BaseAlertDialog keys are written last, so caller arguments with the
			// same names are overwritten.
			Bundle newArgs = arguments != null ? arguments : new Bundle();
			newArgs.putCharSequence("com.lordevex.lib.dialogs.BaseAlertDialog:title", title);
			newArgs.putInt("com.lordevex.lib.dialogs.BaseAlertDialog:positiveButton", positiveButton);
			newArgs.putInt("com.lordevex.lib.dialogs.BaseAlertDialog:negativeButton", negativeButton);
			newArgs.putInt("com.lordevex.lib.dialogs.BaseAlertDialog:neutralButton", neutralButton);
			newArgs.putString("com.lordevex.lib.dialogs.BaseAlertDialog:positiveButtonKey", positiveButtonKey);
			newArgs.putString("com.lordevex.lib.dialogs.BaseAlertDialog:neutralButtonKey", neutralButtonKey);

			// Assign
			builtFragment.setArguments(newArgs);

			// Show
			builtFragment.showFragment(style, target);
			return builtFragment;
		}

		public B setStyle(DialogStyle style) {
			this.style = style;
			return self();
		}

		public B setTitle(int titleRes) {
			// Resource id 0 clears the title instead of resolving text.
			this.title = titleRes == 0 ? null : context.getText(titleRes);
			return self();
		}

		public B setTitle(CharSequence title) {
			this.title = title;
			return self();
		}

		public B setNeutralButtonKey(String neutralButtonKey) {
			this.neutralButtonKey = neutralButtonKey;
			return self();
		}

		public B setPositiveButtonKey(String positiveButtonKey) {
			this.positiveButtonKey = positiveButtonKey;
			return self();
		}

		public B withCancel() {
			return setNegativeButton(R.string.editor_basealertdialog_button_CANCEL);
		}

		public B withClose() {
			return setNeutralButton(R.string.editor_basealertdialog_button_CLOSE);
		}

		/**
		 * These presets only set button text ids; what a press does depends on the dialog's
		 * handleButton and the result keys.
		 */
		public B withContinue() {
			return setPositiveButton(R.string.editor_basealertdialog_button_CONTINUE)
					.setNegativeButton(R.string.editor_basealertdialog_button_CANCEL);
		}

		public B withDelete() {
			return setPositiveButton(R.string.editor_basealertdialog_button_DELETE)
					.setNegativeButton(R.string.editor_basealertdialog_button_CANCEL);
		}

		public B withOk() {
			return setPositiveButton(R.string.editor_basealertdialog_button_OK);
		}

		public B withOkCancel() {
			return setPositiveButton(R.string.editor_basealertdialog_button_OK)
					.setNegativeButton(R.string.editor_basealertdialog_button_CANCEL);
		}

		public B withSetCancel() {
			return setPositiveButton(R.string.editor_basealertdialog_button_SET)
					.setNegativeButton(R.string.editor_basealertdialog_button_CANCEL);
		}

		public B withSetClearCancel() {
			return setPositiveButton(R.string.editor_basealertdialog_button_SET)
					.setNeutralButton(R.string.editor_basealertdialog_button_CLEAR)
					.setNegativeButton(R.string.editor_basealertdialog_button_CANCEL);
		}

		protected abstract BaseAlertDialog createFragment();

		protected abstract B self();

	}

	public static Builder builder(FragmentHost host, BaseAlertDialog baseAlertDialog) {
		return new Builder(host, baseAlertDialog);
	}

	/**
	 * Wraps a fragment instance that already exists; createFragment hands that same instance back
	 * on every build.
	 */
	public static class Builder extends BaseBuilder<Builder> {

		private final BaseAlertDialog fragment;

		public Builder(FragmentHost host, BaseAlertDialog fragment) {
			super(host);
			this.fragment = fragment;
		}

		@Override
		protected BaseAlertDialog createFragment() {
			return fragment;
		}

		@Override
		protected Builder self() {
			return this;
		}
	}

	/**
	 * The codes are what onButtonClick compares against: positive 1, neutral 0, negative -1.
	 */
	public enum DialogButton {
		POSITIVE(1), NEUTRAL(0),NEGATIVE( -1);

		public final int code;

		DialogButton(int code) {
			this.code = code;
		}
	}

}
