// Stand-in for the app's server: socket and HTTP-proxy endpoints, users, messages and the page handlers on loopback.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {

    public static final class User {
        public final int uid;
        public final String nick, password, gender, age, key, scrambleKey;
        String advertisingId, googleAccount, facebookId;
        String location;
        /** Products whose signed purchase report arrived, as productId/orderId. */
        final List<String> purchases = new ArrayList<>();
        /** Logged-in openings so far; a returning user (the second) is asked for a rating. */
        int openings;
        /** When a user who answered the rating with "Later" is asked again (showRatingPopupStartingWith); 0 if not. */
        long ratingFrom;

        User(int uid, String nick, String password, String gender, String age) {
            this.uid = uid;
            this.nick = nick;
            this.password = password;
            this.gender = gender;
            this.age = age;
            key = hex(16);
            scrambleKey = hex(16);
        }
    }

    public static final class Msg {
        public final int id;
        public final String from, to, text;
        public final long time = System.currentTimeMillis();
        boolean read;

        Msg(int id, String from, String to, String text) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, User> users = new LinkedHashMap<>();
    final List<Msg> messages = new ArrayList<>();
    /** The last message id given; ids stay unique when messages are deleted. */
    private int msgIds;
    /** Offline-message tokens of the chat posts stored so far, so that a resent post is stored once. */
    final Set<String> tokens = new HashSet<>();
    /** Users signed up with an outside account, by service:id. */
    private final Map<String, User> linked = new HashMap<>();
    /** Page handlers by path prefix; the longest matching prefix answers. */
    private final TreeMap<String, PageHandler> handlers = new TreeMap<>();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Session> proxySessions = new ConcurrentHashMap<>();
    /** The crash reports (ACRA's JSON) that arrived, in order. */
    private final List<String> crashReports = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final ServerSocket serverSocket;
    private final HttpServer http;
    private volatile boolean maintenance;

    /** Starts listening on 127.0.0.1; port 0 picks a free port. */
    public StubServer(int port, int httpPort) throws IOException {
        Pages.register(this);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        serverSocket = new ServerSocket(port, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/Joca-JCL-Handler/", this::serveHttp);
        http.createContext("/static_res/", this::serveHttp);
        http.createContext("/acra-game/", this::serveHttp);
        http.start();
        Thread t = new Thread(this::acceptLoop, "stubserver-accept");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 5190,
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("stand-in server on 127.0.0.1 ports " + s.getPort() + " (socket), " + s.getHttpPort() + " (http)");
    }

    public void on(String pathPrefix, PageHandler handler) {
        handlers.put(pathPrefix, handler);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    /** Puts the server into (or out of) maintenance: connected clients get 'M', and so does every new opening. */
    public void setMaintenance(boolean on) throws IOException {
        maintenance = on;
        if (on) {
            for (Session s : sessions) {
                s.send('M');
            }
        }
    }

    /** Drops every socket connection, as a lost network would. */
    public void dropConnections() throws IOException {
        for (Session s : sessions) {
            s.drop();
        }
    }

    public void stop() throws IOException {
        http.stop(0);
        serverSocket.close();
    }

    /** Pushes a packet to every connection of the named user; false when none is connected. */
    public boolean push(String nick, char type, Map<String, String> props) throws IOException {
        boolean sent = false;
        for (Session s : sessions) {
            if (s.user != null && s.user.nick.equals(nick)) {
                s.send(type, "", props, new byte[0]);
                sent = true;
            }
        }
        return sent;
    }

    /** The user from writes to the user to, as the chat post of another client would. */
    public void say(String from, String to, String text) throws IOException {
        deliver(addMessage(from, to, text));
    }

    /** A stored message reaches its receiver: appended to the open chat with its sender, else a new-content badge. */
    public void deliver(Msg m) throws IOException {
        boolean shown = false;
        for (Session s : sessions) {
            Req p = (Req) s.state.get("page");
            if (s.user != null && s.user.nick.equals(m.to) && p != null && p.path.equals("/im/chat") && p.param("with", "").equals(m.from)) {
                s.send('P', p.url, new HashMap<>(), Jcl.snippet("after").raw(Pages.item(m, m.to)).bytes());
                shown = true;
            }
        }
        if (!shown) {
            push(m.to, 'N', Map.of("tabs", "3"));
        }
    }

    public boolean online(String nick) {
        return sessions.stream().anyMatch(s -> s.user != null && s.user.nick.equals(nick));
    }

    /** What the server keeps of a user's device: advertising id, location and Google account. */
    public synchronized List<String> device(String nick) {
        User u = users.get(nick);
        return java.util.Arrays.asList(u.advertisingId, u.location, u.googleAccount);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serveSocket(socket), "stubserver-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serveSocket(Socket socket) {
        Session s = null;
        try (socket) {
            s = new Session(this, socket.getOutputStream());
            sessions.add(s);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (!s.closed) {
                int n = in.readInt();
                if (n == 0) {
                    s.send('.');
                } else {
                    byte[] body = new byte[n];
                    in.readFully(body);
                    s.receive(body);
                }
            }
        } catch (EOFException e) {
            // client went away
        } catch (IOException e) {
            if (!socket.isClosed()) {
                e.printStackTrace();
            }
        } finally {
            if (s != null) {
                sessions.remove(s);
            }
        }
    }

    void handle(Session s, char type, String path, Map<String, String> props, byte[] data) throws IOException {
        switch (type) {
            case 'O': {
                User u;
                synchronized (this) {
                    u = uidUser(props.get("uid"), props.get("key"));
                }
                if (u != null) {
                    s.user = u;
                    s.key = bytes(u.scrambleKey);
                }
                if (maintenance) {
                    s.send('M');
                    return;
                }
                Map<String, String> settings = new LinkedHashMap<>();
                settings.put("startpath", "/im/qeepMain");
                settings.put("androidChatOfflineMaxRetries", "50");
                settings.put("androidChatOfflineSlowModeInMs", "30000");
                settings.put("androidChatOfflineRepeatWaitInMs", "1000");
                settings.put("vibrationSetting", "true");
                settings.put("fastPoll", "true");
                settings.put("loggedIn", String.valueOf(u != null));
                settings.put("androidAdmobMediationActive", "true");
                if (u != null) {
                    settings.put("firstTimeStart", "false");
                    if (u.facebookId != null) {
                        settings.put("facebookId", u.facebookId);
                    }
                }
                if (u != null && (++u.openings == 2 && u.ratingFrom == 0 || u.ratingFrom != 0 && u.ratingFrom <= System.currentTimeMillis())) {
                    u.ratingFrom = 0;
                    settings.put("androidShowRatingDialog", "true");
                }
                s.send('R', "", settings, new byte[0]);
                return;
            }
            case 'S':
            case 'U': {
                if (s.user != null && props.containsKey("androidGoogleAccountName")) {
                    s.user.googleAccount = props.get("androidGoogleAccountName");
                }
                Req r = new Req(this, s, path, props, data);
                byte[] page;
                try {
                    Jcl j = page(r);
                    if (!j.snippet) {
                        s.state.put("page", r);
                    }
                    page = j.bytes();
                } catch (Exception e) {
                    e.printStackTrace();
                    page = Jcl.page("Error", 1).p("The server could not answer " + r.path + ": " + e).bytes();
                }
                s.send('P', r.url, new HashMap<>(), page);
                return;
            }
            case 'R':
                if (s.user != null && props.containsKey("showRatingPopupStartingWith")) {
                    s.user.ratingFrom = Long.parseLong(props.get("showRatingPopupStartingWith"));
                }
                return;
            case 'L':
                if (s.user != null) {
                    s.user.location = props.get("lat") + "," + props.get("lon");
                }
                return;
            case 'C':
                s.closed = true;
                sessions.remove(s);
                return;
            default:
                System.err.println("stand-in server: unknown packet type " + type);
        }
    }

    private Jcl page(Req r) throws Exception {
        if (r.session.user == null && !r.path.startsWith("/navigation/")) {
            return Pages.loginRequired(r);
        }
        String best = null;
        for (String prefix : handlers.keySet()) {
            if (r.path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? Pages.notFound(r) : handlers.get(best).page(r);
    }

    /** The user with this uid and key, or null. */
    User uidUser(String uid, String key) {
        for (User u : users.values()) {
            if (String.valueOf(u.uid).equals(uid) && u.key.equals(key)) {
                return u;
            }
        }
        return null;
    }

    synchronized User register(String nick, String password, String gender, String age) {
        if (users.containsKey(nick)) {
            return null;
        }
        User u = new User(users.size() + 1, nick, password, gender, age);
        users.put(nick, u);
        return u;
    }

    /** The user of an outside account; a new one, named after the account, on its first sign-in. */
    synchronized User linked(String account, String name, String gender) {
        User u = linked.get(account);
        if (u == null) {
            String nick = name.isEmpty() ? "user" : name;
            for (int i = 2; users.containsKey(nick); i++) {
                nick = name + i;
            }
            u = register(nick, hex(8), gender, "");
            linked.put(account, u);
            if (account.startsWith("facebook:")) {
                u.facebookId = account.substring("facebook:".length());
            }
        }
        return u;
    }

    /** The purchases reported for the user with this nickname. */
    public synchronized List<String> purchases(String nick) {
        return new ArrayList<>(users.get(nick).purchases);
    }

    /** The crash reports received so far, each ACRA's JSON. */
    public List<String> crashReports() {
        return new ArrayList<>(crashReports);
    }

    synchronized Msg addMessage(String from, String to, String text) {
        Msg m = new Msg(++msgIds, from, to, text);
        messages.add(m);
        return m;
    }

    private void serveHttp(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = new Req(this, null, x.getRequestURI().toString(), Map.of(), null).query;
        byte[] body;
        String type = "text/plain";
        int status = 200;
        if (path.startsWith("/Joca-JCL-Handler/socketproxy/")) {
            String[] parts = path.split("/");
            Session s = proxySessions.computeIfAbsent(parts[3], id -> {
                Session n = new Session(this, null);
                sessions.add(n);
                return n;
            });
            if ("POST".equals(x.getRequestMethod())) {
                DataInputStream in = new DataInputStream(x.getRequestBody());
                byte[] packet = new byte[in.readInt()];
                in.readFully(packet);
                s.receive(packet);
            }
            if (s.closed) {
                proxySessions.remove(parts[3]);
            }
            body = s.drain();
            type = "application/octet-stream";
        } else if (path.endsWith("/getInboxInfo.do")) {
            body = inboxInfo(q, x.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
            type = "text/xml";
        } else if (path.endsWith("/advertisingId.do")) {
            synchronized (this) {
                User u = uidUser(q.get("uid"), q.get("key"));
                String id = q.getOrDefault("advertisingId", "");
                if (u != null && !id.isEmpty()) {
                    u.advertisingId = id;
                }
                status = u == null ? 403 : id.isEmpty() ? 400 : 200;
            }
            body = (status == 200 ? "OK" : status == 400 ? "no advertising id" : "unknown user").getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/googleInApp.do")) {
            Map<String, String> f = new Req(this, null, "?" + new String(x.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8), Map.of(), null).query;
            synchronized (this) {
                User u = users.values().stream().filter(c -> String.valueOf(c.uid).equals(f.get("uid"))).findFirst().orElse(null);
                status = u != null && md5(u.uid + f.get("purchaseState") + f.get("purchaseTime") + f.get("orderId")
                        + f.get("productId") + u.key).equals(f.get("sig")) ? 200 : 403;
                if (status == 200) {
                    u.purchases.add(f.get("productId") + "/" + f.get("orderId"));
                }
            }
            body = (status == 200 ? "OK" : "bad signature").getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/acra-game/") && "PUT".equals(x.getRequestMethod())) {
            crashReports.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = "OK".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/static_res/qeep.css")) {
            body = "body{font-family:sans-serif;margin:8px}.in{color:#06c}.out{color:#333;text-align:right}"
                    .getBytes(StandardCharsets.UTF_8);
            type = "text/css";
        } else if (path.equals("/static_res/avatar.png")) {
            body = Pages.avatar(q.getOrDefault("user", ""));
            type = "image/png";
        } else if (path.equals("/Joca-JCL-Handler/rules.html")) {
            body = ("<html><body><h1>Community rules</h1><ol><li>Be kind to other members.</li><li>No spam and no ads.</li>"
                    + "<li>Keep your password to yourself.</li></ol><a href=\"qeep://qeep.mobi/im/help\">Back to help</a></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            type = "text/html";
        } else if (path.equals("/static_res/openSocial.html")) {
            body = ("<html><body><p>Social game of " + Jcl.esc(q.get("user")) + "</p><a href=\"qeep://qeep.mobi/im/qeepMain?"
                    + "isExitOpenSocial=true\">Back</a></body></html>").getBytes(StandardCharsets.UTF_8);
            type = "text/html";
        } else {
            status = path.equals("/Joca-JCL-Handler/") ? 200 : 404;
            body = (status == 200 ? "OK" : "not found").getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The widget's reply: the user's latest messages, c at a time from offset a, each page giving the next a. A page
     * past the end says noNewMessages and repeats the last page, to which the widget steps back. The status counts
     * the unread messages that came since ts, the widget's last check.
     */
    private synchronized String inboxInfo(Map<String, String> q, String host) {
        User u = null;
        for (User c : users.values()) {
            if (String.valueOf(c.uid).equals(q.get("uid")) && md5(c.uid + "_" + c.key).equals(q.get("p"))) {
                u = c;
            }
        }
        if (u == null) {
            return "<error/>";
        }
        List<Msg> inbox = Pages.inbox(this, u.nick);
        int from = Integer.parseInt(q.getOrDefault("a", "0"));
        int count = Math.min(3, Integer.parseInt(q.getOrDefault("c", "3")));
        boolean pastEnd = from > 0 && from >= inbox.size();
        java.util.Date since = new java.text.SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", java.util.Locale.US)
                .parse(q.getOrDefault("ts", ""), new java.text.ParsePosition(0));
        StringBuilder b = new StringBuilder("<inbox><statusInfo><uid>" + u.uid + "</uid><statusText>"
                + Jcl.esc(inbox.stream().filter(m -> !m.read && (since == null || m.time >= since.getTime())).count()
                + " new messages for " + u.nick)
                + "</statusText><statusLink>/im/qmsMain</statusLink><a>" + (pastEnd ? from : from + count) + "</a>");
        from = pastEnd ? Math.max(0, from - count) : from;
        b.append("</statusInfo>").append(pastEnd ? "<noNewMessages/>" : "");
        java.text.SimpleDateFormat date = new java.text.SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss zzz", java.util.Locale.US);
        for (Msg m : inbox.subList(Math.min(from, inbox.size()), Math.min(from + count, inbox.size()))) {
            b.append("<message><id>").append(m.id).append("</id><senderName>").append(Jcl.esc(m.from))
                    .append("</senderName><text>").append(Jcl.esc(m.text)).append("</text><link>/im/chat?with=")
                    .append(m.from).append("</link><icon>http://").append(host).append("/static_res/avatar.png?user=")
                    .append(m.from).append("</icon><iconLink>/im/profile?user=").append(m.from)
                    .append("</iconLink><unread>").append(!m.read).append("</unread><date>")
                    .append(date.format(new java.util.Date(m.time))).append("</date></message>");
        }
        return b.append("</inbox>").toString();
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02X", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return b.toString();
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
