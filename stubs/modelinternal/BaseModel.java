// Stand-in for ML Kit's base models (own code).
package modelinternal;

public enum BaseModel {
    TRANSLATE
}
