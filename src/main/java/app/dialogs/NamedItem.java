/*
 * Holds a named, categorized item with selection and star flags, and round-trips it through a
 * Bundle. The attached view is not saved, and a Bundle without the star key restores it as false.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.View;

public class NamedItem {

	public final String name;
	public final String category;
	public boolean selected;
	public boolean markedWithStar;

	View view;

	public NamedItem(String categoryName, String itemName, boolean selected) {
		this.category = categoryName;
		this.name = itemName;
		this.selected = selected;
	}

	Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("Name", name);
		bundle.putString("CategoryName", category);
		bundle.putBoolean("Selected", selected);
		bundle.putBoolean("MarkedWithStar", markedWithStar);
		return bundle;
	}

	NamedItem(Bundle bundle) {
		name = bundle.getString("Name");
		category = bundle.getString("CategoryName");
		selected = bundle.getBoolean("Selected");
		markedWithStar = bundle.getBoolean("MarkedWithStar", false);
	}
}
