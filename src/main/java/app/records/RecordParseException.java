package app.records;

/**
 * A line of an import file could not be read as a reading.
 */
public class RecordParseException extends Exception {

    public RecordParseException(String message) {
        super(message);
    }
}
