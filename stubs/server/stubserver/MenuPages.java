// Stand-in for the app's server: the overflow menu's pages and the lucky wheel, computed from the request and the stored users and messages.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * /im/friendFeed lists the other members, newest first; /im/mainSearchForm (field nickname) finds members by
 * nickname; /im/myAccount shows the account with its birth date (field birthdate, filled by caller.pickDate), coins
 * and offer walls; /im/spin (go=true) spins the wheel for coins with sound and vibration; /im/help links the
 * community rules, which the in-app browser shows.
 */
final class MenuPages {
    private static final Random RANDOM = new Random();

    private final Map<String, String> birthdates = new HashMap<>();
    private final Map<String, Integer> coins = new HashMap<>();

    static void register(StubServer s) {
        MenuPages p = new MenuPages();
        s.on("/im/friendFeed", MenuPages::friendFeed);
        s.on("/im/mainSearchForm", MenuPages::search);
        s.on("/im/myAccount", p::account);
        s.on("/im/spin", p::spin);
        s.on("/im/help", MenuPages::help);
    }

    private static Jcl friendFeed(Req r) {
        StubServer.User me = r.user();
        Jcl page = Jcl.page("Friend feed", 1, "showTabs", "true").p("Friend feed of " + me.nick + ":");
        List<StubServer.User> others = new ArrayList<>();
        synchronized (r.server) {
            for (StubServer.User u : r.server.users.values()) {
                if (u != me) {
                    others.add(0, u);
                }
            }
            for (StubServer.User u : others) {
                long sent = r.server.messages.stream().filter(m -> m.from.equals(u.nick)).count();
                page.raw("<p><a href=\"/im/profile?user=" + u.nick + "\">" + u.nick + "</a> (" + (r.server.online(u.nick)
                        ? "online" : "offline") + ") joined as member #" + u.uid + " and sent " + sent + " messages.</p>");
            }
        }
        return others.isEmpty() ? page.p("No other members yet.") : page;
    }

    private static Jcl search(Req r) {
        String nick = r.param("nickname", "");
        Jcl page = Jcl.page("Search", 1, "showTabs", "true").p("Search members by nickname.")
                .form("/im/mainSearchForm", "Search", "nickname=" + nick);
        if (!nick.isEmpty()) {
            List<String> found = new ArrayList<>();
            synchronized (r.server) {
                for (String n : r.server.users.keySet()) {
                    if (n.toLowerCase().contains(nick.toLowerCase())) {
                        found.add(n);
                    }
                }
            }
            page.p(found.size() + " members found for " + nick + ".");
            for (String n : found) {
                page.link("/im/profile?user=" + n, n);
            }
        }
        return page;
    }

    private synchronized Jcl account(Req r) {
        StubServer.User me = r.user();
        String posted = r.param("birthdate", null);
        boolean valid = posted != null && posted.matches("(\\d{4}-\\d{2}-\\d{2})?");
        if (valid) {
            birthdates.put(me.nick, posted);
        }
        Jcl page = Jcl.page("My account", 1, "showTabs", "true")
                .p("My account: " + me.nick + ", member #" + me.uid + ", " + me.gender + " " + me.age + ".");
        if (posted != null) {
            page.p(valid ? "Birth date saved." : "A birth date looks like 1985-07-23.");
        }
        return page.form("/im/myAccount", "Save", "birthdate=" + birthdates.getOrDefault(me.nick, ""))
                .button("caller.pickDate()", "Pick the birth date")
                .p("Coins: " + coins.getOrDefault(me.nick, 0)).link("/im/spin", "Spin the wheel")
                .link("sponsorpay://" + me.uid, "Earn coins with offers").link("supersonic://coins", "More offers");
    }

    private synchronized Jcl spin(Req r) {
        String me = r.user().nick;
        Jcl page = Jcl.page("Lucky wheel", 1, "showTabs", "true", "androidFixedBackUrl", "/im/myAccount");
        if ("true".equals(r.param("go", ""))) {
            int win = 10 * RANDOM.nextInt(6);
            coins.merge(me, win, Integer::sum);
            page.p("The wheel stopped at " + win + ": " + me + " wins " + win + " coins.");
        }
        return page.p(me + " has " + coins.getOrDefault(me, 0) + " coins.").raw("<p><a href=\"/im/spin?go=true\" onclick=\""
                + Jcl.esc("caller.playSpinButtonSound();caller.vibrate(300)") + "\">Spin</a></p>");
    }

    private static Jcl help(Req r) {
        String me = r.user().nick;
        long unread = Pages.inbox(r.server, me).stream().filter(m -> !m.read).count();
        return Jcl.page("Help", 1, "showTabs", "true").p("Help for " + me + ".")
                .p("You have " + unread + " unread messages: the Messages tab lists them; a member's chat opens from the start page.")
                .link("/im/myAccount", "Your account, birth date and coins").link("int-http://127.0.0.1:"
                        + r.server.getHttpPort() + "/Joca-JCL-Handler/rules.html", "Community rules");
    }
}
