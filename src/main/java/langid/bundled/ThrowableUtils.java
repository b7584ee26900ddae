/*
 * Calls Throwable.addSuppressed through reflection on primary; any exception during lookup or
 * invocation is swallowed, and primary is left unchanged.
 */
package langid.bundled;

public abstract class ThrowableUtils {
    public static void addSuppressed(Throwable primary, Throwable suppressed) {
        try {
            Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class).invoke(primary, suppressed);
        } catch (Exception e) {
            // Called reflectively; any failure is ignored.
        }
    }
}
