/*
 * Opens an import from a content Uri. UriLineReader wraps the resolver's input stream in a
 * BufferedReader that uses the default charset, and open passes it to ImportParser, whose
 * constructor already reads past the header. Read failures become an IllegalStateException, while
 * failures during close are ignored.
 */
package app.export;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import app.io.LineReader;

public abstract class ImportSources {

  public static ImportParser open(Context context, Uri uri) throws FileNotFoundException {
    return new ImportParser(new UriLineReader(context, uri));
  }

  public static class UriLineReader implements LineReader {

    private final BufferedReader reader;

    public UriLineReader(Context context, Uri uri) throws FileNotFoundException {
      ContentResolver contentResolver = context.getContentResolver();
      reader = new BufferedReader(new InputStreamReader(contentResolver.openInputStream(uri)));
    }

    @Override
    public String readLine() {
      try {
        return reader.readLine();
      } catch (IOException e) {
        throw new IllegalStateException("Failed reading file", e);
      }
    }

    @Override
    public void close() {
      try {
        reader.close();
      } catch (IOException ignored) {
      }
    }

  }
}
