package strings;

public abstract class StringSplitter {

    /** Splits at every separator; empty cells, also trailing ones, are kept. */
    public static String[] split(String text, char separator) {
        return text.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1);
    }
}
