/*
 * Immutable value that pairs a field name with annotations keyed by annotation type. It is created
 * bare through of, or through Builder, which copies its map into an unmodifiable one at build
 * time. Equality and hashing use both the name and the annotation map.
 */
package app.encoding;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes a named field together with arbitrary properties. Properties are annotations keyed by
 * their annotation type, so only the last added property of a type is kept. Properties can be read
 * with {@link #getProperty(Class)}.
 */
public final class FieldDescriptor {
    private final String name;
    /**
     * Raw map from annotation Class to annotation: either the empty map or an unmodifiable copy,
     * so it does not change after construction.
     */
    private final Map properties;

    /**
     * Any other object matches only if both the name and the property maps are equal, so
     * annotation equality decides the result.
     */
    public boolean equals(Object obj) {
        boolean equal = true;
        if (this != obj) {
            if (!(obj instanceof FieldDescriptor)) {
                return false;
            }
            FieldDescriptor fieldDescriptor = (FieldDescriptor) obj;
            if (!this.name.equals(fieldDescriptor.name) || !this.properties.equals(fieldDescriptor.properties)) {
                equal = false;
            }
        }
        return equal;
    }

    public int hashCode() {
        // Example: name "id" with no properties hashes to "id".hashCode()*31 + 0, because an empty
        // map hashes to 0.
        return this.name.hashCode() * 31 + this.properties.hashCode();
    }

    private FieldDescriptor(String fieldName, Map fieldProperties) {
        this.name = fieldName;
        this.properties = fieldProperties;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static FieldDescriptor of(String name) {
        return new FieldDescriptor(name, Collections.emptyMap());
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns null when no annotation of that type was added.
     */
    public Annotation getProperty(Class type) {
        return (Annotation) this.properties.get(type);
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("FieldDescriptor");
        stringBuilder.append("{");
        stringBuilder.append("name=");
        stringBuilder.append(this.name);
        stringBuilder.append(", properties=");
        // Prints only the annotation values, not their type keys.
        stringBuilder.append(this.properties.values());
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    public static final class Builder {
        /**
         * Stays null until the first addAnnotation, so a builder with no annotations builds with
         * the empty map.
         */
        private Map annotations;
        private final String name;

        Builder(String str) {
            this.annotations = null;
            this.name = str;
        }

        public FieldDescriptor build() {
            Object unmodifiableMap;
            if (this.annotations == null) {
                unmodifiableMap = Collections.emptyMap();
            } else {
                // Copying means later addAnnotation calls on this builder do not change
                // descriptors already built.
                unmodifiableMap = Collections.unmodifiableMap(new HashMap(this.annotations));
            }
            return new FieldDescriptor(this.name, (Map) unmodifiableMap);
        }

        public Builder addAnnotation(Annotation annotation) {
            if (this.annotations == null) {
                this.annotations = new HashMap();
            }
            Map map = this.annotations;
            Class annotationType = annotation.annotationType();
            map.put(annotationType, annotation);
            return this;
        }
    }
}
