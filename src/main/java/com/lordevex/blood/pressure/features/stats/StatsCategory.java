/*
 * Lists the statistics screens. Each constant ties a menu entry placeholder id to its title,
 * description and icon resources, plus a short debug name. StatisticsFragment fills the menu by
 * looping over values(), so every constant needs a matching placeholder in the menu layout.
 * StatsView switches on the constant to choose which view to build, and isGraphCategory treats the
 * first four constants as graphs.
 */
package com.lordevex.blood.pressure.features.stats;

import com.lordevex.blood.pressure.R;

public enum StatsCategory {

    LINEAR_GRAPH("1-linear", R.id.frag_stats_menuitem_0, R.string.fstats_statscategory_5l_lineargraph, R.string.fstats_statscategory_5l_lineargraph_description, R.drawable.bp_stats_graphlinear),
    AREA_GRAPH("area-linear", R.id.frag_stats_menuitem_1, R.string.fstats_statscategory_7l_lineararea, R.string.fstats_statscategory_7l_lineararea_description, R.drawable.bp_stats_graphlinear),
    AVERAGES_GRAPH("3-averages", R.id.frag_stats_menuitem_2, R.string.fstats_statscategory_6l_averagegraph, R.string.fstats_statscategory_6l_averagegraph_description, R.drawable.bp_stats_graphbox),
    BAR_GRAPH("2-bar", R.id.frag_stats_menuitem_3, R.string.fstats_statscategory_4l_bargraph, R.string.fstats_statscategory_4l_bargraph_description, R.drawable.bp_stats_graphbar),
    CATEGORIES("4-category", R.id.frag_stats_menuitem_4, R.string.fstats_statscategory_1l_catdiag, R.string.fstats_statscategory_1l_catdiag_description, R.drawable.bp_stats_summary_1),
    SUMMARY("6-summary", R.id.frag_stats_menuitem_5, R.string.fstats_statscategory_3l_analytics2, R.string.fstats_statscategory_3l_analytics2_description, R.drawable.bp_stats_summary_3);

    final String debugName;
    /**
     * Id of the entry inside the menu layout that this constant fills.
     */
    final int placeholderId;
    final int textResId;
    final int descriptionTextResId;
    final int iconResId;

    StatsCategory(String debugName, int placeHolderId, int textResId, int descriptionTextResId, int iconResId) {
        this.debugName = debugName;
        this.placeholderId = placeHolderId;
        this.textResId = textResId;
        this.descriptionTextResId = descriptionTextResId;
        this.iconResId = iconResId;
    }
}
