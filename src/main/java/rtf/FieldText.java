/*
 * Builds RTF field groups: the instruction names a value that the reader computes, such as the
 * page number, page count, file name or date, and the result is the text shown until that value is
 * updated.
 */
package rtf;

import java.text.DateFormat;
import java.util.Date;

import rtfutil.RtfUtils;

/**
 * RTF field: the instruction is written as is, the shown result is escaped.
 */
public class FieldText extends RtfText
{

    public FieldText(String fieldInstruction, String fieldResult)
    {
        super("{\\field{\\*\\fldinst{" + fieldInstruction + "}}{\\fldrslt{" + RtfUtils.escape(fieldResult) + "}}}", true);
    }

    public static final RtfText pageField = new FieldText("PAGE", "1");
    public static final RtfText numPagesField = new FieldText("NUMPAGES", "1");
    public static final RtfText fileNameField = new FieldText("FILENAME \\\\p", "<n/a>");
    /**
     * The fallback date text is formatted once, when the class loads, with the default DateFormat
     * instance.
     */
    public static final RtfText dateField = new FieldText("DATE \\\\@ dd.MM.yyyy", DateFormat.getInstance().format(new Date()));

}
