/*
 * Turns the current profile's tags into editable text and parses the edited text back into tags.
 * The two directions are linked through a dialog key, and the listener runs once the new tags are
 * stored.
 */
package tags;

import android.app.Activity;

import com.lordevex.blood.pressure.R;

import app.dialogs.NamedItem;
import app.dialogs.TextEditDialog;
import app.fragments.FragmentHost;
import app.profile.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the current profile's tags as text, one "category: tag" a line, and tells the listener when they changed.
 */
public class TagChangeNotifier {

	/**
	 * Shared by openEditor and addListener, so the dialog's result reaches the registered
	 * listener.
	 */
	private static final String EDIT_KEY = TagChangeNotifier.class.getName() + ":edit";

	public static void openEditor(FragmentHost host) {
		StringBuilder text = new StringBuilder();
		for (NamedItem tag : Profile.getCurrent().copyTags())
			text.append(tag.category.isEmpty() ? "" : tag.category + ": ").append(tag.name).append('\n');
		TextEditDialog.newBuilder(host, EDIT_KEY)
				.setText(text.toString())
				.setLimits(12, 0)
				.setTitle(R.string.frag_entryeditor_tags_edit)
				.withSetCancel()
				.build();
	}

	public static void addListener(FragmentHost host, Runnable listener) {
		// The dialog result arrives as an Object and is cast to String.
		TextEditDialog.listenForText(host, EDIT_KEY, text -> applyTags(host, (String) text, listener));
	}

	private static void applyTags(FragmentHost host, String text, Runnable listener) {
		List<NamedItem> tags = new ArrayList<>();
		// Text before the first colon is the category and the trimmed rest is the name. "Meds:
		// aspirin" gives ("Meds", "aspirin"), "walk" gives ("", "walk"), and "a: b: c" gives ("a",
		// "b: c"). Blank lines and a line such as "Meds:" are dropped.
		for (String line : text.split("\n")) {
			int colon = line.indexOf(':');
			String name = line.substring(colon + 1).trim();
			if (!name.isEmpty())
				tags.add(new NamedItem(colon < 0 ? "" : line.substring(0, colon).trim(), name, false));
		}
		// Replaces the whole tag list and needs the host's context to be an Activity.
		Profile.getCurrent().setTags((Activity) host.getContext(), tags);
		// Runs only after the tags have been stored.
		listener.run();
	}
}
