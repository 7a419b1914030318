/*
 * Base projector that supplies the payload projection and inherits the stored module reference,
 * leaving configurations and fireables to subclasses.
 */
package obp2.runtime.core.defaults;

import obp2.runtime.core.ITreeProjector;
import obp2.runtime.core.TreeItem;

public abstract class DefaultTreeProjector<C, A, O> extends DefaultLanguageService<C, A, O> implements ITreeProjector<C, A, O> {
    /**
     * A payload is shown by its text; a null payload gives an empty name.
     */
    @Override
    public TreeItem projectPayload(O payload) {
        return new TreeItem(payload == null ? "" : payload.toString());
    }
}
