package app.parsing;

/**
 * A date or time value could not be read.
 */
public class DateParseException extends RuntimeException {

    public DateParseException(String message) {
        super(message);
    }
}
