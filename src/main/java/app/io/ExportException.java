package app.io;

import java.io.IOException;

/**
 * Writing an export file failed.
 */
public class ExportException extends IOException {
}
