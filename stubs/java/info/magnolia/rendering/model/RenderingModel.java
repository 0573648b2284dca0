// Stand-in for Magnolia's RenderingModel.
package info.magnolia.rendering.model;

public interface RenderingModel<RD> {
}
