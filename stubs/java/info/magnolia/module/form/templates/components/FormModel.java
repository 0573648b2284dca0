// Stand-in for the form module's FormModel.
package info.magnolia.module.form.templates.components;

import info.magnolia.context.MgnlContext;
import info.magnolia.module.form.engine.FormField;
import info.magnolia.rendering.model.RenderingModel;
import info.magnolia.rendering.template.RenderableDefinition;
import info.magnolia.templating.functions.TemplatingFunctions;

import javax.jcr.Node;

public class FormModel {

    /**
     * All four arguments are ignored, where Magnolia's rendering models keep the content,
     * definition and parent.
     */
    public FormModel(Node content, RenderableDefinition definition, RenderingModel<?> parent, TemplatingFunctions functions) {
    }

    public FormField getFormField(String name) {
        final String value = MgnlContext.getWebContext().getRequest().getParameter(name);
        return value == null ? null : new FormField(name, value);
    }
}
