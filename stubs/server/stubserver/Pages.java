// Stand-in for the app's server: the pages, each computed from the request path, query, posted fields and the stored users and messages.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class Pages {
    private static final int PAGE_SIZE = 10;
    private static final String[] MAIN = {"/im/qeepMain", "/im/gameMain", "/im/qmsMain"};

    static void register(StubServer s) {
        s.on("/navigation/register", Pages::register);
        s.on("/navigation/login", Pages::login);
        s.on("/navigation/newAccountForm", Pages::accountForm);
        s.on("/navigation/newAccountFormFb", r -> linked(r, "facebook:" + r.param("facebookId", ""), r.param("facebookUsername", ""), ""));
        s.on("/navigation/newAccountFormGooglePlus", r -> linked(r, "google:" + r.param("googlePlusId", ""),
                r.param("googleDisplayName", ""), "0".equals(r.param("googleGender", "")) ? "M" : "F"));
        s.on("/navigation/shop", Pages::shop);
        s.on("/im/qeepMain", Pages::start);
        s.on("/im/gameMain", Pages::gameMain);
        s.on("/im/qmsMain", Pages::inboxPage);
        s.on("/im/inboxQMS", Pages::inboxPage);
        s.on("/im/chatMain", Pages::chatMain);
        s.on("/im/chat", Pages::chat);
        s.on("/im/chatPost", Pages::chatPost);
        s.on("/im/profile", Pages::profile);
        s.on("/im/photoUpload", Pages::upload);
        for (String world : new String[] {"darkVille", "areaEight", "dragonTale"}) {
            s.on("/im/" + world, r -> world(r, world));
        }
        s.on("/im/openSocial", r -> Jcl.page("Social game", 2, "androidClass", "openSocial", "androidOpenSocialUrl",
                "http://127.0.0.1:" + r.server.getHttpPort() + "/static_res/openSocial.html?user=" + r.user().nick));
        s.on("/im/openSocialWelcomeBack", r -> main("Games", 2).p("Welcome back from the social game, " + r.user().nick + ".")
                .link("/im/openSocial", "Play again"));
        GamePages.register(s);
        MenuPages.register(s);
    }

    static Jcl loginRequired(Req r) {
        return loginForm(Jcl.page("Login required", 1).p("Please log in to see " + r.path + "."), "")
                .form("/navigation/register", "Register", "nickname", "password", "gender", "age");
    }

    static Jcl notFound(Req r) {
        return Jcl.page("Not found", 1).p("There is no page at " + r.path + ".").link("/im/qeepMain", "Start page");
    }

    private static Jcl loginForm(Jcl page, String nick) {
        return page.form("/navigation/login", "Log in", "nickname=" + nick, "password");
    }

    private static Jcl register(Req r) {
        String nick = r.param("nickname", "");
        String password = r.param("password", "");
        String problem = !nick.matches("[A-Za-z0-9]{2,20}") ? "A nickname has 2 to 20 letters or digits."
                : password.isEmpty() ? "Please choose a password." : null;
        StubServer.User u = problem == null ? r.server.register(nick, password, r.param("gender", "F"), r.param("age", "")) : null;
        if (u == null) {
            return Jcl.page("Registration failed", 1).p(problem != null ? problem : "The nickname " + nick + " is taken.")
                    .form("/navigation/register", "Register", "nickname=" + nick, "password", "gender=" + r.param("gender", ""),
                            "age=" + r.param("age", ""));
        }
        return loggedIn(r, u);
    }

    private static Jcl login(Req r) throws Exception {
        String nick = r.param("nickname", "");
        StubServer.User u;
        synchronized (r.server) {
            u = r.server.users.get(nick);
        }
        if (u == null || !u.password.equals(r.param("password", ""))) {
            return loginForm(Jcl.page("Login failed", 1).p(u == null ? "Unknown nickname " + nick + "." : "wrong password"), nick);
        }
        return loggedIn(r, u);
    }

    private static Jcl loggedIn(Req r, StubServer.User u) {
        r.session.user = u;
        r.url = "/im/qeepMain";
        return start(r).prop("uid", String.valueOf(u.uid)).prop("key", u.key).prop("scrambleKey", u.scrambleKey)
                .prop("gender", u.gender).prop("age", u.age);
    }

    private static Jcl accountForm(Req r) {
        String name = r.param("facebookUsername", r.param("googleDisplayName", "")).replaceAll("[^A-Za-z0-9]", "");
        return Jcl.page("New account", 1).p(name.isEmpty() ? "Choose your nickname." : "Welcome, " + name + ".")
                .form("/navigation/register", "Register", "nickname=" + name, "password", "gender", "age");
    }

    /** Sign-up or login with an outside account's posted data; without its id only the account form. */
    private static Jcl linked(Req r, String account, String name, String gender) {
        return account.endsWith(":") ? accountForm(r) : loggedIn(r, r.server.linked(account, name.replaceAll("[^A-Za-z0-9]", ""), gender));
    }

    /** The shop: the product bought on Google Play or with PayPal; a billing return says from its returnCode whether it was paid. */
    private static Jcl shop(Req r) {
        String product = r.param("productId", "gold");
        String code = r.param("returnCode", null);
        Jcl page = Jcl.page("Shop", 1, "showTabs", "true").p(code == null ? "Shop: " + product
                : "RESULT_OK".equals(code) ? "Paid: " + product + "." : "Not paid: " + product + " (" + code + ").");
        return code != null ? page : page.button("jsbridge.requestPurchase('" + product + "','/navigation/shop?inAppBilling=1&productId="
                + product + "')", "Buy with Google Play").button("jsbridge.requestPurchase('EUR1.99','/navigation/shop?productId="
                + product + "&itemLabel=Gold%20Pack')", "Buy with PayPal");
    }

    /** A tab page with its neighbour tabs as swipe targets. */
    private static Jcl main(String title, int tab, String... attrs) {
        String[] all = new String[attrs.length + 8];
        System.arraycopy(new String[] {"showTabs", "true", "androidShowLogo", "true", "androidSwipeRight",
                tab < MAIN.length ? MAIN[tab] : null, "androidSwipeLeft", tab > 1 ? MAIN[tab - 2] : null}, 0, all, 0, 8);
        System.arraycopy(attrs, 0, all, 8, attrs.length);
        return Jcl.page(title, tab, all);
    }

    private static Jcl start(Req r) {
        StubServer.User me = r.user();
        Jcl page = main("Hello " + me.nick, 1).p("Hello " + me.nick + ", you are member #" + me.uid + ".");
        synchronized (r.server) {
            long unread = inbox(r.server, me.nick).stream().filter(m -> !m.read).count();
            page.link("/im/qmsMain", unread + " unread messages").p("Members:");
            for (StubServer.User u : r.server.users.values()) {
                if (u != me) {
                    String spec = u.nick + ",Profile_/im/profile?user=" + u.nick + ",Chat_/im/chat?with=" + u.nick;
                    page.raw("<p><a href=\"/im/profile?user=" + u.nick + "\" ontouchstart=\""
                            + Jcl.esc("jsbridge.setContextData('" + spec + "')") + "\">" + u.nick + "</a> ("
                            + Jcl.esc(u.gender + " " + u.age) + ") <a href=\"/im/chat?with=" + u.nick + "\">chat</a></p>");
                }
            }
        }
        return page.link("/im/chatMain", "Chats").link("/im/gameMain", "Games").link("/im/profile", "My profile")
                .link("/navigation/shop", "Shop");
    }

    private static Jcl gameMain(Req r) {
        return main("Games", 2).p("Pick a world, " + r.user().nick + ".").link("/im/darkVille", "DarkVille")
                .link("/im/areaEight", "AreaEight").link("/im/dragonTale", "DragonTale")
                .link("/im/gamePlay", "Tic-tac-toe").link("/im/openSocial", "Social game");
    }

    /** Messages to nick, newest first. */
    static List<StubServer.Msg> inbox(StubServer s, String nick) {
        List<StubServer.Msg> in = new ArrayList<>();
        synchronized (s) {
            for (StubServer.Msg m : s.messages) {
                if (m.to.equals(nick)) {
                    in.add(0, m);
                }
            }
        }
        return in;
    }

    private static Jcl inboxPage(Req r) {
        List<StubServer.Msg> in = inbox(r.server, r.user().nick);
        int from = Integer.parseInt(r.param("from", "0"));
        int to = Math.min(from + PAGE_SIZE, in.size());
        String more = to < in.size() ? r.path + "?from=" + to : null;
        Jcl page = "true".equals(r.props.get("loadSnippet")) ? Jcl.snippet("afterNoChat", "androidPullUpToLoad", more)
                : main("Messages", 3, "androidPullUpToLoad", more).p(in.isEmpty() ? "No messages yet." : in.size() + " messages:");
        for (StubServer.Msg m : in.subList(Math.min(from, to), to)) {
            page.raw("<p><a href=\"/im/chat?with=" + m.from + "\">" + m.from + "</a>" + (m.read ? "" : " (new)") + ": "
                    + Jcl.esc(m.text) + "</p>");
        }
        return page;
    }

    /** The chats with their last messages; the chat menu's readAll=true, deleteAll=true and delete=nick act first. */
    private static Jcl chatMain(Req r) {
        String me = r.user().nick;
        String delete = r.param("delete", null);
        boolean deleteAll = "true".equals(r.param("deleteAll", "")), readAll = "true".equals(r.param("readAll", ""));
        Map<String, StubServer.Msg> last = new LinkedHashMap<>();
        Set<String> unread = new HashSet<>();
        synchronized (r.server) {
            r.server.messages.removeIf(m -> (m.from.equals(me) || m.to.equals(me)) && (deleteAll
                    || m.from.equals(me) && m.to.equals(delete) || m.from.equals(delete) && m.to.equals(me)));
            for (StubServer.Msg m : r.server.messages) {
                if (m.from.equals(me) || m.to.equals(me)) {
                    String other = m.from.equals(me) ? m.to : m.from;
                    last.remove(other);
                    last.put(other, m);
                    m.read |= readAll && m.to.equals(me);
                    if (m.to.equals(me) && !m.read) {
                        unread.add(other);
                    }
                }
            }
        }
        r.url = "/im/chatMain";
        Jcl page = Jcl.page("Chats", 3, "showTabs", "true", "androidPageName", "chatMain", "androidStaticPageCacheExpire",
                readAll || deleteAll || delete != null ? "/im/qmsMain,/im/qeepMain" : null)
                .p(last.isEmpty() ? "No chats yet." : "Your chats:");
        for (StubServer.Msg m : last.values()) {
            String other = m.from.equals(me) ? m.to : m.from;
            page.raw("<p><a href=\"/im/chat?with=" + other + "\">" + other + "</a>" + (unread.contains(other) ? " (new)" : "")
                    + ": " + Jcl.esc(m.text) + "</p>");
        }
        return page;
    }

    private static Jcl chat(Req r) {
        String me = r.user().nick;
        String with = r.param("with", "");
        List<StubServer.Msg> talk = new ArrayList<>();
        synchronized (r.server) {
            if (!r.server.users.containsKey(with)) {
                return notFound(r);
            }
            for (StubServer.Msg m : r.server.messages) {
                if (m.from.equals(me) && m.to.equals(with) || m.from.equals(with) && m.to.equals(me)) {
                    talk.add(m);
                    m.read |= m.to.equals(me);
                }
            }
        }
        int end = Integer.parseInt(r.param("before", String.valueOf(talk.size())));
        int start = Math.max(0, end - PAGE_SIZE);
        String older = start > 0 ? "/im/chat?with=" + with + "&before=" + start : null;
        Jcl page = r.query.containsKey("before") ? Jcl.snippet("before", "androidPullDownToLoad", older)
                : Jcl.page("Chat with " + with, 3, "androidClass", "chat", "chatUserName", with,
                        "androidPostInputData", "/im/chatPost?with=" + with, "targetUserLink", "/im/profile?user=" + with,
                        "subStatus", r.server.online(with) ? "online" : "offline",
                        "androidPullDownToLoad", older, "androidFixedBackUrl", "/im/chatMain",
                        "androidStaticPageCacheExpire", "/im/qmsMain")
                        .p(talk.isEmpty() ? "Say hello to " + with + "." : "");
        for (StubServer.Msg m : talk.subList(start, end)) {
            page.raw(item(m, me));
        }
        return page;
    }

    static String item(StubServer.Msg m, String me) {
        return "<p class=\"" + (m.from.equals(me) ? "out" : "in") + "\"><b>" + m.from + "</b>: " + Jcl.esc(m.text) + "</p>";
    }

    private static Jcl chatPost(Req r) throws IOException {
        String me = r.user().nick;
        String with = r.param("with", "");
        String token = r.props.get("offlineMessageToken");
        String text = r.props.getOrDefault("text", "");
        StubServer.Msg m = null;
        synchronized (r.server) {
            if (r.server.users.containsKey(with) && !text.isEmpty() && (token == null || r.server.tokens.add(token))) {
                m = r.server.addMessage(me, with, text);
            }
        }
        if (m != null) {
            r.server.deliver(m);
        }
        Jcl snippet = Jcl.snippet("after", "androidMyOwnChatMessage", "true", "androidOfflineMessageToken", token);
        return m != null ? snippet.raw(item(m, me)) : snippet;
    }

    private static Jcl profile(Req r) {
        StubServer.User me = r.user();
        StubServer.User u;
        long sent;
        synchronized (r.server) {
            u = r.server.users.get(r.param("user", me.nick));
            if (u == null) {
                return notFound(r);
            }
            sent = r.server.messages.stream().filter(m -> m.from.equals(u.nick)).count();
        }
        Jcl page = Jcl.page("Profile of " + u.nick, 1, "showTabs", "true")
                .raw("<p><img src=\"/static_res/avatar.png?user=" + u.nick + "\"/></p>")
                .button("caller.sharePhoto('http://127.0.0.1:" + r.server.getHttpPort() + "/static_res/avatar.png?user=" + u.nick
                        + "')", "Share photo")
                .p(u.nick + ", member #" + u.uid + ", " + u.gender + " " + u.age + ", " + sent + " messages sent.");
        if (u != me) {
            return page.link("/im/chat?with=" + u.nick, "Chat with " + u.nick);
        }
        return page.p(u.location != null ? "Your location: " + u.location : "Your location is unknown.")
                .p(u.googleAccount != null ? "Google account: " + u.googleAccount : "No Google account linked.")
                .button("caller.newPhoto('/im/photoUpload')", "New photo").button("jsbridge.requestUserInfo()", "Link Google account")
                .button("jsbridge.installDesktopShortcut()", "Add to home screen");
    }

    private static Jcl upload(Req r) {
        String kind = r.data.length > 3 && (r.data[0] & 0xff) == 0xff && (r.data[1] & 0xff) == 0xd8 ? "JPEG"
                : r.data.length > 3 && r.data[1] == 'P' && r.data[2] == 'N' && r.data[3] == 'G' ? "PNG" : "unknown";
        return Jcl.page("Photo", 1, "showTabs", "true", "androidFixedBackUrl", "/im/profile")
                .p("Photo uploaded by " + r.user().nick + ", " + r.data.length + " bytes, format " + kind + ".")
                .link("/im/profile", "My profile");
    }

    private static Jcl world(Req r, String world) {
        int step = Integer.parseInt(r.param("step", "0"));
        return Jcl.page(world, 2, "androidClass", world, "androidFixedBackUrl", "/im/gameMain")
                .p(r.user().nick + " is at step " + step + " in " + r.path.substring(4) + ".")
                .link("/im/" + world + "?step=" + (step + 1), "Go on").link("/im/gameMain", "Games");
    }

    static byte[] avatar(String nick) throws IOException {
        BufferedImage img = new BufferedImage(22, 22, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(nick.hashCode() & 0xffffff).getRGB();
        for (int i = 0; i < 22 * 22; i++) {
            img.setRGB(i % 22, i / 22, rgb);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }
}
