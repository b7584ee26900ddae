package app.util;

/** String helpers. */
public class StringUtils {

    /** text without any of the characters in chars. */
    public static String stripChars(String text, String chars) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            if (chars.indexOf(text.charAt(i)) < 0)
                result.append(text.charAt(i));
        }
        return result.toString();
    }
}
