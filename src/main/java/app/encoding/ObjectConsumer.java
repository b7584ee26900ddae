package app.encoding;

import java.io.IOException;

/**
 * Receives a value together with an encoding context.
 */
public interface ObjectConsumer {

  /**
   * Receives encoding context and adds values to supplied context.
   *
   * @param t is the value to be encoded
   * @param enc is the context that holds destination for the encoder
   * @throws IOException when encoding process fails
   */
  void accept(Object t, Object enc) throws IOException;
}
