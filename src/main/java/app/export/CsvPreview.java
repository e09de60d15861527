/*
 * Holds what a CSV import learns from a file's first lines and from the user's choices: the
 * separator, the sampled lines, a row count, up to 50 distinct values per column, the chosen
 * column and format for each CsvColumn, and location and posture maps. CsvReader fills an instance
 * through addDistinctValue and incrementLinesCount. saveState flattens everything into a Bundle,
 * and the Bundle constructor rebuilds it, creating one FormatDetector per column from the header
 * line and the sampled values. The column accessors need those detectors, which only the Bundle
 * constructor creates, so a reader-built instance must go through saveState and that constructor
 * before they are used. Public positions are 1-based with 0 meaning none, while the maps hold
 * 0-based indices with -1 for none.
 */
package app.export;

import android.os.Bundle;

import com.lordevex.blood.pressure.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.util.StringUtils;
import app.util.ObjectUtils;

public class CsvPreview {
    public enum ValueUnit {NONE, DATE, TIME, TAGS, WEIGHT_UNIT, NUMBER_WITHOUT_UNIT, BOOLEAN, GLUCOSE_UNIT}

    /**
     * One HashSet per 0-based column index, grown on demand by addDistinctValue and saved one
     * entry per column; its size fixes how many FormatDetectors the Bundle constructor creates.
     */
    private final ArrayList distinctValues = new ArrayList();
    private final String separator;
    private final ArrayList<String> firstLines;
    /**
     * Keyed by CsvColumn and holding format ids that come from FormatDetector.detectFormat or
     * setSelectedFormat.
     */
    private final HashMap selectedFormats;
    /**
     * Keyed by CsvColumn and holding 0-based column indices, where -1 records that the user picked
     * no column.
     */
    private final HashMap selectedColumns;
    private int linesCount;
    private Map locationsMap;
    private Map posturesMap;
    /**
     * Stays null in the list-built instance and is filled only by the Bundle constructor.
     */
    private FormatDetector[] columns;

    CsvPreview(ArrayList<String> firstLines, String separator) {
        this.separator = separator;
        // Copied because CsvReader removes lines from the list it passes in as readRow consumes
        // them.
        this.firstLines = new ArrayList<>(firstLines);
        this.linesCount = 0;
        this.selectedFormats = new HashMap();
        this.selectedColumns = new HashMap();
        this.locationsMap = null;
        this.posturesMap = null;
    }

    /**
     * Decodes putColumnIntMap's layout of alternating entries: even ones are CsvColumn names given
     * to valueOf, odd ones ints. It returns null when the key is absent. valueOf throws for a name
     * no longer in the enum, and parseInt throws for non-numeric text.
     */
    private static HashMap readColumnIntMap(Bundle b, String key) {
        String s = b.getString(key);
        if (s == null) return null;
        String[] a = StringUtils.splitQuery(s);
        HashMap result = new HashMap();
        for (int i = 0; i < a.length; i += 2) {
            result.put(CsvColumn.valueOf(a[i]), Integer.parseInt(a[i + 1]));
        }
        return result;
    }

    /**
     * Uses the same alternating layout with plain string keys and values; an absent key gives
     * null, which the location and posture fields keep as is.
     */
    private static HashMap readStringMap(Bundle b, String key) {
        String string = b.getString(key);
        if (string == null) return null;
        String[] a = StringUtils.splitQuery(string);
        HashMap result = new HashMap();
        for (int i = 0; i < a.length; i += 2) {
            result.put(a[i], a[i + 1]);
        }
        return result;
    }

    private static void putColumnIntMap(Bundle b, String key, HashMap map) {
        if (map == null) {
            b.putString(key, null);
        } else {
            // Builds a flat name,value array: {C3_Systolic=2} becomes ["C3_Systolic", "2"] before
            // StringUtils.buildQueryString encodes it.
            String[] a = new String[map.size() * 2];
            int i = 0;
            for (Object e0 : map.entrySet()) {
                Map.Entry e = (Map.Entry) e0;
                a[i++] = ((CsvColumn) e.getKey()).name();
                a[i++] = Integer.toString((int) e.getValue());
            }
            b.putString(key, StringUtils.buildQueryString(a));
        }
    }

    private static void putStringMap(Bundle b, String key, Map map) {
        if (map == null) {
            b.putString(key, null);
        } else {
            String[] a = new String[map.size() * 2];
            int i = 0;
            for (Object e0 : map.entrySet()) {
                Map.Entry e = (Map.Entry) e0;
                // Casts each entry, so the map must hold only String keys and values.
                a[i++] = (String) e.getKey();
                a[i++] = (String) e.getValue();
            }
            b.putString(key, StringUtils.buildQueryString(a));
        }
    }

    void addDistinctValue(int columnIndex, String value) {
        // Indices above 50 are ignored.
        if (columnIndex > 50) return;
        // Pads with empty sets up to the index, so a first value at index 3 creates sets 0 to 3.
        while (distinctValues.size() <= columnIndex) {
            distinctValues.add(new HashSet());
        }
        Set set = (Set) distinctValues.get(columnIndex);
        // Each set stops growing at 50 entries, and the HashSet discards repeated values.
        if (set.size() < 50) {
            set.add(value);
        }
    }

    public String[] getColumnNames() {
        // Slot 0 is "-" for none, so an array index equals the 1-based position used by
        // getColumnPosition and setSelectedColumn; three columns give ["-", d0, d1, d2].
        String[] names = new String[1 + columns.length];
        names[0] = "-";
        for (int i = 0; i < columns.length; i++) {
            names[i + 1] = columns[i].describe();
        }
        return names;
    }

    public String[] getColumnSamples(CsvColumn csvColumn) {
        if (csvColumn != null && selectedColumns.containsKey(csvColumn)) {
            Integer column = (Integer) selectedColumns.get(csvColumn);
            // Returns null when the column is unassigned or explicitly set to -1.
            if (column != null && column >= 0) {
                return columns[column].getExamples(csvColumn);
            }
        }
        return null;
    }

    public String getFirstLinesText() {
        StringBuilder sb = new StringBuilder();
        for (String line : firstLines) {
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    public FormatDetector getColumn(CsvColumn csvColumn) {
        if (selectedColumns.containsKey(csvColumn)) {
            int pos = (int) selectedColumns.get(csvColumn);
            if (pos >= 0) {
                return columns[pos];
            }
        }
        return null;
    }

    public String[] getDistinctValues(CsvColumn csvColumn) {
        // Expects csvColumn to already have a selected index of at least 0.
        int pos = (int) selectedColumns.get(csvColumn);
        return columns[pos].getValues();
    }

    public Bundle saveState() {
        Bundle b = new Bundle();
        b.putString("CSVPreview:pSeparator", separator);
        b.putStringArrayList("CSVPreview:pFirstLines", firstLines);
        b.putInt("CSVPreview:pLinesCount", linesCount);
        putColumnIntMap(b, "CSVPreview:pSelectedFormats", selectedFormats);
        putColumnIntMap(b, "CSVPreview:pSelectedColumns", selectedColumns);
        ArrayList<String> distinctValuesEncoded = new ArrayList<>();
        // Each column's set is joined into one string in list order, so entry i is restored as
        // column i.
        for (Object v : distinctValues) {
            distinctValuesEncoded.add(StringUtils.joinCollection((Set) v));
        }
        b.putStringArrayList("CSVPreview:pDistinctValues-encoded", distinctValuesEncoded);
        putStringMap(b, "CSVPreview:pLocationsMap", locationsMap);
        putStringMap(b, "CSVPreview:pPosturesMap", posturesMap);
        return b;
    }

    /**
     * When doCheck is true, every CsvColumn not yet in selectedColumns gets a guessed column and
     * format.
     */
    public CsvPreview(Bundle b, boolean doCheck) {
        separator = b.getString("CSVPreview:pSeparator");
        firstLines = b.getStringArrayList("CSVPreview:pFirstLines");
        linesCount = b.getInt("CSVPreview:pLinesCount");
        // Absent maps become empty so the containsKey lookups below and in the getters work.
        selectedFormats = ObjectUtils.defaultIfNull(readColumnIntMap(b, "CSVPreview:pSelectedFormats"), new HashMap());
        selectedColumns = ObjectUtils.defaultIfNull(readColumnIntMap(b, "CSVPreview:pSelectedColumns"), new HashMap());
        locationsMap = readStringMap(b, "CSVPreview:pLocationsMap");
        posturesMap = readStringMap(b, "CSVPreview:pPosturesMap");
        for (String encodedValues : b.getStringArrayList("CSVPreview:pDistinctValues-encoded")) {
            HashSet set = new HashSet();
            Collections.addAll(set, StringUtils.splitQuery(encodedValues));
            distinctValues.add(set);
        }
        // Header labels come from the first sampled line, split with the same separator. The
        // column count comes from distinctValues, not from this header, and columns past the
        // header's fields get "".
        String[] firstLineSplit = firstLines.size() == 0 ? new String[0] : firstLines.get(0).split(separator);
        columns = new FormatDetector[distinctValues.size()];
        for (int i = 0; i < columns.length; i++) {
            String value = i >= firstLineSplit.length ? "" : firstLineSplit[i];
            // Each detector is given the column's 1-based position.
            columns[i] = new FormatDetector(1 + i, value, (Set) distinctValues.get(i));
        }

        if (doCheck) {
            // Iterates in declaration order, so earlier constants claim columns first. Any type
            // already in selectedColumns, including one stored as -1, is left untouched.
            for (CsvColumn type : CsvColumn.values()) {
                if (!selectedColumns.containsKey(type)) {
                    String colNameLookup = null;
                    // Header fragments to look for; Date and Time have none and go only through
                    // the fallback pass.
                    switch (type) {
                        case C1_Date: break;
                        case C2_Time: break;
                        case C3_Systolic: colNameLookup = "systo"; break;
                        case C4_Diastolic: colNameLookup = "diasto"; break;
                        case C5_Pulse: colNameLookup = "puls"; break;
                        case C6_Weight: colNameLookup = "weig"; break;
                        case C7_Comment: colNameLookup = "comme"; break;
                        case C8_Location: colNameLookup = "locat"; break;
                        case C8_Posture: colNameLookup = "post"; break;
                        case C9_Tags: colNameLookup = "tag"; break;
                    }

                    int selected = -1;
                    if (colNameLookup != null) {
                        // The first column whose trimmed, lowercased label contains the fragment
                        // wins: "Systolic (mmHg)" becomes "systolic (mmhg)", which contains
                        // "systo". This pass does not skip columns already assigned to another
                        // type.
                        for (int i = 0; i < columns.length; i++) {
                            String v = columns[i].value;
                            if (v == null) continue;
                            String colName = v.toLowerCase(Locale.US).trim();
                            if (colName.contains(colNameLookup)) {
                                selected = i;
                                break;
                            }
                            // A comment column is also recognised by a "desc" label.
                            if (type == CsvColumn.C7_Comment && colName.contains("desc")) {
                                selected = i;
                                break;
                            }
                        }
                    }

                    // Runs only when the header pass found nothing. It takes the first unassigned
                    // column whose detector flag suits the type. Time may reuse Date's column, so
                    // a single field holding both can serve both.
                    for (int i = 0; i < columns.length; i++) {
                        if (selected >= 0) break;
                        if (!selectedColumns.containsValue(i) ||
                                (type == CsvColumn.C2_Time && ObjectUtils.areEqual(selectedColumns.get(CsvColumn.C1_Date), i))) {

                            FormatDetector col = columns[i];
                            boolean ok;

                            ok = true;
                            switch (type) {
                                case C1_Date: ok = col.dateLike; break;
                                case C2_Time: ok = col.timeLike; break;
                                case C3_Systolic: ok = col.numeric; break;
                                case C4_Diastolic: ok = col.numeric; break;
                                case C5_Pulse: ok = col.numeric; break;
                                case C6_Weight: ok = col.numeric; break;
                                case C7_Comment: ok = col.ambiguous; break;
                                case C8_Location: ok = col.ambiguous; break;
                                case C8_Posture: ok = col.ambiguous; break;
                                case C9_Tags: ok = col.ambiguous; break;
                            }

                            if (ok) {
                                selected = i;
                                break;
                            }
                        }
                    }

                    // If no column fits, the type stays absent, so getColumnPosition returns 0. A
                    // format is stored only when detectFormat returns at least 0; otherwise
                    // getSelectedFormat falls back to 0.
                    if (selected >= 0) {
                        selectedColumns.put(type, selected);

                        int selectedFmt = columns[selected].detectFormat(type);
                        if (selectedFmt >= 0) {
                            selectedFormats.put(type, selectedFmt);
                        }
                    }
                }
            }
        }
    }

    public int getLinesCount() {
        return linesCount;
    }

    public Map getLocationsMap() {
        return locationsMap;
    }

    public Map getPosturesMap() {
        return posturesMap;
    }

    public int getColumnPosition(CsvColumn column) {
        // Converts the stored index to a 1-based position; an unassigned type and a stored -1 both
        // give 0.
        return selectedColumns.containsKey(column) ? 1 + (int) selectedColumns.get(column) : 0;
    }

    public int getSelectedFormat(CsvColumn column) {
        return selectedFormats.containsKey(column) ? (int) selectedFormats.get(column) : 0;
    }

    public String getSeparator() {
        return separator;
    }

    void incrementLinesCount() {
        linesCount++;
    }

    public void setLocationsMap(Map map) {
        locationsMap = map;
    }

    public void setPosturesMap(Map map) {
        posturesMap = map;
    }

    public void setSelectedColumn(CsvColumn column, int fieldPos) {
        // Position 0 ("-") becomes -1, which marks the column as deliberately unassigned so
        // doCheck will not guess one for it.
        selectedColumns.put(column, fieldPos - 1);
    }

    public void setSelectedFormat(CsvColumn column, int fmt) {
        selectedFormats.put(column, fmt);
    }

    /**
     * Constants are saved by name() and read back with valueOf, so renaming one breaks restoring
     * saved state. Declaration order sets the auto-detection priority.
     */
    public enum CsvColumn {

        C1_Date(R.string.bp_exportimport_csvimportfragment__colprompt_1date, R.string.bp_exportimport_csvimportfragment__forprompt_1date, CsvPreview.ValueUnit.DATE),
        C2_Time(R.string.bp_exportimport_csvimportfragment__colprompt_2time, R.string.bp_exportimport_csvimportfragment__forprompt_2time, CsvPreview.ValueUnit.TIME),
        C3_Systolic(R.string.bp_exportimport_csvimportfragment__colprompt_3sys, R.string.bp_exportimport_csvimportfragment__forprompt_3sys, CsvPreview.ValueUnit.NUMBER_WITHOUT_UNIT),
        C4_Diastolic(R.string.bp_exportimport_csvimportfragment__colprompt_4dia, R.string.bp_exportimport_csvimportfragment__forprompt_4dia, CsvPreview.ValueUnit.NUMBER_WITHOUT_UNIT),
        C5_Pulse(R.string.bp_exportimport_csvimportfragment__colprompt_5pulse, R.string.bp_exportimport_csvimportfragment__forprompt_5pulse, CsvPreview.ValueUnit.NUMBER_WITHOUT_UNIT),
        C6_Weight(R.string.bp_exportimport_csvimportfragment__colprompt_6weight, R.string.bp_exportimport_csvimportfragment__forprompt_6weight, CsvPreview.ValueUnit.WEIGHT_UNIT),
        C8_Location(R.string.bp_exportimport_csvimportfragment__colprompt_7location, null),
        C8_Posture(R.string.bp_exportimport_csvimportfragment__colprompt_7posture, null),
        C7_Comment(R.string.bp_exportimport_csvimportfragment__colprompt_8Comment, null),
        C9_Tags(R.string.bp_exportimport_csvimportfragment__colprompt_9Tags, R.string.bp_exportimport_csvimportfragment__forprompt_9Tags, CsvPreview.ValueUnit.TAGS);

        public final int columnSelectionPrompt;
        public final Integer columnFormatPrompt;
        public final CsvPreview.ValueUnit valueUnitType;

        /**
         * For columns with no value unit, which then use NONE.
         */
        CsvColumn(int columnSelectionPrompt, Integer columnFormatPrompt) {
            this(columnSelectionPrompt, columnFormatPrompt, CsvPreview.ValueUnit.NONE);
        }

        CsvColumn(int columnSelectionPrompt, Integer columnFormatPrompt, CsvPreview.ValueUnit valueUnitType) {
            this.columnSelectionPrompt = columnSelectionPrompt;
            this.columnFormatPrompt = columnFormatPrompt;
            this.valueUnitType = valueUnitType;
        }
    }
}
