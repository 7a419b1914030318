/*
 * Projection of a model's configurations, fireables and payloads into TreeItem trees, with one
 * method for each kind.
 */
package obp2.runtime.core;

/**
 * Turns configurations, fireables and payloads into trees of named items for the views.
 */
public interface ITreeProjector<C, A, O> {
    TreeItem projectConfiguration(C configuration);

    TreeItem projectFireable(A fireable);

    TreeItem projectPayload(O payload);
}
