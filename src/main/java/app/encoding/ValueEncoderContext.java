/*
 * Declares a chainable context that accepts single string or boolean values, each of which may
 * throw IOException.
 */
package app.encoding;

import java.io.IOException;

public interface ValueEncoderContext {

  ValueEncoderContext addString(String value) throws IOException;

  ValueEncoderContext addBooleanValue(boolean value) throws IOException;
}
