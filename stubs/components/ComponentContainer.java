// Stand-in for the SDK's component container interface (own code): hands out components by their class.
package components;

public interface ComponentContainer {
    <T> T get(Class<T> type);

    <T> Provider<T> getProvider(Class<T> type);
}
