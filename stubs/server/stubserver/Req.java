// Stand-in for the app's server: one page request ('S' or 'U' packet) as page handlers see it.
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Req {
    public final StubServer server;
    public final Session session;
    /** Path without query, the query parameters, the posted fields and the uploaded bytes. */
    public final String path;
    public final Map<String, String> query = new HashMap<>();
    public final Map<String, String> props;
    public final byte[] data;
    /** The URL the answer is sent under; the requested URL unless a handler changes it. */
    public String url;

    Req(StubServer server, Session session, String url, Map<String, String> props, byte[] data) {
        this.server = server;
        this.session = session;
        this.url = url;
        this.props = props;
        this.data = data;
        int q = url.indexOf('?');
        path = q < 0 ? url : url.substring(0, q);
        if (q >= 0) {
            for (String kv : url.substring(q + 1).split("&")) {
                String[] p = kv.split("=", 2);
                query.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        }
    }

    /** A query parameter, else a posted field, else def. */
    public String param(String name, String def) {
        String v = query.containsKey(name) ? query.get(name) : props.get(name);
        return v == null ? def : v;
    }

    public StubServer.User user() {
        return session.user;
    }
}
