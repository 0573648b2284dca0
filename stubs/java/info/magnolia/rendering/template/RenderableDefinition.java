// Stand-in for Magnolia's RenderableDefinition.
package info.magnolia.rendering.template;

public interface RenderableDefinition {
}
