// Stand-in for the form module's FormField.
package info.magnolia.module.form.engine;

import lombok.*;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class FormField {

    private String name;
    private Object value;
}
