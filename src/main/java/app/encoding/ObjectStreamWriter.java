/*
 * Declares writing an object to a Writer, or formatting it as a String.
 */
package app.encoding;

import java.io.IOException;
import java.io.Writer;

public interface ObjectStreamWriter {
    void encode(Object obj, Writer writer) throws IOException;

    String format(Object obj);
}
