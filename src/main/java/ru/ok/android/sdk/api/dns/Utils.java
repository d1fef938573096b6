/*
 * Reads a whole input stream as UTF-8 text and returns it with the platform line separator after
 * every line. The reader is closed in a finally block, so it is released even when reading throws.
 */
package ru.ok.android.sdk.api.dns;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class Utils {
    public static String inputStreamToString(final InputStream inputStream)
            throws IOException {
        final StringBuilder stringBuilder = new StringBuilder();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        try {
            String line;
            final String ls = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                // The separator is added after every line, including the last, so the result
                // always ends with one unless the stream is empty.
                stringBuilder.append(ls);
            }
        } finally {
            reader.close();
        }
        return stringBuilder.toString();
    }
}
