// Stand-in for Magnolia's MgnlContext.
package info.magnolia.context;

public final class MgnlContext {

    private static final ThreadLocal<WebContext> webContext = new ThreadLocal<>();

    /**
     * Gives null when no context is set on this thread, where Magnolia's getWebContext throws
     * IllegalStateException.
     */
    public static WebContext getWebContext() { return webContext.get(); }
    public static void setInstance(WebContext context) { webContext.set(context); }
}
