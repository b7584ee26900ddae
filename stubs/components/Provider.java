// Stand-in for the SDK's lazy component provider (own code).
package components;

public interface Provider<T> {
    T get();
}
