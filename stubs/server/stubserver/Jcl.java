// Stand-in for the app's server: builds page documents in the JCL format the app's JclRenderer reads.
package stubserver;

import java.nio.charset.StandardCharsets;

/** A JCL document with one html page (or snippet) plus page properties. */
public final class Jcl {
    /** The page functions the app calls; no &amp;, &lt; or &gt; since the app escapes script text. */
    static final String JS = "function heightOfDiv(){return document.body.scrollHeight}"
            + "function scrollToEnd(){window.scrollTo(0,document.body.scrollHeight)}"
            + "function c(){return document.getElementById('content')}"
            + "function loadPullDownSnippet(h,n){c().insertAdjacentHTML('afterbegin',h)}"
            + "function loadPullUpSnippet(h){c().insertAdjacentHTML('beforeend',h)}"
            + "function loadPullUpNoChatSnippet(h){loadPullUpSnippet(h)}"
            + "function removeOffline(){var o=document.getElementById('offline');if(o)o.parentNode.removeChild(o)}"
            + "function showOfflineSnippet(u,t,x){removeOffline();var p=document.createElement('p');"
            + "p.id='offline';p.textContent=t+' ...';c().appendChild(p)}"
            + "function send(u,f){f.split(',').forEach(function(n){if(n)jsbridge.put(n,document.getElementById(n).value)});"
            + "jsbridge.put('selected','submit');jsbridge.put('submit',u);location.href=u}";

    private final StringBuilder props = new StringBuilder();
    private final StringBuilder body = new StringBuilder();
    private final String attrs;
    final boolean snippet;

    private Jcl(boolean snippet, String... attrs) {
        this.snippet = snippet;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            if (attrs[i + 1] != null) {
                b.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
            }
        }
        this.attrs = b.toString();
    }

    /** A full page: title, server tab number and further html attribute name/value pairs (null values left out). */
    public static Jcl page(String title, int tab, String... attrs) {
        String[] all = new String[attrs.length + 6];
        System.arraycopy(new String[] {"title", title, "currentTab", String.valueOf(tab), "_cbgColor", "ffffff"}, 0, all, 0, 6);
        System.arraycopy(attrs, 0, all, 6, attrs.length);
        return new Jcl(false, all);
    }

    /** A snippet of the given kind (before, after, afterNoChat) that the app inserts into the current page. */
    public static Jcl snippet(String kind, String... attrs) {
        String[] all = new String[attrs.length + 2];
        all[0] = "androidPageSnippet";
        all[1] = kind;
        System.arraycopy(attrs, 0, all, 2, attrs.length);
        return new Jcl(true, all);
    }

    public Jcl prop(String name, String value) {
        props.append("<prop n=\"").append(esc(name)).append("\" v=\"").append(esc(value)).append("\"/>");
        return this;
    }

    public Jcl p(String text) {
        return raw("<p>" + esc(text) + "</p>");
    }

    public Jcl link(String href, String text) {
        return raw("<p><a href=\"" + esc(href) + "\">" + esc(text) + "</a></p>");
    }

    /** A form whose button puts the fields through jsbridge and loads url; a field is "name" or "name=value". */
    public Jcl form(String url, String button, String... fields) {
        StringBuilder names = new StringBuilder();
        for (String f : fields) {
            String[] nv = f.split("=", 2);
            names.append(nv[0]).append(',');
            raw("<p>" + esc(nv[0]) + " <input id=\"" + esc(nv[0]) + "\" type=\""
                    + ("password".equals(nv[0]) ? "password" : "text") + "\" value=\"" + esc(nv.length > 1 ? nv[1] : "")
                    + "\"/></p>");
        }
        return button("send('" + url + "','" + names + "')", button);
    }

    /** A button that runs the given script, such as a call of the page's bridge objects. */
    public Jcl button(String onclick, String text) {
        return raw("<p><button type=\"button\" onclick=\"" + esc(onclick) + "\">" + esc(text) + "</button></p>");
    }

    /** Well-formed XHTML added to the body as is. */
    public Jcl raw(String xhtml) {
        body.append(xhtml);
        return this;
    }

    public byte[] bytes() {
        String html = snippet ? "<div>" + body + "</div>"
                : "<head><link rel=\"stylesheet\" href=\"/static_res/qeep.css\"/><script>" + JS
                        + "</script></head><body><div id=\"content\">" + body + "</div></body>";
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><jcl>" + props + "<html" + attrs + ">" + html + "</html></jcl>")
                .getBytes(StandardCharsets.UTF_8);
    }

    public static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
