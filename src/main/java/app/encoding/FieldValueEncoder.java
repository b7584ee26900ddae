/*
 * Declares a chainable sink for named field values: each add method takes a FieldDescriptor and a
 * value, may throw IOException, and returns an encoder for the next call.
 */
package app.encoding;

import java.io.IOException;

public interface FieldValueEncoder {

    FieldValueEncoder addInt(FieldDescriptor fieldDescriptor, int value) throws IOException;

    FieldValueEncoder addBoolean(FieldDescriptor fieldDescriptor, boolean value) throws IOException;

    FieldValueEncoder addLong(FieldDescriptor fieldDescriptor, long value) throws IOException;

    FieldValueEncoder add(FieldDescriptor fieldDescriptor, Object value) throws IOException;

}
