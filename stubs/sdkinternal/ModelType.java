// Stand-in for ML Kit's model kinds (own code).
package sdkinternal;

public enum ModelType {
    TRANSLATE
}
