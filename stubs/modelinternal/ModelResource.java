// Stand-in for ML Kit's model resource (own code): the word tables are read per translation, so pinning keeps nothing.
package modelinternal;

public abstract class ModelResource {
    public void pin() {
    }
}
