package app.components;

import com.google.firebase.components.ComponentRegistrar;

import app.firebase.ComponentDescriptor;
import app.firebase.DependencyContainer;
import app.firebase.RegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class ComponentRegistrarWrapper implements RegistrarProcessor {

    /**
     * Tracer.end runs in finally, so the trace section closes even when the factory throws.
     */
    private static Object runInTraceSection(final String traceString, final ComponentDescriptor component,
                                            final DependencyContainer container) {
        try {
            Tracer.begin(traceString);
            return component.getFactory().create(container);
        } finally {
            Tracer.end();
        }
    }

    @Override
    public List process(final ComponentRegistrar registrar) {
        final List components = new ArrayList();
        for (final ComponentDescriptor component : (List<ComponentDescriptor>) registrar.getComponents()) {
            final String name = component.getName();
            ComponentDescriptor currentComponent = component;
            // Only named components are wrapped. Unnamed ones pass through unchanged, and the
            // result keeps the registrar's order and size.
            if (name != null) {
                final ComponentDescriptor originalComponent = component;
                // The new factory traces every creation under the component name and delegates to
                // the original component's factory.
                currentComponent = component.withFactory(
                        container -> runInTraceSection(name, originalComponent, container));
            }
            components.add(currentComponent);
        }
        return components;
    }

}
