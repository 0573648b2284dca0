// Stand-in for Magnolia's TemplatingFunctions.
package info.magnolia.templating.functions;

public class TemplatingFunctions {
}
