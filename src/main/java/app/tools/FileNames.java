package app.tools;

/**
 * File names built from user text.
 */
public abstract class FileNames {

    /** Replaces the characters that file systems refuse in a name. */
    public static String sanitize(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }
}
