/*
 * OnlineServerStub: a stand-in for the game's online server, for local play and tests.
 * It is NOT the real game server and is kept small on purpose. It answers exactly the commands
 * that GameSync/ServerRequest send from a real store, which it
 * keeps in memory, rewrites to the store file after every change and loads at start.
 * No switches: a new 9-digit code always registers a user, quick matches use style 0, the `key`
 * checksum is never checked, and pictures are one-colour PNGs (colour from the user id).
 *
 * Run:  java stubs/OnlineServerStub.java [port=8080] [store=stubs/online-store.txt]
 *  or:  javac --release 8 -d out stubs/OnlineServerStub.java && java -cp out OnlineServerStub 8080
 * It listens on 127.0.0.1 only. Point the client at it with the app properties
 * SVR_URL: 127.0.0.1:<port> (no http://) and SVR_APP: <any directory name>.
 * Store file: one tab-separated record per line; '#' lines are comments (see HEADER).
 */
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

public final class OnlineServerStub implements HttpHandler {
    /** The integer send_shot parameters kept with every shot, in this order. */
    static final String[] SHOT_INTS = { "power", "side_spin", "top_spin", "swerve", "jump", "cue_angle", "p1_colour",
        "p2_colour", "free_shot", "free_shot_count", "game_break", "break_shot", "pushout", "nomination", "physics" };
    static final String HEADER = "# OnlineServerStub store: tab-separated, rewritten after every change\n"
        + "# user   id code password name session lastSeen quickSince handedGame\n"
        + "# game   id p1 p2 style next updated closedFor(u,u) results(u=r,u=r)\n"
        + "# stats  gameId userId s0,...,s11\n"
        + "# shot   id gameId userId " + String.join(",", SHOT_INTS) + " balls(48) orderPotted\n"
        + "# badge  userId badgeId shotId\n";
    static final long ONLINE_MS = 30000, QUICK_MS = 10000;

    static final class User {
        int id, session, handedGame;
        String code, password, name;
        long lastSeen, quickSince;
        final TreeMap<Integer, Long> badges = new TreeMap<Integer, Long>(); // badge id -> claiming shot id
    }

    static final class Game {
        int id, p1, p2, style, next;
        long updated;
        final TreeSet<Integer> closedFor = new TreeSet<Integer>();
        final TreeMap<Integer, String> results = new TreeMap<Integer, String>();
        final TreeMap<Integer, int[]> stats = new TreeMap<Integer, int[]>();
        final List<Shot> shots = new ArrayList<Shot>();
        boolean openFor(int u) { return (u == p1 || u == p2) && !closedFor.contains(u); }
        int other(int u) { return u == p1 ? p2 : p1; }
    }

    static final class Shot {
        long id;
        int gameId, userId;
        int[] v, balls, orderPotted; // v follows SHOT_INTS
    }

    /** A request the stand-in cannot serve; answered as "ERR <reason>". */
    @SuppressWarnings("serial")
    static final class Bad extends Exception {
        Bad(String reason) { super(reason); }
    }

    private final Path storePath;
    private final TreeMap<Integer, User> users = new TreeMap<Integer, User>();
    private final TreeMap<Integer, Game> games = new TreeMap<Integer, Game>();
    private final Random random = new Random();
    private long lastShotId;
    private boolean changed;

    OnlineServerStub(String storePath) throws IOException {
        this.storePath = Paths.get(storePath);
        load();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 picks a free port (getAddress().getPort()). Stop it with stop(0). */
    public static HttpServer start(int port, String storePath) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new OnlineServerStub(storePath));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        String store = args.length > 1 ? args[1] : "stubs/online-store.txt";
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, store);
        System.out.println("OnlineServerStub on 127.0.0.1:" + server.getAddress().getPort() + ", store " + store);
    }

    // ------------------------------------------------------------------ HTTP

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath(), raw = ex.getRequestURI().getRawQuery();
        Object answer;
        try {
            answer = answer(path.substring(path.lastIndexOf('/') + 1), query(raw));
        } catch (Bad e) {
            answer = e;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            answer = new Bad("internal " + e);
        }
        String text = answer == null ? "" : answer instanceof Bad ? "ERR " + ((Bad) answer).getMessage()
            : answer instanceof byte[] ? "OK" : "OK" + answer;
        byte[] head = text.getBytes(StandardCharsets.UTF_8), pic = answer instanceof byte[] ? (byte[]) answer : new byte[0];
        byte[] body = Arrays.copyOf(head, head.length + pic.length);
        System.arraycopy(pic, 0, body, head.length, pic.length);
        System.out.println(path + "?" + raw + " -> " + (answer == null ? "404" : text.replace("\n", "\\n"))
            + (pic.length > 0 ? "<" + pic.length + " bytes of PNG data>" : ""));
        ex.getResponseHeaders().set("Content-Type", pic.length > 0 ? "application/octet-stream" : "text/plain");
        ex.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Raw query: split on '&', then on the first '='; values are used as they are (the client never encodes). */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return q;
    }

    /** The payload after "OK" (a String, or byte[] for pictures), or null for an unknown script. */
    synchronized Object answer(String script, Map<String, String> q) throws Bad, IOException {
        long now = System.currentTimeMillis();
        changed = false;
        try {
            // every request naming an existing user marks it as seen (the picture request names its subject)
            User seen = q.containsKey("user_id") && !script.equals("user_image.php") ? users.get(num(q, "user_id")) : null;
            if (seen != null) {
                seen.lastSeen = now;
                changed = true;
            }
            if (script.equals("server.php")) return command(q.get("action"), q, now);
            if (script.equals("quick_ping.php")) return quickPing(user(q, "user_id"), now);
            if (script.equals("user_image.php")) return picture(users.get(num(q, "user_id")), num(q, "size"), num(q, "size2"));
            return null;
        } finally {
            if (changed) save();
        }
    }

    // ------------------------------------------------------------------ commands

    private String command(String action, Map<String, String> q, long now) throws Bad {
        if (action == null) throw new Bad("no action");
        switch (action) {
        case "get_user_id_password": {
            String code = q.get("key");
            if (code == null || !code.matches("[0-9]{9}")) return "";
            for (User u : users.values()) {
                if (u.code.equals(code)) return u.id + "," + u.password;
            }
            User u = new User();
            u.id = users.isEmpty() ? 1 : users.lastKey() + 1;
            u.code = code;
            u.name = "Player" + u.id;
            String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
            StringBuilder pw = new StringBuilder();
            while (pw.length() < 8) pw.append(chars.charAt(random.nextInt(chars.length())));
            u.password = pw.toString();
            users.put(u.id, u);
            changed = true;
            return u.id + "," + u.password;
        }
        case "validate_user_password": {
            User u = users.get(num(q, "user_id"));
            if (u == null || !u.password.equals(q.get("password"))) return "0";
            u.session = 1 + random.nextInt(Integer.MAX_VALUE);
            changed = true;
            return String.valueOf(u.session);
        }
        case "get_badges":
            return join(user(q, "user_id").badges.keySet());
        case "claim_badge": {
            long shotId = lnum(q, "shot_id");
            User u = user(q, "user_id");
            int badge = num(q, "badge_id");
            if (badge >= 0 && badge <= 52 && !u.badges.containsKey(badge)) {
                u.badges.put(badge, shotId);
                changed = true;
            }
            return "";
        }
        case "get_friends": {
            User u = user(q, "user_id");
            StringBuilder sb = new StringBuilder();
            int rows = 0;
            for (int f : friendsOf(u.id)) {
                if (rows++ == 40) break;
                User other = users.get(f);
                Game g = latestOpenGame(u.id, f);
                line(sb, f + "," + other.name + "," + (online(other, now) ? 1 : 0) + "," + (g == null ? -1 : g.style));
            }
            return sb.toString();
        }
        case "get_current_games": {
            User u = user(q, "user_id");
            List<Game> open = new ArrayList<Game>();
            for (Game g : games.values()) {
                if (g.openFor(u.id)) open.add(g);
            }
            open.sort((a, b) -> a.updated != b.updated ? Long.compare(b.updated, a.updated) : b.id - a.id);
            StringBuilder sb = new StringBuilder();
            for (Game g : open.subList(0, Math.min(40, open.size()))) {
                User other = users.get(g.other(u.id));
                line(sb, g.id + "," + g.next + "," + (g.next == u.id ? 1 : 0) + "," + other.name + "," + g.style + ","
                    + (online(other, now) ? 1 : 0) + "," + other.id);
            }
            return sb.toString();
        }
        case "create_match": {
            User u = user(q, "user_id"), other = user(q, "other_id");
            int style = num(q, "style");
            if (other.id == u.id || style < 0 || style > 2) throw new Bad("bad other_id or style");
            Game g = latestOpenGame(u.id, other.id);
            return String.valueOf((g != null ? g : newGame(u.id, other.id, style, now)).id);
        }
        case "get_game_state": {
            Game g = games.get(num(q, "game_id"));
            if (g == null || g.shots.isEmpty()) return "none";
            Shot s = g.shots.get(g.shots.size() - 1);
            StringBuilder sb = new StringBuilder();
            line(sb, s.id + "\n" + s.userId); // rows 0-1
            for (int i = 0; i < 8; ++i) line(sb, String.valueOf(s.v[i])); // rows 2-9: power .. p2_colour
            line(sb, join(s.balls)); // row 10
            line(sb, s.v[8] + "\n" + s.v[9] + "\n" + s.orderPotted.length); // rows 11-13
            line(sb, s.orderPotted.length == 0 ? " " : join(s.orderPotted)); // row 14
            line(sb, g.style + "\n" + s.v[10] + "\n" + s.v[11] + "\n" + s.v[13] + "\n" + s.v[12]); // rows 15-19
            return sb.toString();
        }
        case "get_game_info": {
            Game g = games.get(num(q, "game_id"));
            user(q, "user_id");
            if (g == null) return "";
            return g.id + "," + g.p1 + "," + users.get(g.p1).name + "," + g.style + "\n"
                + g.id + "," + g.p2 + "," + users.get(g.p2).name + "," + g.style;
        }
        case "send_shot": {
            Game g = game(q);
            Shot s = new Shot();
            s.gameId = g.id;
            s.userId = player(q, "user_id", g).id;
            s.v = new int[SHOT_INTS.length];
            for (int i = 0; i < SHOT_INTS.length; ++i) s.v[i] = num(q, SHOT_INTS[i]);
            s.balls = list(q, "balls");
            s.orderPotted = list(q, "order_potted");
            if (s.balls.length != 48) throw new Bad("balls must hold 48 ints");
            if (g.next != s.userId) System.out.println("note: user " + s.userId + " shoots in game " + g.id + " whose next is " + g.next);
            s.id = ++lastShotId;
            g.shots.add(s);
            g.updated = now;
            changed = true;
            return String.valueOf(s.id);
        }
        case "send_next_player": {
            Game g = game(q);
            int next = player(q, "next_user_id", g).id, u = player(q, "user_id", g).id;
            int[] stats = list(q, "stats");
            if (stats.length != 12) throw new Bad("stats must hold 12 ints");
            g.next = next;
            g.stats.put(u, stats);
            g.updated = now;
            changed = true;
            return "";
        }
        case "send_result": {
            Game g = game(q);
            int u = player(q, "user_id", g).id;
            g.results.put(u, String.valueOf(num(q, "result")));
            g.closedFor.add(u);
            changed = true;
            return "";
        }
        case "abandon_game": {
            Game g = game(q);
            g.results.put(player(q, "user_id", g).id, "abandon");
            g.closedFor.add(g.p1);
            g.closedFor.add(g.p2);
            changed = true;
            return "";
        }
        case "send_online":
            user(q, "user_id"); // lastSeen is already set
            return "";
        default:
            throw new Bad("unknown action " + action);
        }
    }

    /** quick_ping: hand over a game made for this user, else pair with a user who pinged in the last 10 s, else wait. */
    private String quickPing(User u, long now) {
        changed = true;
        Game g = games.get(u.handedGame);
        u.handedGame = 0;
        if (g == null) {
            for (User w : users.values()) {
                if (w.id != u.id && w.quickSince > 0 && now - w.quickSince <= QUICK_MS) {
                    g = newGame(w.id, u.id, 0, now);
                    w.handedGame = g.id;
                    w.quickSince = 0;
                    break;
                }
            }
        }
        u.quickSince = g == null ? now : 0;
        return g == null ? "0" : g.id + "," + g.style;
    }

    /** user_image: the length of the first PNG, the first, the second; empty for an unknown user. */
    private byte[] picture(User u, int size, int size2) throws Bad, IOException {
        if (size < 1 || size > 256 || size2 < 1 || size2 > 256) throw new Bad("bad size");
        if (u == null) return new byte[0];
        int rgb = ((u.id * 0x9E3779B9) >>> 8) | 0x404040;
        byte[] a = png(size, rgb), b = png(size2, rgb), out = new byte[4 + a.length + b.length];
        for (int i = 0; i < 4; ++i) out[i] = (byte) (a.length >>> (24 - 8 * i));
        System.arraycopy(a, 0, out, 4, a.length);
        System.arraycopy(b, 0, out, 4 + a.length, b.length);
        return out;
    }

    static byte[] png(int size, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; ++y) {
            for (int x = 0; x < size; ++x) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ store helpers

    private Game newGame(int p1, int p2, int style, long now) {
        Game g = new Game();
        g.id = games.isEmpty() ? 1 : games.lastKey() + 1;
        g.p1 = p1;
        g.p2 = p2;
        g.style = style;
        g.next = p1;
        g.updated = now;
        games.put(g.id, g);
        changed = true;
        return g;
    }

    /** The most recently updated game between u and other that is open for u, or null. */
    private Game latestOpenGame(int u, int other) {
        Game best = null;
        for (Game g : games.values()) {
            if (g.openFor(u) && g.other(u) == other && (best == null || g.updated >= best.updated)) best = g;
        }
        return best;
    }

    /** Every other user counts as a friend (the game has no command that makes friends). */
    private TreeSet<Integer> friendsOf(int u) {
        TreeSet<Integer> set = new TreeSet<Integer>(users.keySet());
        set.remove(u);
        return set;
    }

    static boolean online(User u, long now) { return now - u.lastSeen <= ONLINE_MS; }

    private User user(Map<String, String> q, String name) throws Bad {
        User u = users.get(num(q, name));
        if (u == null) throw new Bad("unknown user " + q.get(name));
        return u;
    }

    private User player(Map<String, String> q, String name, Game g) throws Bad {
        User u = user(q, name);
        if (u.id != g.p1 && u.id != g.p2) throw new Bad("user " + u.id + " does not play game " + g.id);
        return u;
    }

    private Game game(Map<String, String> q) throws Bad {
        Game g = games.get(num(q, "game_id"));
        if (g == null) throw new Bad("unknown game " + q.get("game_id"));
        return g;
    }

    static int num(Map<String, String> q, String name) throws Bad {
        long v = lnum(q, name);
        if (v != (int) v) throw new Bad("bad " + name);
        return (int) v;
    }

    static long lnum(Map<String, String> q, String name) throws Bad {
        try {
            return Long.parseLong(q.get(name));
        } catch (NumberFormatException e) {
            throw new Bad("missing or bad " + name);
        }
    }

    static int[] list(Map<String, String> q, String name) throws Bad {
        try {
            return ints(q.get(name));
        } catch (RuntimeException e) { // null or not a comma list of ints
            throw new Bad("missing or bad " + name);
        }
    }

    static int[] ints(String s) {
        String[] parts = s.isEmpty() ? new String[0] : s.split(",", -1);
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; ++i) out[i] = Integer.parseInt(parts[i]);
        return out;
    }

    static String join(int[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; ++i) sb.append(i > 0 ? "," : "").append(a[i]);
        return sb.toString();
    }

    static String join(Iterable<?> items) {
        StringBuilder sb = new StringBuilder();
        for (Object o : items) sb.append(sb.length() > 0 ? "," : "").append(o);
        return sb.toString();
    }

    /** Lines are separated by '\n', with no trailing newline. */
    static void line(StringBuilder sb, String s) { sb.append(sb.length() > 0 ? "\n" : "").append(s); }

    // ------------------------------------------------------------------ store file

    private void save() throws IOException {
        StringBuilder sb = new StringBuilder(HEADER);
        for (User u : users.values()) row(sb, "user", u.id, u.code, u.password, u.name, u.session, u.lastSeen, u.quickSince, u.handedGame);
        for (Game g : games.values()) {
            row(sb, "game", g.id, g.p1, g.p2, g.style, g.next, g.updated, join(g.closedFor), join(g.results.entrySet()));
        }
        for (Game g : games.values()) {
            for (Map.Entry<Integer, int[]> e : g.stats.entrySet()) row(sb, "stats", g.id, e.getKey(), join(e.getValue()));
            for (Shot s : g.shots) row(sb, "shot", s.id, s.gameId, s.userId, join(s.v), join(s.balls), join(s.orderPotted));
        }
        for (User u : users.values()) {
            for (Map.Entry<Integer, Long> b : u.badges.entrySet()) row(sb, "badge", u.id, b.getKey(), b.getValue());
        }
        Path dir = storePath.toAbsolutePath().getParent();
        if (dir != null) Files.createDirectories(dir);
        Path tmp = Paths.get(storePath + ".tmp");
        Files.write(tmp, sb.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, storePath, StandardCopyOption.REPLACE_EXISTING);
    }

    static void row(StringBuilder sb, Object... fields) {
        for (int i = 0; i < fields.length; ++i) sb.append(i > 0 ? "\t" : "").append(fields[i]);
        sb.append('\n');
    }

    private void load() throws IOException {
        if (!Files.exists(storePath)) return;
        int n = 0;
        for (String text : Files.readAllLines(storePath, StandardCharsets.UTF_8)) {
            String[] f = text.split("\t", -1);
            try {
                ++n;
                if (text.isEmpty() || text.startsWith("#")) {
                    continue;
                } else if (f[0].equals("user")) {
                    User u = new User();
                    u.id = Integer.parseInt(f[1]);
                    u.code = f[2];
                    u.password = f[3];
                    u.name = f[4];
                    u.session = Integer.parseInt(f[5]);
                    u.lastSeen = Long.parseLong(f[6]);
                    u.quickSince = Long.parseLong(f[7]);
                    u.handedGame = Integer.parseInt(f[8]);
                    users.put(u.id, u);
                } else if (f[0].equals("game")) {
                    Game g = new Game();
                    g.id = Integer.parseInt(f[1]);
                    g.p1 = users.get(Integer.parseInt(f[2])).id; // a game with an unknown player fails here
                    g.p2 = users.get(Integer.parseInt(f[3])).id;
                    g.style = Integer.parseInt(f[4]);
                    g.next = Integer.parseInt(f[5]);
                    g.updated = Long.parseLong(f[6]);
                    for (int u : ints(f[7])) g.closedFor.add(u);
                    for (String r : f[8].isEmpty() ? new String[0] : f[8].split(",")) {
                        g.results.put(Integer.parseInt(r.substring(0, r.indexOf('='))), r.substring(r.indexOf('=') + 1));
                    }
                    games.put(g.id, g);
                } else if (f[0].equals("stats")) {
                    games.get(Integer.parseInt(f[1])).stats.put(Integer.parseInt(f[2]), ints(f[3]));
                } else if (f[0].equals("shot")) {
                    Shot s = new Shot();
                    s.id = Long.parseLong(f[1]);
                    s.gameId = Integer.parseInt(f[2]);
                    s.userId = Integer.parseInt(f[3]);
                    s.v = ints(f[4]);
                    s.balls = ints(f[5]);
                    s.orderPotted = ints(f[6]);
                    if (s.v.length != SHOT_INTS.length || s.balls.length != 48) throw new IllegalArgumentException("field count");
                    games.get(s.gameId).shots.add(s);
                    lastShotId = Math.max(lastShotId, s.id);
                } else if (f[0].equals("badge")) {
                    users.get(Integer.parseInt(f[1])).badges.put(Integer.parseInt(f[2]), Long.parseLong(f[3]));
                } else {
                    throw new IllegalArgumentException("unknown record");
                }
            } catch (RuntimeException e) {
                throw new IOException(storePath + ":" + n + ": bad line (" + e + "): " + text);
            }
        }
    }
}
