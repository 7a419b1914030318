/*
 * Byte conversion for configurations, fireables and outputs, with one serialize and one
 * deserialize method for each kind.
 */
package obp2.runtime.core;

public interface IMarshaller<C, A, O> {
    byte[] serializeConfiguration(C configuration);

    byte[] serializeFireable(A fireable);

    byte[] serializeOutput(O output);

    C deserializeConfiguration(byte[] buffer);

    A deserializeFireable(byte[] buffer);

    O deserializeOutput(byte[] buffer);
}
