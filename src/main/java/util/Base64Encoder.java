package util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64 of a text's UTF-8 bytes, as pages' scripts decode it and as URLs are compared. */
public class Base64Encoder {
    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
