package se.pelrabex.stubs;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.mt.measurement.Length;

/**
 * Stand-in for the model renderer of the modelling tool, which is not part of
 * this program: it draws a model as its bounds, with a shadow when the
 * attribute useShadow is true, and its title, scaled to the attributes width
 * and height.
 */
abstract class AbstractStubRenderer<T> implements ModelRenderer<T> {

    protected final Map<String, Object> attributes = new HashMap<>();

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    protected double width() {
        return Length.parse(attributes.get("width").toString()).getValue();
    }

    protected double height() {
        return Length.parse(attributes.get("height").toString()).getValue();
    }

    protected boolean useShadow() {
        return Boolean.TRUE.equals(attributes.get("useShadow"));
    }

    /**
     * @return the scale at which the model, from the origin, fills width and height
     */
    protected double scale(MTCompleteModel model) {
        Rectangle b = model.getBounds();
        return Math.min(width() / Math.max(1, b.getMaxX()), height() / Math.max(1, b.getMaxY()));
    }
}
