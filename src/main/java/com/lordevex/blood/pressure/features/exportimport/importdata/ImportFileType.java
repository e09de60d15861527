/*
 * Works out whether a chosen file is a backup (BCK), a CSV or unknown. It checks the extension in
 * the URI path first and falls back to the first five lines of content. In the content check, BCK
 * wins when the first non-blank line from the third line on matches either the dated v1 data-line
 * pattern or a "#v<n>;" header. Otherwise the file is CSV when its first line holds a comma,
 * semicolon or tab. A text MIME type turns any content result other than BCK into CSV.
 */
package com.lordevex.blood.pressure.features.exportimport.importdata;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.util.StringUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.export.ImportSources;

public enum ImportFileType {
    BCK,
    CSV,
    UNKNOWN;

    private static final String BASE10 = "\\d";
    private static final String BASE36 = "-?[a-zA-Z\\d]";

    /**
     * The BASE10/BASE36 placeholders are replaced with regex pieces, and BASE36 allows a leading
     * minus; e.g. "2021-3-7 08:00;a1_-b_c_d_42_e" matches.
     */
    private static final String V1_BCK_DATA_LINE_REGEX = "^BASE10{4}-BASE10{1,2}-BASE10{1,2}.*;BASE36+_BASE36+_BASE36+_BASE36+_BASE10+_BASE36+.*".replace("BASE10", BASE10).replace("BASE36", BASE36);
    private static final String V2_BCK_DATA_LINE_REGEX = "^#v\\d+;.*";
    private static final String BCK_DATA_REGEX = "(" + V1_BCK_DATA_LINE_REGEX + ")|(" + V2_BCK_DATA_LINE_REGEX + ")";


    static ImportFileType findTypeFromContent(List<String> sampleLines) {
        // A blank first line gives UNKNOWN no matter what follows, even if later lines look like
        // backup data.
        if (StringUtils.isBlank(sampleLines.get(0))) {
            return UNKNOWN;
        }

        String interestingLine = null;
        // Starts at index 2, so the first two lines are never used as the backup sample.
        for (int i = 2; i < sampleLines.size(); i++) {
            if (StringUtils.isBlank(sampleLines.get(i))) {
                continue;
            }
            interestingLine = sampleLines.get(i);
            break;
        }

        boolean looksLikeBck = interestingLine != null && interestingLine.matches(BCK_DATA_REGEX);
        boolean looksLikeCsv = sampleLines.get(0).matches(".*[,;\t].*");
        // BCK takes precedence, because a backup line containing ';' would also pass the CSV
        // separator test.
        return looksLikeBck ? BCK : looksLikeCsv ? CSV : UNKNOWN;
    }


    public static ImportFileType getDocumentType(Context context, Uri uri) {
        String filePath = uri.getPath();
        Log.d("Import", "Selected file: " + uri);

        // A dot at index 0 is not treated as an extension separator. startsWith also accepts
        // extensions such as "csv2" or "bckx".
        if (filePath.lastIndexOf('.') > 0) {
            String extension = filePath.toLowerCase(Locale.US).substring(filePath.lastIndexOf(".") + 1);
            if (extension.startsWith("bck")) {
                return BCK;
            }
            if (extension.startsWith("csv")) {
                return CSV;
            }
        }

        try {
            ContentResolver contentResolver = context.getContentResolver();
            String fileMime = contentResolver.getType(uri);
            Log.d("Import", "Selected file mime: " + fileMime);

            ImportSources.UriLineReader reader = new ImportSources.UriLineReader(context, uri);
            List<String> lines = new ArrayList<>();
            // Always collects exactly five entries, so findTypeFromContent can index 0 and scan
            // from 2.
            for(int i = 0; i < 5; i++) {
                final String line = reader.readLine();
                lines.add(line);
            }
            reader.close();
            ImportFileType contentType = ImportFileType.findTypeFromContent(lines);

            // a text file is a CSV, unless its content shows a backup
            if (fileMime != null && contentType != BCK) {
                if (fileMime.contains("text")) return CSV;
            }
            return contentType;
        }
        catch (FileNotFoundException e) {
            return UNKNOWN;
        }
    }



}
