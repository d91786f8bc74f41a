package se.pelrabex.extensions.renderer;

import java.io.IOException;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Draws a model onto a target of type T.
 */
public interface ModelRenderer<T> {

    String getMimeType();

    void setAttribute(String name, Object value);

    void render(MTCompleteModel model, MTLanguage language, T target) throws IOException;
}
