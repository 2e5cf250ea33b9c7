// Stand-in for the app's servers (not available here): one HTTPS server answering from data/.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.conscrypt.Conscrypt;

/**
 * Stand-in for the app's servers in tests (www.crest-site.example, images-host.example,
 * www.notice.example, www.banner-host.example): one HTTPS server on 127.0.0.1:443 (needs root).
 *
 * <p>How it works: Surefire's argLine makes the test JVM resolve those names from stubs/hosts
 * (jdk.net.hosts.file) and trust stubs/server/stub-server.p12 (javax.net.ssl.trustStore); this
 * server uses the key of that same .p12, whose certificate names every host, so the app's
 * hard-coded https URLs reach it. TLS is Conscrypt's, because Robolectric puts Conscrypt first and
 * the JDK's own TLS then resets every connection.
 *
 * <p>Every answer is computed from the tab-separated files in stubs/server/data/ (kamon.tsv,
 * access.tsv, yurai.tsv, users.tsv, pages.tsv), read once at start. Registrations and deletions
 * change memory only, never the files; {@link #reset()} reloads stories and users.
 *
 * <p>Robolectric loads this class once per sandbox, so the started flag, the {@link #overrides()}
 * map and the reset hook live in System.getProperties(), which all sandboxes share: start() binds
 * 443 once, and the first loaded copy of this class answers every request. A handler in
 * overrides() (key "host/path" or "/path") answers instead of the computed route.
 */
public final class StubServer {
    private static final String STARTED = "stubserver.started";
    private static final String OVERRIDES = "stubserver.overrides";
    private static final String RESET = "stubserver.reset";
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String HTML = "text/html; charset=UTF-8";
    private static final String TEXT = "text/plain; charset=UTF-8";
    private static final int PAGE_SIZE = 50;
    private static final ZoneId TOKYO = ZoneId.of("Asia/Tokyo");
    private static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private record Kamon(int id, String name, int genre) {}
    private record Access(String date, int kamonId, long count) {}
    private record Story(int id, String email, String nickname, String myoji, int kamonId, String kamonName,
                         int prefectureId, long createdMillis, boolean hasImage, String comment) {}
    private record Period(int kind, String name, String from, String to) {} // kind 0 half year, 1 year
    private record Div(String id, String text) {}

    // Data of the copy of this class that started the server (read-only after load, except stories/users).
    private static Path dataDir;
    private static final Map<Integer, Kamon> kamon = new LinkedHashMap<>();
    private static final List<Access> access = new ArrayList<>();
    private static final Map<String, List<Div>> pages = new LinkedHashMap<>();
    private static final List<Story> stories = new ArrayList<>();       // guarded by LOCK
    private static final Map<String, String[]> users = new HashMap<>(); // email -> {hash, isPremium}; LOCK
    private static final Object LOCK = new Object();

    private StubServer() {}

    /** Starts the server unless some sandbox already did (idempotent across class loaders). */
    public static void start() {
        Properties p = System.getProperties();
        synchronized (p) {
            if (p.get(STARTED) != null) return;
            try {
                String store = p.getProperty("javax.net.ssl.trustStore", "stubs/server/stub-server.p12");
                char[] pw = p.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
                Path beside = Paths.get(store).toAbsolutePath().getParent().resolve("data");
                dataDir = Files.isDirectory(beside) ? beside : Paths.get("stubs/server/data");
                loadAll();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    ks.load(in, pw);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pw);
                SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.createContext("/", StubServer::dispatch);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
                // The dispatcher thread inherits daemon status from the thread that starts it.
                Thread starter = new Thread(server::start, "stub-server-start");
                starter.setDaemon(true);
                starter.start();
                starter.join();
                p.put(RESET, (Runnable) StubServer::loadMutable);
                p.put(STARTED, server);
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
    }

    /** Shared map of handlers ("host/path" or "/path") that answer instead of the computed routes. */
    @SuppressWarnings("unchecked")
    public static Map<String, HttpHandler> overrides() {
        Properties p = System.getProperties();
        synchronized (p) {
            Object m = p.get(OVERRIDES);
            if (m == null) p.put(OVERRIDES, m = new ConcurrentHashMap<String, HttpHandler>());
            return (Map<String, HttpHandler>) m;
        }
    }

    /** Forgets in-memory registrations and deletions: stories and users are read again from the files. */
    public static void reset() {
        Object r = System.getProperties().get(RESET);
        if (r instanceof Runnable) ((Runnable) r).run();
    }

    /** Sends a complete response (for override handlers too). */
    public static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void reply(HttpExchange ex, String contentType, String body) throws IOException {
        reply(ex, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- dispatch

    private static void dispatch(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath();
            Map<String, HttpHandler> o = overrides();
            HttpHandler h = o.getOrDefault(host + path, o.get(path));
            if (h != null) {
                h.handle(ex);
            } else if (!route(ex, host, path, params(ex.getRequestURI().getRawQuery()))) {
                reply(ex, 404, TEXT, ("no stub for " + host + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                reply(ex, 500, TEXT, String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    /** Answers a computed route; false when there is none (404). */
    private static boolean route(HttpExchange ex, String host, String path, Map<String, String> q) throws IOException {
        List<Div> page = pages.get(host + path);
        if (page != null) {
            StringBuilder b = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body>\n");
            for (Div d : page) b.append("<div id=\"").append(html(d.id())).append("\">").append(html(d.text())).append("</div>\n");
            reply(ex, HTML, b.append("</body></html>\n").toString());
            return true;
        }
        Matcher m;
        switch (host) {
            case "www.crest-site.example":
                switch (path) {
                    case "/mapp/kamonAccessDailyJSON.htm":
                        reply(ex, JSON, "{\"list\":" + upperRanking(daily()) + "}");
                        return true;
                    case "/mapp/kamonAccessMonthlyJSON.htm":
                        reply(ex, JSON, "{\"list\":" + upperRanking(monthly()) + "}");
                        return true;
                    case "/mapp/kamonAccessJSON.htm":
                        reply(ex, JSON, "{\"listDaily\":" + upperRanking(daily()) + ",\"listMonthly\":" + upperRanking(monthly()) + "}");
                        return true;
                    case "/mapp/kamonHalfYearAccessJSON.htm":
                        reply(ex, JSON, halfYearList());
                        return true;
                    case "/mapp/kamonHalfYearAccessRankingJSON.htm":
                        reply(ex, JSON, halfYearRanking(q.get("id")));
                        return true;
                    case "/mapp/kamonSearchJSON.htm":
                        reply(ex, JSON, search(q.getOrDefault("keyword", ""), q.get("genre")));
                        return true;
                    case "/mapp/kamonYuraiListJSON.htm":
                        reply(ex, JSON, yuraiList(q));
                        return true;
                    case "/mapp/kamonYuraiDelete.htm":
                        reply(ex, TEXT, yuraiDelete(q.get("id"), q.get("email"), q.get("hashedPassword")));
                        return true;
                    case "/mapp/userRegist.htm":
                        reply(ex, TEXT, userRegist(q.get("email"), q.get("hashedPassword"), q.get("isPremium")));
                        return true;
                    default:
                        m = Pattern.compile("/images/kamon/(\\d{1,9})\\.png").matcher(path);
                        if (m.matches() && kamon.containsKey(Integer.parseInt(m.group(1)))) {
                            int id = Integer.parseInt(m.group(1));
                            reply(ex, 200, "image/png", image(120, 120, hue(id * 37), "circle", "png"));
                            return true;
                        }
                        return false;
                }
            case "images-host.example":
                m = Pattern.compile("/images/kamonYurai/(\\d{1,9})\\.jpg").matcher(path);
                if (m.matches()) {
                    Story s = story(Integer.parseInt(m.group(1)));
                    if (s != null && s.hasImage()) {
                        reply(ex, 200, "image/jpeg", image(160, 160, hue(s.id() * 53), "square", "jpg"));
                        return true;
                    }
                }
                return false;
            case "www.notice.example":
            case "www.banner-host.example":
                m = Pattern.compile("/images/(banner|popup)/([A-Za-z0-9_.-]+)\\.png").matcher(path);
                if (!m.matches()) return false;
                boolean banner = m.group(1).equals("banner");
                reply(ex, 200, "image/png", image(banner ? 320 : 300, banner ? 50 : 300,
                        hue(Math.floorMod(m.group(2).hashCode(), 360)), "fill", "png"));
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- rankings

    private static String latestDate() {
        return access.stream().map(Access::date).max(String::compareTo).orElse("");
    }

    private static List<Map.Entry<Integer, Long>> daily() {
        String latest = latestDate();
        return rank(d -> d.equals(latest));
    }

    private static List<Map.Entry<Integer, Long>> monthly() {
        String month = latestDate().substring(0, Math.min(6, latestDate().length()));
        return rank(d -> d.startsWith(month));
    }

    /** Crests with their summed counts over the dates that pass, count desc then id asc. */
    private static List<Map.Entry<Integer, Long>> rank(Predicate<String> dates) {
        Map<Integer, Long> sum = new HashMap<>();
        for (Access a : access) {
            if (dates.test(a.date()) && kamon.containsKey(a.kamonId())) sum.merge(a.kamonId(), a.count(), Long::sum);
        }
        List<Map.Entry<Integer, Long>> list = new ArrayList<>(sum.entrySet());
        list.sort(Comparator.comparing((Map.Entry<Integer, Long> e) -> -e.getValue()).thenComparing(Map.Entry::getKey));
        return list;
    }

    private static String upperRanking(List<Map.Entry<Integer, Long>> ranked) {
        return rankingRows(ranked, "RANK", "KAMONID", "KAMONNAME");
    }

    private static String rankingRows(List<Map.Entry<Integer, Long>> ranked, String rank, String id, String name) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ranked.size(); i++) {
            int k = ranked.get(i).getKey();
            rows.add(obj(rank, String.valueOf(i + 1), id, String.valueOf(k), name, kamon.get(k).name()));
        }
        return arr(rows);
    }

    /** Half years and years present in access.tsv, newest first; a period's id is size - position. */
    private static List<Period> periods() {
        TreeSet<String> halves = new TreeSet<>();
        TreeSet<String> years = new TreeSet<>();
        for (Access a : access) {
            String y = a.date().substring(0, 4);
            years.add(y);
            halves.add(y + (Integer.parseInt(a.date().substring(4, 6)) <= 6 ? "1" : "2"));
        }
        List<Period> list = new ArrayList<>();
        for (String h : halves) {
            String y = h.substring(0, 4);
            boolean first = h.endsWith("1");
            list.add(new Period(0, y + "年" + (first ? "上" : "下") + "半期", y + (first ? "0101" : "0701"), y + (first ? "0630" : "1231")));
        }
        for (String y : years) list.add(new Period(1, y + "年", y + "0101", y + "1231"));
        list.sort(Comparator.comparing(Period::to).reversed().thenComparing(Period::kind));
        return list;
    }

    private static String halfYearList() {
        List<Period> ps = periods();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ps.size(); i++) {
            Period p = ps.get(i);
            rows.add(obj("ranking", String.valueOf(ps.size() - i), "rankingName", p.name(),
                    "comments", slash(p.from()) + "〜" + slash(p.to()) + "のアクセス数"));
        }
        return "{\"list\":" + arr(rows) + "}";
    }

    private static String halfYearRanking(String idParam) {
        List<Period> ps = periods();
        int id = toInt(idParam, -1);
        if (id < 1 || id > ps.size()) return "{\"list\":[]}";
        Period p = ps.get(ps.size() - id);
        return "{\"list\":" + rankingRows(rank(d -> d.compareTo(p.from()) >= 0 && d.compareTo(p.to()) <= 0),
                "rank", "kamonId", "kamonName") + "}";
    }

    // ---------------------------------------------------------------- crests and stories

    private static boolean anyGenre(String genre) {
        return genre == null || genre.isEmpty() || genre.equals("0");
    }

    private static String search(String keyword, String genre) {
        List<String> rows = new ArrayList<>();
        for (Kamon k : kamon.values()) {
            if (k.name().contains(keyword) && (anyGenre(genre) || String.valueOf(k.genre()).equals(genre))) {
                rows.add(obj("KAMONID", String.valueOf(k.id()), "KAMONNAME", k.name()));
            }
        }
        return "{\"list\":" + arr(rows) + "}";
    }

    private static String yuraiList(Map<String, String> q) {
        String keyword = q.getOrDefault("keyword", "");
        String genre = q.get("genre");
        boolean withImages = !"false".equals(q.get("kamonYuraiImageContain"));
        int page = Math.max(1, toInt(q.get("page"), 1));
        List<Story> hits = new ArrayList<>();
        synchronized (LOCK) {
            for (Story s : stories) {
                Kamon k = kamon.get(s.kamonId());
                boolean genreOk = anyGenre(genre) || (s.kamonId() != 0 && k != null && String.valueOf(k.genre()).equals(genre));
                boolean keywordOk = s.myoji().contains(keyword) || s.kamonName().contains(keyword) || s.comment().contains(keyword);
                if (genreOk && keywordOk && (withImages || s.kamonId() != 0)) hits.add(s);
            }
        }
        hits.sort(Comparator.comparingLong(Story::createdMillis).thenComparingInt(Story::id).reversed());
        List<String> rows = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(hits.size(), page * PAGE_SIZE); i++) {
            Story s = hits.get(i);
            rows.add(obj("id", String.valueOf(s.id()), "myoji", s.myoji(), "kamonId", String.valueOf(s.kamonId()),
                    "kamonName", s.kamonName(), "prefectureId", String.valueOf(s.prefectureId()), "comment", s.comment(),
                    "createdDate", String.valueOf(s.createdMillis()), "nickname", s.nickname()));
        }
        return "{\"list\":" + arr(rows) + "}";
    }

    private static Story story(int id) {
        synchronized (LOCK) {
            for (Story s : stories) if (s.id() == id) return s;
            return null;
        }
    }

    private static String yuraiDelete(String id, String email, String hashedPassword) {
        synchronized (LOCK) {
            Story s = story(toInt(id, -1));
            String[] user = email == null ? null : users.get(email);
            if (s == null || !s.email().equals(email) || user == null || !user[0].equals(hashedPassword)) return "fail";
            stories.remove(s);
            return "success";
        }
    }

    private static String userRegist(String email, String hashedPassword, String isPremium) {
        synchronized (LOCK) {
            if (email == null || email.isEmpty() || users.containsKey(email)) return "fail";
            users.put(email, new String[] {hashedPassword == null ? "" : hashedPassword, isPremium == null ? "" : isPremium});
            return "success";
        }
    }

    // ---------------------------------------------------------------- data files

    private static void loadAll() throws IOException {
        kamon.clear();
        access.clear();
        pages.clear();
        for (String[] r : rows("kamon.tsv", 3)) {
            int id = Integer.parseInt(r[0]);
            kamon.put(id, new Kamon(id, r[1], Integer.parseInt(r[2])));
        }
        for (String[] r : rows("access.tsv", 3)) access.add(new Access(r[0], Integer.parseInt(r[1]), Long.parseLong(r[2])));
        for (String[] r : rows("pages.tsv", 3)) pages.computeIfAbsent(r[0], k -> new ArrayList<>()).add(new Div(r[1], r[2]));
        loadMutable();
    }

    /** (Re)reads the data that requests can change: stories and users. */
    private static void loadMutable() {
        try {
            List<Story> st = new ArrayList<>();
            for (String[] r : rows("yurai.tsv", 10)) {
                long millis = LocalDateTime.parse(r[7], CREATED).atZone(TOKYO).toInstant().toEpochMilli();
                st.add(new Story(Integer.parseInt(r[0]), r[1], r[2], r[3], Integer.parseInt(r[4]), r[5],
                        Integer.parseInt(r[6]), millis, r[8].equals("1"), r[9]));
            }
            Map<String, String[]> us = new HashMap<>();
            for (String[] r : rows("users.tsv", 3)) us.put(r[0], new String[] {r[1], r[2]});
            synchronized (LOCK) {
                stories.clear();
                stories.addAll(st);
                users.clear();
                users.putAll(us);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rows of a data file: '#' lines and blank lines skipped, split on tabs, exactly n columns. */
    private static List<String[]> rows(String file, int n) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve(file), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] r = line.split("\t", -1);
            if (r.length != n) throw new IOException(file + ": expected " + n + " columns: " + line);
            out.add(r);
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    /** Decoded query parameters (first occurrence wins). */
    private static Map<String, String> params(String rawQuery) {
        Map<String, String> m = new HashMap<>();
        if (rawQuery == null) return m;
        for (String kv : rawQuery.split("&")) {
            if (kv.isEmpty()) continue;
            String[] a = kv.split("=", 2);
            m.putIfAbsent(URLDecoder.decode(a[0], StandardCharsets.UTF_8),
                    a.length > 1 ? URLDecoder.decode(a[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    private static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static String slash(String yyyyMMdd) {
        return yyyyMMdd.substring(0, 4) + "/" + yyyyMMdd.substring(4, 6) + "/" + yyyyMMdd.substring(6);
    }

    /** JSON object of string values from key, value, key, value, ... */
    private static String obj(String... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            b.append(i == 0 ? "" : ",").append(quote(kv[i])).append(':').append(quote(kv[i + 1]));
        }
        return b.append('}').toString();
    }

    private static String arr(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static Color hue(int degrees) {
        return Color.getHSBColor(Math.floorMod(degrees, 360) / 360f, 0.7f, 0.85f);
    }

    /** A placeholder picture: white with a filled circle or square, or filled with the colour. */
    private static byte[] image(int w, int h, Color color, String shape, String format) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.setColor(color);
            int pad = Math.min(w, h) / 12;
            switch (shape) {
                case "circle": g.fillOval(pad, pad, w - 2 * pad, h - 2 * pad); break;
                case "square": g.fillRect(pad, pad, w - 2 * pad, h - 2 * pad); break;
                default: g.fillRect(0, 0, w, h);
            }
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, format, out)) throw new IOException("no ImageIO writer for " + format);
        return out.toByteArray();
    }
}
