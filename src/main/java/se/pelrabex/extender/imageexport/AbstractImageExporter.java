/*
 * Subclasses build the renderer for each export. They do it by calling createRenderer(mimeType,
 * targetType), which searches the installed ModelRenderer services. render asks the subclass's
 * createRenderer(properties) for a renderer and hands it the target.
 */
package se.pelrabex.extender.imageexport;

import java.io.IOException;
import java.util.Map;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Exports a model through the model renderer of a mime type, drawing onto a
 * target of type T.
 */
public abstract class AbstractImageExporter<T> implements ModelImageExporter {

    @SuppressWarnings("unchecked")
    protected ModelRenderer<T> createRenderer(String mimeType, Class<T> targetType) {
        // getServices loads fresh instances on each call, so attributes set on a returned renderer
        // apply to this export only.
        for (ModelRenderer<?> renderer : ExtensionFramework.getServices(ModelRenderer.class)) {
            if (mimeType.equals(renderer.getMimeType())) {
                return (ModelRenderer<T>) renderer;
            }
        }
        // Only the mime type is matched; targetType serves the error message alone.
        throw new IllegalStateException("No " + mimeType + " renderer onto "
                + targetType.getSimpleName() + " is installed");
    }

    protected abstract ModelRenderer<T> createRenderer(Map<String, Object> properties);

    protected void render(MTCompleteModel model, MTLanguage language, T target,
            Map<String, Object> properties) throws IOException {
        createRenderer(properties).render(model, language, target);
    }
}
