package app.parsing;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads numbers from the text values of an import file.
 */
public abstract class NumberParser {

    // a number with '.' or ',' as decimal separator, optionally followed by a unit (e.g. "80,5 kg")
    private static final Pattern NUMBER = Pattern.compile("([-+]?\\d+(?:[.,]\\d+)?)\\s*[a-zA-Z%]*");
    private static final Pattern DIGITS = Pattern.compile("\\d+");

    /**
     * @return the value of the text, or NaN when the text is not a number
     */
    public static double parseNumber(String text) {
        Matcher matcher = NUMBER.matcher(text.trim());
        if (!matcher.matches()) {
            return Double.NaN;
        }
        return Double.parseDouble(matcher.group(1).replace(',', '.'));
    }

    /**
     * @return the runs of digits of the text, in order (e.g. "31/12/2016 23:59" gives 31, 12, 2016, 23, 59)
     */
    public static ArrayList<Integer> splitNumbers(String text) throws DateParseException {
        ArrayList<Integer> numbers = new ArrayList<>();
        Matcher matcher = DIGITS.matcher(text);
        while (matcher.find()) {
            try {
                numbers.add(Integer.parseInt(matcher.group()));
            } catch (NumberFormatException e) {
                throw new DateParseException("Number out of range: " + matcher.group());
            }
        }
        return numbers;
    }
}
