// Stand-in for the app's server: tic-tac-toe against the server for the app's game screen.
package stubserver;

import java.util.HashMap;
import java.util.Map;

/**
 * /im/gamePlay starts a game, /im/gameMove (fields gameId, field 0-8) plays the user's X and answers
 * with the server's O, /im/gameCancel (gameId) gives up. Every answer is an androidClass="qeepGame"
 * page whose props gameId, gameBoard (9 of . X O), gameState (yourTurn, won, lost, draw, cancelled)
 * and gameStatus tell the app's game view the state; the page of a game that has ended asks for the interstitial.
 */
final class GamePages {
    private static final int[][] LINES = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8}, {2, 4, 6}};
    private static final int[] PREFERRED = {4, 0, 2, 6, 8, 1, 3, 5, 7};

    private static final class Game {
        final int id;
        final char[] cells = ".........".toCharArray();
        String state = "yourTurn";

        Game(int id) {
            this.id = id;
        }
    }

    private final Map<String, Game> games = new HashMap<>();
    private int lastId;

    static void register(StubServer s) {
        GamePages g = new GamePages();
        s.on("/im/gamePlay", g::play);
        s.on("/im/gameMove", g::move);
        s.on("/im/gameCancel", g::cancel);
    }

    private synchronized Jcl play(Req r) {
        Game g = new Game(++lastId);
        games.put(r.user().nick, g);
        return page(g);
    }

    private synchronized Jcl move(Req r) {
        Game g = current(r);
        if (g == null) {
            return Jcl.page("Game", 2).p("There is no such game.").link("/im/gamePlay", "New game");
        }
        int f = Integer.parseInt(r.param("field", "-1"));
        if ("yourTurn".equals(g.state) && f >= 0 && f < 9 && g.cells[f] == '.') {
            g.cells[f] = 'X';
            g.state = wins(g.cells, 'X') ? "won" : full(g.cells) ? "draw" : null;
            if (g.state == null) {
                g.cells[answer(g.cells)] = 'O';
                g.state = wins(g.cells, 'O') ? "lost" : full(g.cells) ? "draw" : "yourTurn";
            }
        }
        return page(g);
    }

    private synchronized Jcl cancel(Req r) {
        Game g = current(r);
        if (g != null && "yourTurn".equals(g.state)) {
            g.state = "cancelled";
        }
        return g == null ? Jcl.page("Game", 2).p("There is no such game.") : page(g);
    }

    private Game current(Req r) {
        Game g = games.get(r.user().nick);
        return g != null && String.valueOf(g.id).equals(r.param("gameId", "")) ? g : null;
    }

    /** The server's field: one that wins, else one that blocks, else the first free preferred one. */
    static int answer(char[] cells) {
        for (char who : new char[] {'O', 'X'}) {
            for (int f = 0; f < 9; f++) {
                if (cells[f] == '.') {
                    cells[f] = who;
                    boolean line = wins(cells, who);
                    cells[f] = '.';
                    if (line) {
                        return f;
                    }
                }
            }
        }
        for (int f : PREFERRED) {
            if (cells[f] == '.') {
                return f;
            }
        }
        return -1;
    }

    static boolean wins(char[] c, char who) {
        for (int[] l : LINES) {
            if (c[l[0]] == who && c[l[1]] == who && c[l[2]] == who) {
                return true;
            }
        }
        return false;
    }

    private static boolean full(char[] c) {
        return new String(c).indexOf('.') < 0;
    }

    private static Jcl page(Game g) {
        String status = switch (g.state) {
            case "won" -> "You won!";
            case "lost" -> "You lost.";
            case "draw" -> "Draw.";
            case "cancelled" -> "You gave up.";
            default -> "Your turn";
        };
        String board = new String(g.cells);
        Jcl page = Jcl.page("Tic-tac-toe", 2, "androidClass", "qeepGame", "androidFixedBackUrl", "/im/gameMain",
                "androidShowInterstitialV2", String.valueOf(!"yourTurn".equals(g.state)))
                .p("Game " + g.id + ": " + status);
        for (int row = 0; row < 3; row++) {
            page.p(board.substring(row * 3, row * 3 + 3));
        }
        return page.link("/im/gamePlay", "New game").link("/im/gameMain", "Games").prop("gameId", String.valueOf(g.id))
                .prop("gameBoard", board).prop("gameState", g.state).prop("gameStatus", status);
    }
}
