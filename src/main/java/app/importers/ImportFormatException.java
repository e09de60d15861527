package app.importers;

/**
 * The import file is not in a format that can be imported.
 */
public class ImportFormatException extends RuntimeException {

    public ImportFormatException(String message) {
        super(message);
    }
}
