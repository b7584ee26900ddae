// Stand-in for ML Kit's close guard (own code); translators are handed its factory and need nothing from it.
package sdkinternal;

public class CloseGuard {
    public static class Factory {
    }
}
