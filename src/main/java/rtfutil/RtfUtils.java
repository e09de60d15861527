/*
 * Helpers for building RTF output: converting millimetres to twips, escaping plain text, and
 * writing a date as RTF time fields.
 */
package rtfutil;

import java.util.Calendar;
import java.util.Date;

public class RtfUtils
{

    public static int toTwips(double mm)
    {
        return (int) Math.round(mm / 25.4 * 1440);
    }

    /**
     * Control characters are prefixed with a backslash, and tabs and newlines become control words
     * with a trailing space as delimiter. A \r is dropped, so \r\n gives one line break.
     */
    public static String escape(String text)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\' || c == '{' || c == '}')
            {
                buf.append('\\').append(c);
            } else if (c == '\t')
            {
                buf.append("\\tab ");
            } else if (c == '\n')
            {
                buf.append("\\line ");
            } else if (c == '\r')
            {
                // part of a line break
            } else if (c < 0x80)
            {
                buf.append(c);
            } else
            {
                buf.append("\\u").append((int) (short) c).append('?');
            }
        }
        return buf.toString();
    }

    public static String formatDate(Date date)
    {
        // Fields are taken in the default time zone; MONTH is zero-based, hence the +1.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return "\\yr" + cal.get(Calendar.YEAR) + "\\mo" + (cal.get(Calendar.MONTH) + 1) + "\\dy" + cal.get(Calendar.DAY_OF_MONTH)
                + "\\hr" + cal.get(Calendar.HOUR_OF_DAY) + "\\min" + cal.get(Calendar.MINUTE);
    }
}
