package app.io;

/**
 * A source of text lines; readLine returns null at the end.
 */
public interface LineReader {

    String readLine();

    void close();
}
