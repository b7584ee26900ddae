// Stand-in for the SDK's component factory interface (own code): builds one component from its container.
package components;

public interface ComponentFactory {
    Object createComponent(ComponentContainer container);
}
