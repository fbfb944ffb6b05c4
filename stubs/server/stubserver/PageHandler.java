// Stand-in for the app's server: computes the page for a request under a registered path prefix.
package stubserver;

public interface PageHandler {
    /** The page for r; a handler may set r.url to answer under another page URL. */
    Jcl page(Req r) throws Exception;
}
