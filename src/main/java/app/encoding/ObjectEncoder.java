package app.encoding;

import java.io.IOException;

/**
 * Encodes a value into the given context.
 */
public interface ObjectEncoder {
  /**
   * Serializes a value using the provided context.
   *
   * @param toEncode is the value to be encoded
   * @param ctx is the context that holds destination for the encoder
   * @throws IOException when encoding process fails
   */
  void encode(Object toEncode, Object ctx) throws IOException;
}
