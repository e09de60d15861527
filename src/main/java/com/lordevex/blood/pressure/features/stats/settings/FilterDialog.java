/*
 * Edits one saved reading filter in place: the filter is looked up by id in the StatsSettings
 * singleton in onCreate, and each checkbox, name, tag or comment change writes straight into that
 * object. The view has a name row, five expandable sections that each hold a ThemedForm of checks,
 * and tag and comment sections whose summary text opens a child picker or text editor. Results
 * from those child dialogs come back through the request keys registered in onCreate. Changes are
 * saved through saveIfChanged on pause, on state save, on a button press and on dismiss. Dismiss
 * also sends an empty result to the caller's request key.
 */
package com.lordevex.blood.pressure.features.stats.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lordevex.blood.pressure.R;
import com.lordevex.lib.views.ExpanderView;

import app.display.AnimationType;
import util.ReadingConsumer;
import app.dialogs.BaseAlertDialog;
import app.dialogs.NamedItem;
import app.dialogs.TagSelectionDialog;
import app.dialogs.TextEditDialog;
import reporting.ErrorReporter;
import app.forms.ButtonElement;
import app.forms.CheckItem;
import app.forms.ThemedForm;
import app.fragments.AppContext;
import app.fragments.BaseFragment;
import app.fragments.DialogStyle;
import app.fragments.FragmentHost;
import app.profile.Profile;

import bloodpressure.model.ReadingFilter;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class FilterDialog extends BaseAlertDialog {

    /**
     * Result keys for the child dialogs that return a new name, comment text, and required or
     * forbidden tag selections. Each is prefixed with this class name and routed to its handler in
     * onCreate.
     */
    public static final String NAME_REQUEST_KEY     = FilterDialog.class.getName() + "SET_NAME_REQUEST";
    public static final String COMMENT_REQUEST_KEY  = FilterDialog.class.getName() + "SET_COMMENT_REQUEST";
    public static final String REQUIRED_TAGS_KEY    = FilterDialog.class.getName() + ":requiredTags";
    public static final String FORBIDDEN_TAGS_KEY   = FilterDialog.class.getName() + ":disallowedTags";

    /**
     * Argument holding the filter id that onCreate passes to findFilter.
     */
    private static final String ARG_FILTER_TO_EDIT  = "filterToEdit";

    /**
     * Argument holding the caller's request key, which onDismiss reads back to notify the caller.
     */
    private static final String ARG_REQUEST_KEY     = "requestKey";

    /**
     * Source of ids for the text views built at runtime. Given the bind order in
     * createInternalView, the required tags view gets 100, the forbidden tags view 101 and the
     * comment view 102.
     */
    private int                 nextViewId = 100;

    private StatsSettings       statsStore;
    /**
     * Live filter from the settings store. The setters below change it directly and nothing is
     * written until saveIfChanged runs.
     */
    private ReadingFilter       filter;
    /**
     * Name row, kept so applyFilterName can refresh its subtitle.
     */
    private ButtonElement       filterEditor;

    /**
     * These views are created inside the tag and comment section callbacks, so they are null until
     * createInternalView has bound those sections.
     */
    private TextView            requiredTagsView;
    private TextView            forbiddenTagsView;
    private TextView            commentView;

    /**
     * The filter must be resolved here, before createInternalView reads it. The lambdas cast
     * because the listeners deliver untyped values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statsStore          = StatsSettings.getInstance();
        filter              = statsStore.findFilter(requireArguments().getString(ARG_FILTER_TO_EDIT));

        TextEditDialog.listenForText(this, NAME_REQUEST_KEY,   filterName -> applyFilterName((String) filterName));
        TextEditDialog.listenForText(this, COMMENT_REQUEST_KEY,   comment -> applyCommentText((String) comment));
        TagSelectionDialog.listenForTags(this, REQUIRED_TAGS_KEY,    items -> setRequiredTags((NamedItem[])items));
        TagSelectionDialog.listenForTags(this, FORBIDDEN_TAGS_KEY,   items -> setForbiddenTags((NamedItem[])items));
    }

    /**
     * The empty bundle only tells the caller that editing ended; the caller has to read the
     * changed filter back from the settings store.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        statsStore.saveIfChanged();
        sendResult(getBackstackArg(ARG_REQUEST_KEY), Bundle.EMPTY);
    }

    /**
     * Saving before super.onPause keeps edits if the app is stopped while the dialog is open.
     */
    @Override
    public void onPause() {
        statsStore.saveIfChanged();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ErrorReporter.trackScreen("FilterDialog");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        statsStore.saveIfChanged();
    }

    /**
     * The button type is not checked, so any dialog button saves and closes; show configures only
     * OK. Returning true reports the click as handled.
     */
    @Override
    protected boolean handleButton(View clickedButton, BaseAlertDialog.DialogButton buttonType) {
        statsStore.saveIfChanged();
        // Hide dialog
        dismiss();
        return true;
    }

    /**
     * The name is trimmed before it is stored, and the subtitle shows the stored value, so "
     * Morning " appears as "Morning". The 1 to 20 length limit set in createNameInputDialog
     * applies to the untrimmed input.
     */
    private void applyFilterName(String name){
        filter.setName(name.trim());
        filterEditor.setSubtitle(filter.getName());
        filterEditor.animate(AnimationType.ValueChangedAnim);
    }

    /**
     * Used as the name row's click action; the entered text returns under NAME_REQUEST_KEY to
     * applyFilterName, seeded with the current name.
     */
    private BaseAlertDialog createNameInputDialog(){
        return TextEditDialog
                .newBuilder(this, NAME_REQUEST_KEY)
                .setLimits(1, 20)
                .setText(filter.getName())
                .setTitle(R.string.graph_settings__filter_data__filter_name_input_label)
                .withSetCancel()
                .build();
    }

    /**
     * The message is the filter name. Cancel has no listener, so it only closes the confirmation.
     */
    private void confirmDelete(ReadingFilter filter){
        new MaterialAlertDialogBuilder(requireContext())
                .setMessage(filter.getName())
                .setPositiveButton(R.string.editor_basealertdialog_button_DELETE, (dlg,wh) -> onDeleteConfirmed(filter, dlg,wh))
                .setNegativeButton(R.string.editor_basealertdialog_button_CANCEL, null)
                .show();
    }

    /**
     * After the filter is removed by id, dismiss runs onDismiss, which saves the store and
     * notifies the caller.
     */
    private void onDeleteConfirmed(ReadingFilter filter, DialogInterface dialog, int whichButton){
        statsStore.removeFilter(filter.getId());
        // Close dialog
        dismiss();
    }

    /**
     * Starts from a copy of the default style; heightMode is changed only on a phone in portrait.
     * The filter id and the caller's request key are passed as arguments for onCreate and
     * onDismiss.
     */
    public static void show(FragmentHost target, String requestKey, String filterId){
        DialogStyle style = new DialogStyle(DialogStyle.DEFAULT);
        if (!AppContext.isTablet() && !AppContext.isLandscape()){
            style.heightMode = 1;
        }
        style.kind = 1;
        new BaseAlertDialog.Builder(target, new FilterDialog())
                .setStyle(style)
                .putString(ARG_FILTER_TO_EDIT, filterId)
                .putString(ARG_REQUEST_KEY, requestKey)
                .setTitle(R.string.frag_filter_data_dialog__title)
                .withOk()
                .build();
    }

    /**
     * Updates the filter flag first, then expands or collapses the section body. The second
     * argument is true here and false at initial binding.
     */
    private static void onFilterItemChecked(CheckItem.ToggleListener listener, ExpanderView itemContent, CompoundButton buttonView, boolean isChecked) {
        listener.onToggle(isChecked);
        itemContent.setExpanded(isChecked, true);
    }

    /**
     * Each setter writes one boolean of the filter; persistence is left to saveIfChanged.
     */
    private void setOverallFilterEnabled(boolean enabled) { filter.fieldEnabled = enabled; }
    private void setEntryPressureEnabled(boolean checked) { filter.fieldFilter.pressure = checked; }
    private void setEntryTemperatureEnabled(boolean checked) { filter.fieldFilter.temperature = checked; }
    private void setEntryTagEnabled(boolean checked) { filter.fieldFilter.tags = checked; }
    private void setEntryCommentEnabled(boolean checked) { filter.fieldFilter.comment = checked; }
    private void setEntryWeightEnabled(boolean checked) { filter.fieldFilter.weight = checked; }
    private void setEntryGlucoseEnabled(boolean checked) { filter.fieldFilter.bloodGlucose = checked; }
    private void setEntryOxygenEnabled(boolean checked) { filter.fieldFilter.oxygenSaturation = checked; }
    /**
     * Each check starts at the filter's current value and calls its setter on toggle. Rows appear
     * in call order.
     */
    private void addEntryFieldOptions(ThemedForm tf) {
        tf.addLabeledCheck(R.string.doc_rtf_week3_pressure,             filter.fieldFilter.pressure     , this::setEntryPressureEnabled);
        tf.addLabeledCheck(R.string.gen_extrafields_temperature,        filter.fieldFilter.temperature  , this::setEntryTemperatureEnabled);
        tf.addLabeledCheck(R.string.frag_entryeditor_tag,               filter.fieldFilter.tags         , this::setEntryTagEnabled);
        tf.addLabeledCheck(R.string.frag_entryeditor_comment,           filter.fieldFilter.comment      , this::setEntryCommentEnabled);
        tf.addLabeledCheck(R.string.gen_extrafields_weight,             filter.fieldFilter.weight       , this::setEntryWeightEnabled);
        tf.addLabeledCheck(R.string.gen_extrafields_glucose,            filter.fieldFilter.bloodGlucose , this::setEntryGlucoseEnabled);
        tf.addLabeledCheck(R.string.gen_extrafields_oxygen,             filter.fieldFilter.oxygenSaturation, this::setEntryOxygenEnabled);
    }

    /**
     * Category setters follow the same pattern; the letters A to F map in order to the six
     * category fields.
     */
    private void setCategoryFilterEnabled(boolean enabled)      { filter.categoryEnabled = enabled; }
    private void setBloodPressureCategoryA(boolean checked)     { filter.categoryFilter.hypotension = checked; }
    private void setBloodPressureCategoryB(boolean checked)     { filter.categoryFilter.normal = checked; }
    private void setBloodPressureCategoryC(boolean checked)     { filter.categoryFilter.prehypertension = checked; }
    private void setBloodPressureCategoryD(boolean checked)     { filter.categoryFilter.stage1Hypertension = checked; }
    private void setBloodPressureCategoryE(boolean checked)     { filter.categoryFilter.stage2Hypertension = checked; }
    private void setBloodPressureCategoryF(boolean checked)     { filter.categoryFilter.hypertensiveEmergency = checked; }
    /**
     * Rows follow the order of the six category resource strings, each bound to the matching
     * letter setter.
     */
    private void addBloodPressureCategoryOptions(ThemedForm tf) {
        tf.addLabeledCheck(R.string.frag_stats_1_bloodpresurecategory_1, filter.categoryFilter.hypotension, this::setBloodPressureCategoryA);
        tf.addLabeledCheck(R.string.frag_stats_1_bloodpresurecategory_2, filter.categoryFilter.normal, this::setBloodPressureCategoryB);
        tf.addLabeledCheck(R.string.frag_stats_1_bloodpresurecategory_3, filter.categoryFilter.prehypertension, this::setBloodPressureCategoryC);
        tf.addLabeledCheck(R.string.frag_stats_1_bloodpresurecategory_4, filter.categoryFilter.stage1Hypertension, this::setBloodPressureCategoryD);
        tf.addLabeledCheck(R.string.frag_stats_1_bloodpresurecategory_5, filter.categoryFilter.stage2Hypertension, this::setBloodPressureCategoryE);
        tf.addLabeledCheck(R.string.frag_stats_1_bloodpresurecategory_6, filter.categoryFilter.hypertensiveEmergency, this::setBloodPressureCategoryF);
    }

    /**
     * Location setters A to F map in order to left arm, wrist and leg, then right arm, wrist and
     * leg.
     */
    private void setLocationFilterEnabled(boolean enabled)  { filter.locationEnabled = enabled; }
    private void setLocationOptionA(boolean enabled)        { filter.locationFilter.leftArm = enabled; }
    private void setLocationOptionB(boolean enabled)        { filter.locationFilter.leftWrist = enabled; }
    private void setLocationOptionC(boolean enabled)        { filter.locationFilter.leftLeg = enabled; }
    private void setLocationOptionD(boolean enabled)        { filter.locationFilter.rightArm = enabled; }
    private void setLocationOptionE(boolean enabled)        { filter.locationFilter.rightWrist = enabled; }
    private void setLocationOptionF(boolean enabled)        { filter.locationFilter.rightLeg = enabled; }
    /**
     * Labels option_location_0 to 5 line up with setters A to F in order.
     */
    private void addLocationOptions(ThemedForm tf) {
        tf.addLabeledCheck(R.string.option_location_0, filter.locationFilter.leftArm, this::setLocationOptionA);
        tf.addLabeledCheck(R.string.option_location_1, filter.locationFilter.leftWrist, this::setLocationOptionB);
        tf.addLabeledCheck(R.string.option_location_2, filter.locationFilter.leftLeg, this::setLocationOptionC);
        tf.addLabeledCheck(R.string.option_location_3, filter.locationFilter.rightArm, this::setLocationOptionD);
        tf.addLabeledCheck(R.string.option_location_4, filter.locationFilter.rightWrist, this::setLocationOptionE);
        tf.addLabeledCheck(R.string.option_location_5, filter.locationFilter.rightLeg, this::setLocationOptionF);
    }

    /**
     * Posture setters A to D map to posture0 to posture3.
     */
    private void setPostureFilterEnabled(boolean enabled)   { filter.postureEnabled = enabled; }
    private void setPostureOptionA(boolean enabled)         { filter.postureFilter.posture0 = enabled; }
    private void setPostureOptionB(boolean enabled)         { filter.postureFilter.posture1 = enabled; }
    private void setPostureOptionC(boolean enabled)         { filter.postureFilter.posture2 = enabled; }
    private void setPostureOptionD(boolean enabled)         { filter.postureFilter.posture3 = enabled; }
    /**
     * Labels option_posture_0 to 3 line up with setters A to D.
     */
    private void addPostureOptions(ThemedForm tf) {
        tf.addLabeledCheck(R.string.option_posture_0, filter.postureFilter.posture0, this::setPostureOptionA);
        tf.addLabeledCheck(R.string.option_posture_1, filter.postureFilter.posture1, this::setPostureOptionB);
        tf.addLabeledCheck(R.string.option_posture_2, filter.postureFilter.posture2, this::setPostureOptionC);
        tf.addLabeledCheck(R.string.option_posture_3, filter.postureFilter.posture3, this::setPostureOptionD);
    }

    /**
     * Daytime setters A to D map to time0 to time3.
     */
    private void setTimeFilterEnabled(boolean enabled)  { filter.timeOfDayEnabled = enabled; }
    private void setDaytimeOptionA(boolean enabled)     { filter.timeOfDayFilter.time0 = enabled; }
    private void setDaytimeOptionB(boolean enabled)     { filter.timeOfDayFilter.time1 = enabled; }
    private void setDaytimeOptionC(boolean enabled)     { filter.timeOfDayFilter.time2 = enabled; }
    private void setDaytimeOptionD(boolean enabled)     { filter.timeOfDayFilter.time3 = enabled; }
    /**
     * Labels daytime0 to 3 line up with setters A to D.
     */
    private void addDaytimeOptions(ThemedForm tf) {
        tf.addLabeledCheck(R.string.frag_stats_3_daytime0, filter.timeOfDayFilter.time0, this::setDaytimeOptionA);
        tf.addLabeledCheck(R.string.frag_stats_3_daytime1, filter.timeOfDayFilter.time1, this::setDaytimeOptionB);
        tf.addLabeledCheck(R.string.frag_stats_3_daytime2, filter.timeOfDayFilter.time2, this::setDaytimeOptionC);
        tf.addLabeledCheck(R.string.frag_stats_3_daytime3, filter.timeOfDayFilter.time3, this::setDaytimeOptionD);
    }

    /**
     * Only the section flag lives here; the tag lists are set by setRequiredTags and
     * setForbiddenTags.
     */
    private void setTagFilterEnabled(boolean enabled) {
        filter.tagEnabled = enabled;
    }

    /**
     * Only the section flag; the search terms come from applyCommentText.
     */
    private void setCommentFilterEnabled(boolean enabled) {
        filter.commentEnabled = enabled;
    }
    
    /**
     * Opens the picker with the current required pairs preselected. The choice returns under
     * REQUIRED_TAGS_KEY to setRequiredTags.
     */
    private void openRequiredTagsEditor(View clicked){
        TagSelectionDialog.showTagPicker(
                this,
                REQUIRED_TAGS_KEY,
                false,
                selectTagPairs(filter.tagsRequired),
                R.string.filter_tags_required_header
        );
    }

    /**
     * Same as the required editor, but for the forbidden list and FORBIDDEN_TAGS_KEY.
     */
    private void openForbiddenTagsEditor(View clicked){
        TagSelectionDialog.showTagPicker(
                this,
                FORBIDDEN_TAGS_KEY,
                false,
                selectTagPairs(filter.tagsForbidden),
                R.string.filter_tags_forbidden_header
        );
    }

    /**
     * Marks each tag of the current profile selected when its category and name appear as a pair
     * in the flat array. For example, ["Meds","A","Time","Night"] selects the tags Meds/A and
     * Time/Night. Every item is first reset to false so that only listed pairs end up selected. A
     * trailing unpaired element is ignored by the t+1 bound, and an empty array selects nothing.
     */
    private static NamedItem[] selectTagPairs(String[] selected){
        NamedItem[] result = Profile.getCurrent().copyTags();
        for(NamedItem item: result){
            item.selected = false;
            for (int t=0; t+1 < selected.length; t+=2){
                if (item.category.equals(selected[t]) && item.name.equals(selected[t+1])) {
                    item.selected = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Builds two clickable rows, required then forbidden, with equal padding on all sides. Their
     * text is filled in afterwards by createInternalView and the tag setters.
     */
    private void addTagSection(int padding, ExpanderView parent){
        // Required tags
        requiredTagsView = new TextView(getActivity());
        requiredTagsView.setId(nextViewId++);
        requiredTagsView.setPadding(padding, padding, padding, padding);
        requiredTagsView.setBackgroundResource(R.drawable.button_clean);
        requiredTagsView.setOnClickListener(this::openRequiredTagsEditor);
        parent.addView(requiredTagsView);

        // Forbidden tags
        forbiddenTagsView = new TextView(getActivity());
        forbiddenTagsView.setId(nextViewId++);
        forbiddenTagsView.setPadding(padding, padding, padding, padding);
        forbiddenTagsView.setBackgroundResource(R.drawable.button_clean);
        forbiddenTagsView.setOnClickListener(this::openForbiddenTagsEditor);
        parent.addView(forbiddenTagsView);
    }

    /**
     * Joins the terms with CRLF so each term is one editor line: ["a","b,c"] becomes "a\r\nb,c".
     * The length check avoids a negative length when the list is empty.
     */
    private void openCommentEditor(View clicked){
        StringBuilder comment = new StringBuilder();
        for(String searchTerm: filter.getCommentSearchTerms()){
            comment.append(searchTerm);
            comment.append("\r\n");
        }
        if (comment.length() >= 2)
            comment.setLength(comment.length() - 2);
        showCommentEditorDialog(comment.toString());
    }

    /**
     * The click listener opens the editor prefilled with the current terms. Its text is set by
     * createInternalView and applyCommentText.
     */
    private void addCommentSection(int padding, ExpanderView parent){
        commentView = new TextView(getActivity());
        commentView.setId(nextViewId++);
        commentView.setPadding(padding, padding, padding, padding);
        commentView.setBackgroundResource(R.drawable.button_clean);
        parent.addView(commentView);
        commentView.setOnClickListener(this::openCommentEditor);
    }

    /**
     * Wraps the section callback so it fills a fresh ThemedForm, which is then added to the
     * section's expander.
     */
    private View addExpandableFilterItem(View dialogView, ScrollView scroller, int itemId, int labelId, boolean checked, CheckItem.ToggleListener onToggle, ReadingConsumer configure) {
        return bindExpandableFilterItem(dialogView, scroller, itemId, labelId, checked, onToggle, itemContent -> addFilterItemContent(configure, (ExpanderView) itemContent));
    }

    /**
     * Looks up the header checkbox and expander inside the included layout with this id, and lets
     * configure fill the expander. The change listener is attached only after setChecked, so
     * setting the stored value does not call onToggle. The section starts expanded or collapsed to
     * match the flag, without animation. The expander gets the scroll view, and the item's root
     * view is returned.
     */
    private View bindExpandableFilterItem(View dialogView, ScrollView scroller, int itemId, int labelId, boolean checked, CheckItem.ToggleListener onToggle, ReadingConsumer configure) {
        CheckBox checkBox = dialogView.findViewById(itemId).findViewById(R.id.fiter_item_header);
        checkBox.setText(labelId);
        ExpanderView itemContent = dialogView.findViewById(itemId).findViewById(R.id.fiter_item_expander);
        configure.accept(itemContent);
        checkBox.setChecked(checked);
        // Hide - Show Content
        itemContent.setExpanded(checked, false);
        checkBox.setOnCheckedChangeListener((chkBox, isChecked) -> onFilterItemChecked(onToggle, itemContent, chkBox, isChecked));
        itemContent.setScrollView(scroller);
        return dialogView.findViewById(itemId);
    }

    /**
     * Each section gets its own form, so its checks are built separately from the other sections.
     */
    private void addFilterItemContent(ReadingConsumer configure, ExpanderView itemContent) {
        ThemedForm tf = new ThemedForm(getActivity());
        configure.accept(tf);
        itemContent.addView(tf.getView());
    }

    @Override
    protected View createInternalView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Inflating with a null parent is why the class suppresses InflateParams.
        View dialogView   = inflater.inflate(R.layout.dialog_filter, null);
        ScrollView scroller = dialogView.findViewById(R.id.fstats_filter_scrollview);

        // Editor is inside scroller
        ThemedForm form = new ThemedForm(getActivity());
        // Inserted at index 0 of the scroller's first child, so the name row sits above every
        // filter section.
        filterEditor = (ButtonElement) form.addIcon(0)
                .setTitleResource(R.string.graph_settings__filter_data__filter_name_input_label)
                .setSubtitle(filter.getName())
                .setClickAction(this::createNameInputDialog);
        ((ViewGroup)scroller.getChildAt(0)).addView(form.getView(), 0);

        addExpandableFilterItem(dialogView, scroller, R.id.dialog_filter_item_overall,  R.string.filter_header_overall,  filter.fieldEnabled      , this::setOverallFilterEnabled  , content -> addEntryFieldOptions((ThemedForm) content));
        addExpandableFilterItem(dialogView, scroller, R.id.dialog_filter_item_category, R.string.filter_header_category, filter.categoryEnabled   , this::setCategoryFilterEnabled, content -> addBloodPressureCategoryOptions((ThemedForm) content));
        addExpandableFilterItem(dialogView, scroller, R.id.dialog_filter_item_location, R.string.filter_header_location, filter.locationEnabled   , this::setLocationFilterEnabled, content -> addLocationOptions((ThemedForm) content));
        addExpandableFilterItem(dialogView, scroller, R.id.dialog_filter_item_posture,  R.string.filter_header_posture,  filter.postureEnabled   , this::setPostureFilterEnabled , content -> addPostureOptions((ThemedForm) content));
        addExpandableFilterItem(dialogView, scroller, R.id.dialog_filter_item_time,     R.string.filter_header_time,     filter.timeOfDayEnabled , this::setTimeFilterEnabled    , content -> addDaytimeOptions((ThemedForm) content));

        // Delete asks for confirmation before removing the current filter
        View deleteButton = dialogView.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this::onDeleteClick);

        // Converts 8 dp to pixels, rounding to nearest: at density 2.0 this gives 16.5, which
        // truncates to 16.
        int padding = (int)(getResources().getDisplayMetrics().density * 8.0f + 0.5f);

        // The tag and comment sections must be bound before the summaries below, since the views
        // they fill are created inside these callbacks.
        bindExpandableFilterItem(dialogView, scroller, R.id.dialog_filter_item_tag,     R.string.filter_header_tags,     filter.tagEnabled       , this::setTagFilterEnabled    , itemContent -> addTagSection(padding, (ExpanderView) itemContent));
        bindExpandableFilterItem(dialogView, scroller, R.id.dialog_filter_item_comment, R.string.filter_comment_dialog_header, filter.commentEnabled   , this::setCommentFilterEnabled, itemContent -> addCommentSection(padding, (ExpanderView) itemContent));

        // Setup summary text info
        commentView.setText(buildCommentSummary());
        requiredTagsView.setText(buildTagSummary(true,  filter.tagsRequired,  filter.tagsForbidden));
        forbiddenTagsView.setText(buildTagSummary(false, filter.tagsForbidden, filter.tagsRequired));

        return dialogView;
    }

    private void onDeleteClick(View clicked){
        confirmDelete(filter);
    }

    /**
     * Splits on LF or CRLF to undo the CRLF join in openCommentEditor, so "a\r\nb" becomes
     * ["a","b"]. String.split drops trailing empty strings.
     */
    private void applyCommentText(String comment) {
        filter.setCommentSearchTerms(comment.split("\r?\n"));
        commentView.setText(buildCommentSummary());
    }
    
    /**
     * Builds one group per non-empty line. Inside a line, comma-separated parts are trimmed,
     * quoted and joined with the "and" resource. The first group is prefixed with the first-line
     * text, and each later group starts after a blank line with the other-line text. For example,
     * lines "a, b" and "c" give firstline "a" and "b", then a blank line, then otherline "c".
     */
    private CharSequence buildCommentSummary() {
        StringBuilder result = new StringBuilder();
        // Get resource strings
        String firstAnd = getString(R.string.frag_filter_commentformat_firstline);
        String nextLine = getString(R.string.frag_filter_commentformat_otherline);
        String allAnd   = getString(R.string.frag_filter_commentformat_and);
        boolean firstAndAdded = false;
        for(String commentLine: filter.getCommentSearchTerms()) {
            // Empty lines do not open a group.
            if (commentLine.length() == 0)
                continue;
            
            StringBuilder line = new StringBuilder();
            String[] commentOrBlock = commentLine.split(",");
            boolean firstOrAdded = false;
            for(String commentSingle: commentOrBlock){
                commentSingle = commentSingle.trim();
                if (commentSingle.length() > 0){
                    if (firstOrAdded){
                        line.append(" ");
                        line.append(allAnd);
                        line.append(" ");
                    }
                    line.append("\"");
                    line.append(commentSingle);
                    line.append("\"");
                    firstOrAdded = true;
                }
            }
            // Add title
            if (line.length() > 0){
                result.append(firstAndAdded ? ("\n\n" + nextLine) : firstAnd);
                result.append(" ");
                result.append(line.toString());
                firstAndAdded = true;
            }
        }
        // If no comment specified
        if (result.length() == 0){
            return getString(R.string.frag_filter_commentformat_none);
        }
        return result.toString();
    }

    /**
     * Both summaries are rebuilt because the highlighting of one list depends on the other.
     */
    private void setRequiredTags(NamedItem[] items) {
        filter.tagsRequired = selectedTagsToArray(items);
        requiredTagsView .setText(buildTagSummary(true , filter.tagsRequired, filter.tagsForbidden));
        forbiddenTagsView.setText(buildTagSummary(false, filter.tagsForbidden, filter.tagsRequired));
    }

    /**
     * Builds HTML with a bold group header, then one bullet per category/name pair formatted as
     * "name (category)". A pair that also appears in otherTags is wrapped in red font, so with
     * ["Meds","A"] in both lists, "A (Meds)" shows red in both summaries. Names and categories are
     * HTML-encoded so that characters such as < or & in tags cannot alter the markup.
     */
    private CharSequence buildTagSummary(boolean required, String[] tags, String[] otherTags){
        StringBuilder result = new StringBuilder();

        // Tags are stored as pairs: Category, Tag
        result.append("<strong>");
        result.append(getResources().getString(required ? R.string.filter_tags_required_group : R.string.filter_tags_forbidden_group));
        result.append("</strong>");

        // Empty list
        if (tags.length <= 1){
            result.append("<br/>");
            result.append(getResources().getString(R.string.filter_tags_none));
        }

        for(int t=0; t+1 < tags.length; t+=2){

            boolean found = false;
            for(int i=0; i+1 < otherTags.length; i+=2){
                if (tags[t].equals(otherTags[i]) && tags[t+1].equals(otherTags[i+1])){
                    found = true;
                    break;
                }
            }

            String category = tags[t];
            String tagName  = tags[t+1];

            result.append("<br/>&nbsp;&#8226;&nbsp;");

            result.append(found ? "<font color=\"#FF0000\">" : "");
            result.append(TextUtils.htmlEncode(tagName));
            result.append(" (");
            result.append(TextUtils.htmlEncode(category));
            result.append(")");
            result.append(found ? "</font>" : "");
        }
        return Html.fromHtml(result.toString());
    }

    private void setForbiddenTags(NamedItem[] items) {
        filter.tagsForbidden = selectedTagsToArray(items);
        requiredTagsView .setText(buildTagSummary(true , filter.tagsRequired, filter.tagsForbidden));
        forbiddenTagsView.setText(buildTagSummary(false, filter.tagsForbidden, filter.tagsRequired));
    }

    /**
     * Flattens the selected items into [category, name, category, name, ...], the layout the
     * summary and picker code read. No selection gives an empty array.
     */
    private static String[] selectedTagsToArray(NamedItem[] items){
        ArrayList<String> tags = new ArrayList<>();
        for(NamedItem pair: items){
            if (pair.selected){
                tags.add(pair.category);
                tags.add(pair.name);
            }
        }
        return tags.toArray(new String[0]);
    }

    /**
     * The edited text returns under COMMENT_REQUEST_KEY to applyCommentText.
     */
    private void showCommentEditorDialog(String currentComment){
        TextEditDialog.newBuilder(this, COMMENT_REQUEST_KEY)
                .setText(currentComment)
                .setHintResource(R.string.filter_comment_dialog_hint)
                .setStyle(DialogStyle.DEFAULT)
                .setButtons(
                        R.string.editor_basealertdialog_button_SET,
                        R.string.editor_basealertdialog_button_CANCEL,
                        0
                )
                .setTitle(R.string.filter_comment_dialog_header)
                .build();
    }

    /**
     * The caller registers a handler under the same request key it passed to show; it runs when
     * onDismiss sends the result.
     */
    public static void addResultListener(BaseFragment owner, String requestKey, Runnable handler){
        BaseAlertDialog.setResultRunnable(owner, requestKey, handler);
    }

}
