/*
 * Form model that pre-fills form fields from the logged-in user's properties. When the form asks
 * for a field by name, it first gets the normal field from the parent model. For a named field and
 * a non-anonymous user, it then replaces that field with a new one holding the user property of
 * the same name. This relies on a web context being active when the field is requested.
 */
package info.magnolia.wechat.cms.form.templates.components;

import info.magnolia.cms.security.User;
import info.magnolia.context.MgnlContext;
import info.magnolia.module.form.engine.FormField;
import info.magnolia.module.form.templates.components.FormModel;
import info.magnolia.rendering.model.RenderingModel;
import info.magnolia.rendering.template.RenderableDefinition;
import info.magnolia.templating.functions.TemplatingFunctions;

import javax.inject.Inject;
import javax.jcr.Node;

public class WechatUserFormModel  extends FormModel {

    @Inject
    protected WechatUserFormModel(Node content, RenderableDefinition definition, RenderingModel<?> parent, TemplatingFunctions functions) {
        super(content, definition, parent, functions);
    }

    @Override
    public FormField getFormField(String name) {
        FormField field = super.getFormField(name);

        // getWebContext() needs a web request context, so this model only works while a request is
        // being rendered.
        final User user = MgnlContext.getWebContext().getUser();
        // The anonymous account and a null name keep the parent model's field. For a user with a
        // property "email", getFormField("email") returns a new field whose value is that
        // property, or null if it is not set.
        if(name != null && !"anonymous".equals(user.getName())){
            final Object value = user.getProperty(name);
            field  = new FormField();
            field.setName(name);
            field.setValue(value);

        }
        return field;
    }
}
