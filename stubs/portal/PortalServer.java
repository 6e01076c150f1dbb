/*
 * Stand-in for the portal servers of the reading client (usr.books.example, wap.bookportal.example,
 * library.example, files / forum / news / update hosts, ...), for tests and demos only.
 *
 * The emulator's JVM runs with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so every request
 * of the program arrives here as a proxy request with an absolute URL, or (gateway mode, see
 * DownloadTask.openConnection) as http://10.0.0.172:80/<path> with X-Online-Host naming the host.
 * Answers are computed from the request and the files in the data folder (users.txt, books.txt,
 * books/*.txt, pages.txt, posts.txt, mail.txt; written: users, posts, mail, notes, feedback,
 * uploads). It never connects anywhere. Request signatures (bm=) are not checked.
 *
 * Start: java -cp <dir> PortalServer <port> <datadir>   (prints one line when ready)
 * In-process: PortalServer s = PortalServer.start(port, dataDir); ... s.stop();   (port 0 = any free)
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class PortalServer {
    static final String PORTAL = "http://wap.bookportal.example/";
    static final String USR = "http://usr.books.example/api/";
    static final String LIB = "http://library.example/api/";
    static final String FILES = "http://files.bookportal.example/";
    static final int PAGE_SIZE = 5;
    /** Results per search.j page: small, so a word in a few catalogue books already gives two pages. */
    static final int SEARCH_PAGE = 3;
    /** Failed logins of one account before a captcha is asked. */
    static final int CAPTCHA_AFTER = 2;

    /** One line per request on stdout (main turns it on). */
    public static boolean verbose = false;

    private final ServerSocket server;
    private final File dir;
    private final Object fileLock = new Object();
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();   // sid -> user id
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();   // login id -> failed logins
    private final Map<String, String> captchas = new ConcurrentHashMap<>();    // login id -> expected code
    private final Map<String, Integer> views = new ConcurrentHashMap<>();      // book id -> page views
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();  // book id -> downloads
    private final Random random = new Random();

    private PortalServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::acceptLoop, "portal-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static PortalServer start(int port, File dataDir) throws IOException {
        if (!new File(dataDir, "books.txt").isFile()) {
            throw new IOException("not a portal data folder: " + dataDir);
        }
        return new PortalServer(port, dataDir);
    }

    public int getPort() { return server.getLocalPort(); }

    public void stop() {
        try { server.close(); } catch (IOException e) { /* already closed */ }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java PortalServer <port> <datadir>");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        verbose = true;
        PortalServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("PortalServer ready on 127.0.0.1:" + s.getPort() + " (data " + new File(args[1]).getAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP plumbing

    static final class Req {
        String method, host, path, query = "";
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> params = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String p(String key) { return params.get(key); }

        String p(String key, String def) {
            String v = params.get(key);
            return v == null ? def : v;
        }
    }

    static final class Resp {
        int code = 200;
        String type = "text/plain; charset=UTF-8";
        byte[] body;
        /** Set for files: sent 128 bytes every 300 ms, as over a phone line, so a download can be paused. */
        boolean slow;
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> handle(s), "portal-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) { /* closed by stop() */ }
        }
    }

    private void handle(Socket sock) {
        try (Socket s = sock) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] parts = line.split(" ");
            Req r = new Req();
            r.method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";
            for (String h; (h = readLine(in)) != null && !h.isEmpty();) {
                int c = h.indexOf(':');
                if (c > 0) r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
            r.body = readBody(in, r.headers);
            String rest = target;
            if (target.regionMatches(true, 0, "http://", 0, 7)) {
                int slash = target.indexOf('/', 7);
                r.host = slash < 0 ? target.substring(7) : target.substring(7, slash);
                rest = slash < 0 ? "/" : target.substring(slash);
            }
            if (r.headers.containsKey("x-online-host")) {
                r.host = r.headers.get("x-online-host");
            } else if (r.host == null) {
                r.host = r.headers.getOrDefault("host", "");
            }
            r.host = r.host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            int q = rest.indexOf('?');
            r.path = q < 0 ? rest : rest.substring(0, q);
            r.query = q < 0 ? "" : rest.substring(q + 1);
            // "?" inside the query separates too: downloads come as .../b01.txt?y=b?byid=80001&...
            for (String pair : r.query.replace('?', '&').split("&")) {
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (!k.isEmpty() && !r.params.containsKey(k)) r.params.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            Resp resp;
            try {
                resp = route(r);
            } catch (Exception e) {
                e.printStackTrace();
                resp = text(500, "stand-in error: " + e);
            }
            if (verbose) {
                System.out.println(r.method + " " + r.host + r.path + (r.query.isEmpty() ? "" : "?" + r.query)
                        + (r.headers.containsKey("range") ? " Range: " + r.headers.get("range") : "")
                        + " -> " + resp.code + " " + resp.body.length + "b" + (r.headers.containsKey("x-online-host") ? " (via gateway)" : ""));
            }
            OutputStream out = s.getOutputStream();
            StringBuilder head = new StringBuilder("HTTP/1.1 " + resp.code + " " + reason(resp.code) + "\r\n");
            head.append("Content-Type: ").append(resp.type).append("\r\n");
            head.append("Content-Length: ").append(resp.body.length).append("\r\n");
            for (Map.Entry<String, String> h : resp.headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            for (int i = 0, n = resp.slow ? 128 : resp.body.length; !"HEAD".equals(r.method) && i < resp.body.length; i += n) {
                out.write(resp.body, i, Math.min(n, resp.body.length - i));
                if (resp.slow) {
                    out.flush();
                    try { Thread.sleep(300); } catch (InterruptedException e) { return; }
                }
            }
            out.flush();
        } catch (IOException e) { /* client went away */ }
    }

    private static String reason(int code) {
        return code == 200 ? "OK" : code == 206 ? "Partial Content" : code == 404 ? "Not Found" : code == 416 ? "Range Not Satisfiable" : "Error";
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') b.write(c);
        }
        return c == -1 && b.size() == 0 ? null : new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (String size; (size = readLine(in)) != null;) {
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    readLine(in);
                    break;
                }
                b.write(readN(in, n));
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            b.write(readN(in, Integer.parseInt(headers.get("content-length"))));
        }
        return b.toByteArray();
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        int got = 0;
        for (int r; got < n && (r = in.read(buf, got, n - got)) > 0;) got += r;
        return got == n ? buf : java.util.Arrays.copyOf(buf, got);
    }

    /** %XX and '+' decoding; raw bytes (ISO-8859-1 chars) pass through, the result is read as UTF-8. */
    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && isHex(s, i + 1, 2)) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                b.write(' ');
            } else {
                b.write(c & 0xff);
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    static String encode(String s) {
        try { return java.net.URLEncoder.encode(s, "UTF-8"); } catch (IOException e) { return s; }
    }

    private static boolean isHex(String s, int from, int n) {
        if (from + n > s.length()) return false;
        for (int i = from; i < from + n; i++) if (Character.digit(s.charAt(i), 16) < 0) return false;
        return true;
    }

    /** search.j and retailBookServlet send the keyword as plain hex of its UTF-8 bytes (RecordStorage.toHex). */
    static String unhex(String s) {
        if (s == null || s.isEmpty() || s.length() % 2 != 0 || !isHex(s, 0, s.length())) return s == null ? "" : s;
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return new String(b, StandardCharsets.UTF_8);
    }

    static String toHex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) b.append(String.format("%02X", x & 0xff));
        return b.toString();
    }

    static Resp text(int code, String s) {
        Resp r = new Resp();
        r.code = code;
        r.body = s.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    static Resp bytes(String type, byte[] b) {
        Resp r = new Resp();
        r.type = type;
        r.body = b;
        return r;
    }

    // ------------------------------------------------------------------ data files

    /** Rows of a tab-separated UTF-8 file; '#' lines and blank lines are skipped. */
    List<String[]> rows(String name) {
        List<String[]> out = new ArrayList<>();
        synchronized (fileLock) {
            File f = new File(dir, name);
            if (!f.isFile()) return out;
            try {
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty() && !line.startsWith("#")) out.add(line.split("\t", -1));
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return out;
    }

    void append(String name, String... cols) {
        StringBuilder b = new StringBuilder();
        for (String c : cols) b.append(c.replaceAll("[\t\r\n]+", " ")).append('\t');
        b.setCharAt(b.length() - 1, '\n');
        synchronized (fileLock) {
            try {
                Files.write(new File(dir, name).toPath(), b.toString().getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Rewrites one column of the rows whose first column is key (comments and other rows kept). */
    void update(String name, String key, int col, String value) {
        synchronized (fileLock) {
            try {
                File f = new File(dir, name);
                StringBuilder b = new StringBuilder();
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    String[] c = line.split("\t", -1);
                    if (!line.startsWith("#") && c[0].equals(key) && c.length > col) {
                        c[col] = value;
                        line = String.join("\t", c);
                    }
                    b.append(line).append('\n');
                }
                Files.write(f.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    String[] row(String file, String kind, String id) {
        for (String[] r : rows(file)) {
            if ((kind == null || r[0].equals(kind)) && (id == null || r[kind == null ? 0 : 1].equals(id))) return r;
        }
        return null;
    }

    List<String[]> pages(String kind) {
        List<String[]> out = new ArrayList<>();
        for (String[] r : rows("pages.txt")) if (r[0].equals(kind)) out.add(r);
        return out;
    }

    // books.txt columns
    static final int B_ID = 0, B_CH = 1, B_TITLE = 2, B_AUTHOR = 3, B_FREE = 4, B_RATING = 5, B_DATE = 6, B_FILE = 7, B_PRICE = 8, B_INTRO = 9;

    List<String[]> books() { return rows("books.txt"); }
    String[] book(String id) { return id == null ? null : row("books.txt", null, id); }
    byte[] bookBytes(String[] b) throws IOException { return Files.readAllBytes(new File(dir, "books/" + b[B_FILE]).toPath()); }
    /** users.txt: id, name, md5, date. Matches the id or the nickname. */
    String[] user(String idOrName) {
        if (idOrName == null || idOrName.isEmpty()) return null;
        for (String[] u : rows("users.txt")) if (u[0].equals(idOrName) || u[1].equals(idOrName)) return u;
        return null;
    }

    /** The caller: the session of the JSESSIONID cookie, else the byid parameter every page request carries. */
    String[] caller(Req r) {
        Integer id = sessions.get(sid(r));
        return id != null ? user(String.valueOf(id)) : user(r.p("byid"));
    }

    static String sid(Req r) {
        String c = r.headers.getOrDefault("cookie", "");
        int i = c.indexOf("JSESSIONID=");
        return i < 0 ? "" : c.substring(i + 11).split(";")[0].trim();
    }

    static String today() { return new SimpleDateFormat("yyyy-MM-dd").format(new Date()); }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ------------------------------------------------------------------ routing

    Resp route(Req r) throws Exception {
        String p = r.path;
        String last = p.substring(p.lastIndexOf('/') + 1);
        switch (last) {
            case "login.j": return login(r);
            case "signup.j": return signup(r);
            case "logout.j": return logout(r);
            case "captcha.j": return captchaImage(r);
            case "tel.j":
            case "log.j": return text(200, "0:" + r.p("id", ""));
            case "search.j": return search(r);
            case "detail.j": return detail(r);
            case "dlinfo.j": return dlinfo(r);
            case "sources.j": return sources(r);
            case "cover.png": return cover(r.p("bid", ""), 60, 80);
            case "uploadbook.j": return upload(r);
            case "feedback": return feedback(r);
            case "updateServlet": return update(r);
            case "publishannotation.j": return annotation(r);
            case "indexServlet": return page(index(r));
            case "mailServlet": return mail(r);
            case "wapTopicPublish.jsp": return page(topic(r));
            case "j2meTwoServlet": return page(uploads(r));
            case "retailBookServlet": return page(retail(r));
            case "CrazyDownServlet": return page(stuff(r));
            case "bbsServlet": return page(board(r, r.p("boardid", "53")));
            case "bbsAndStoryServlet": return page(board(r, r.p("rssid", "53")));
            case "newsMainServlet": return page(news(r));
            case "mainServlet": return page(community(r));
            case "rssServlet": return page(card(r));
            default:
                Page topic = last.endsWith(".bcs") ? bcs(r, last.substring(0, last.length() - 4)) : null;
                if (topic != null) return page(topic);
                if (p.startsWith("/books/") || p.startsWith("/files/")) {
                    Resp file = download(r, p.substring(1));
                    file.slow = true;
                    return file;
                }
                return text(404, "no such page on the portal stand-in: " + r.host + p);
        }
    }

    static Resp page(Page pg) { return text(200, pg.toString()); }

    // ------------------------------------------------------------------ accounts (LoginScreen, CaptchaScreen)

    /** The reply LoginScreen.handleResponse reads: respv, body{status,text,img,id,sid,urls{telUrl,logUrl}}. */
    static Resp account(int status, String msg, String img, int id, String sid, String tel, String log) {
        String body = "{\"respv\":1,\"body\":{\"status\":" + status + ",\"text\":" + js(msg) + ",\"img\":" + js(img)
                + ",\"id\":" + id + ",\"sid\":" + js(sid) + ",\"urls\":{\"telUrl\":" + js(tel) + ",\"logUrl\":" + js(log) + "}}}";
        Resp resp = text(200, body);
        if (!sid.isEmpty()) resp.headers.put("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
        return resp;
    }

    String newSid(String old) {
        if (!old.isEmpty() && old.matches("[0-9a-f]{16}")) return old;
        return String.format("%016x", random.nextLong());
    }

    /**
     * Status codes as LoginScreen treats them: 0 logged in; -8 wrong password (the form drops the stored
     * password); -10 too many failures, the text is shown and then CaptchaScreen loads img; -2 wrong code,
     * CaptchaScreen at once; any other (-1) the text only.
     */
    Resp login(Req r) {
        String id = r.p("id", "");
        String pwd = r.p("pwd", "").toLowerCase(Locale.ROOT);
        String ret = r.p("ret");
        String sid = newSid(sid(r));
        String[] u = user(id);
        if (u == null) return account(-1, "书城号" + id + "不存在，请检查后重新输入，或注册新号码。", "", 0, "", "", "");
        int failed = failures.getOrDefault(id, 0);
        if (failed >= CAPTCHA_AFTER) {
            String img = USR + "captcha.j?for=" + encode(id) + "&n=" + (failed + random.nextInt(1000));
            if (ret == null || ret.isEmpty()) return account(-10, "密码已连续输错" + failed + "次，请输入验证码后再登录。", img, 0, sid, "", "");
            String expected = captchas.remove(id);
            if (expected == null || !expected.equalsIgnoreCase(ret.trim())) return account(-2, "验证码错误，请重新输入。", img, 0, sid, "", "");
        }
        if (!u[2].equalsIgnoreCase(pwd)) {
            failures.put(id, failed + 1);
            return account(-8, "密码错误，请重新输入。", "", 0, "", "", "");
        }
        failures.remove(id);
        sessions.put(sid, Integer.valueOf(u[0]));
        return account(0, "登录成功！欢迎你，" + u[1] + "。", "", Integer.parseInt(u[0]), sid,
                USR + "tel.j?id=" + u[0], USR + "log.j?id=" + u[0] + "&ev=login");
    }

    Resp signup(Req r) {
        String name = r.p("name", "").trim();
        String pwd = r.p("pwd", "").toLowerCase(Locale.ROOT);
        if (name.isEmpty() || name.length() > 10) return account(-1, "昵称须为1到10个字符。", "", 0, "", "", "");
        if (!pwd.matches("[0-9a-f]{32}")) return account(-1, "密码格式错误。", "", 0, "", "", "");
        int id;
        synchronized (fileLock) {
            int max = 80000;
            for (String[] u : rows("users.txt")) {
                if (u[1].equals(name)) return account(-1, "昵称“" + name + "”已被使用，请换一个。", "", 0, "", "", "");
                max = Math.max(max, Integer.parseInt(u[0]));
            }
            id = max + 1;
            append("users.txt", String.valueOf(id), name, pwd, today());
        }
        sendMail(String.valueOf(id), "0", "欢迎你，" + name + "！你的书城号是" + id + "，登录时请使用书城号和密码。");
        return account(0, "注册成功！你的书城号是" + id + "，请牢记。", "", id, "", "", "");
    }

    Resp logout(Req r) {
        String[] u = user(r.p("id"));
        sessions.remove(sid(r));
        if (u != null) sessions.values().removeIf(v -> v == Integer.parseInt(u[0]));
        return account(0, "已注销。", "", u == null ? 0 : Integer.parseInt(u[0]), "", "", "");
    }

    /**
     * Each fetch draws a new code (the refresh link of CaptchaScreen loads the same URL again). Digits
     * only: CaptchaScreen's code field takes digit keys alone (TextInputField keypad, mode 0).
     */
    Resp captchaImage(Req r) throws IOException {
        String alphabet = "23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        captchas.put(r.p("for", ""), code.toString());
        BufferedImage img = new BufferedImage(60, 22, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF0F0E0));
        g.fillRect(0, 0, 60, 22);
        g.setColor(new Color(0xB0B0C0));
        for (int i = 0; i < 4; i++) g.drawLine(random.nextInt(60), random.nextInt(22), random.nextInt(60), random.nextInt(22));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), 60 + random.nextInt(120)));
            g.drawString(String.valueOf(code.charAt(i)), 4 + i * 14, 16 + random.nextInt(4) - 2);
        }
        g.dispose();
        return png(img);
    }

    static Resp png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return bytes("image/png", b.toByteArray());
    }

    /** A cover drawn from the book's id and title length (ASCII only, no CJK font needed). */
    Resp cover(String bid, int w, int h) throws IOException {
        String[] b = book(bid);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int hue = Math.abs(bid.hashCode());
        g.setColor(Color.getHSBColor((hue % 360) / 360f, 0.45f, 0.75f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(2));
        g.drawRect(4, 4, w - 9, h - 9);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, w / 4)));
        g.drawString(bid.toUpperCase(Locale.ROOT), 8, h / 2);
        if (b != null) {
            for (int i = 0; i < Integer.parseInt(b[B_RATING]); i++) g.fillOval(8 + i * 9, h - 18, 6, 6);
        }
        g.dispose();
        return png(img);
    }

    // ------------------------------------------------------------------ search / detail JSON (BookListScreen, SearchChannelScreen)

    /** A JSON string as JsonParser reads it (no \\u escapes: its readChars fails near the end of the text). */
    static String js(String s) {
        s = s == null ? "" : s;
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "\\n").replace("\t", "\\t") + "\"";
    }

    List<String[]> match(String keyword) {
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        List<String[]> out = new ArrayList<>();
        for (String[] b : books()) {
            String all = (b[B_TITLE] + " " + b[B_AUTHOR] + " " + b[B_INTRO]).toLowerCase(Locale.ROOT);
            if (!k.isEmpty() && all.contains(k)) out.add(b);
        }
        return out;
    }

    /** {"list":[{title,author,id,url,free}],"count":pages,"page":n,"msg":...}; count 0 = nothing found. */
    Resp search(Req r) {
        String key = unhex(r.p("key", ""));
        List<String[]> found = match(key);
        int pages = (found.size() + SEARCH_PAGE - 1) / SEARCH_PAGE;
        int page = Math.max(1, Math.min(pages, parseInt(r.p("page"), 1)));
        StringBuilder list = new StringBuilder();
        for (int i = (page - 1) * SEARCH_PAGE; i < Math.min(found.size(), page * SEARCH_PAGE); i++) {
            String[] b = found.get(i);
            list.append(list.length() == 0 ? "" : ",").append("{\"title\":").append(js(b[B_TITLE]))
                    .append(",\"author\":").append(js(b[B_AUTHOR])).append(",\"id\":").append(js(b[B_ID]))
                    .append(",\"url\":").append(js(LIB + "detail.j?id=" + b[B_ID])).append(",\"free\":").append(b[B_FREE]).append('}');
        }
        String msg = found.isEmpty() ? "没有找到“" + key + "”" : "找到" + found.size() + "本与“" + key + "”有关的书";
        return text(200, "{\"list\":[" + list + "],\"count\":" + pages + ",\"page\":" + page + ",\"msg\":" + js(msg) + "}");
    }

    static int parseInt(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    /** The book detail BookListScreen.showBookDetail reads; dlurl depends on free (0 JSON, 1 portal page, 2 sources). */
    Resp detail(Req r) throws IOException {
        String[] b = book(r.p("id"));
        if (b == null) return text(404, "no book " + r.p("id"));
        String id = b[B_ID];
        views.merge(id, 1, Integer::sum);
        int free = Integer.parseInt(b[B_FREE]);
        String dl = free == 0 ? LIB + "dlinfo.j?id=" + id : PORTAL + "indexServlet?cmd=book&bid=" + id;
        StringBuilder also = new StringBuilder("{\"n\":" + js("同作者作品") + ",\"t\":1,\"u\":" + js(LIB + "search.j?key=" + toHex(b[B_AUTHOR]) + "&page=1") + "}");
        for (String[] o : books()) {
            if (o[B_CH].equals(b[B_CH]) && !o[B_ID].equals(id)) {
                also.append(",{\"n\":").append(js("《" + o[B_TITLE] + "》")).append(",\"t\":2,\"u\":").append(js(LIB + "detail.j?id=" + o[B_ID])).append('}');
            }
        }
        also.append(",{\"n\":").append(js("书城首页")).append(",\"t\":3,\"u\":").append(js(PORTAL + "indexServlet?cmd=home")).append('}');
        String json = "{\"title\":" + js(b[B_TITLE]) + ",\"author\":" + js(b[B_AUTHOR]) + ",\"type\":\"txt\",\"id\":" + js(id)
                + ",\"size\":" + bookBytes(b).length + ",\"rating\":" + b[B_RATING] + ",\"date\":" + js(b[B_DATE])
                + ",\"cov\":" + js(LIB + "cover.png?bid=" + id) + ",\"intro\":" + js(b[B_INTRO])
                + ",\"cmtnum\":" + posts(id).size() + ",\"cmt\":" + js(PORTAL + "bbsServlet?cmd=board&boardid=" + id)
                + ",\"free\":" + js(String.valueOf(free)) + ",\"dlurl\":" + js(dl)
                + ",\"readol\":" + js(PORTAL + "indexServlet?cmd=read&bid=" + id + "&p=1")
                + ",\"extsrc\":" + js(free == 2 ? LIB + "sources.j?id=" + id : "") + ",\"buyurl\":" + js("http://trade.bookshop.example/retailBookServlet?key=" + toHex(b[B_TITLE]))
                + ",\"seealso\":[" + also + "]}";
        return text(200, json);
    }

    /** The download info of a free=0 book: {title, dlurl}. */
    Resp dlinfo(Req r) {
        String[] b = book(r.p("id"));
        if (b == null) return text(404, "no book " + r.p("id"));
        return text(200, "{\"title\":" + js(b[B_TITLE]) + ",\"dlurl\":" + js(FILES + "books/" + b[B_FILE]) + "}");
    }

    /** Outside sources of a book: {"list":[{title,txt,size,downurl,readurl,type}]}; downurl+readurl are split at the second "http://". */
    Resp sources(Req r) throws IOException {
        String[] b = book(r.p("id"));
        if (b == null) return text(404, "no book " + r.p("id"));
        int size = bookBytes(b).length;
        String one = "{\"title\":" + js(b[B_TITLE]) + ",\"txt\":" + js("来源：书城文库 ") + ",\"size\":" + size
                + ",\"downurl\":" + js(FILES + "books/" + b[B_FILE]) + ",\"readurl\":" + js(PORTAL + "indexServlet?cmd=read&bid=" + b[B_ID] + "&p=1")
                + ",\"type\":\"txt\"}";
        String two = "{\"title\":" + js(b[B_TITLE] + "（书友上传）") + ",\"txt\":" + js("来源：书友交流 ") + ",\"size\":" + size
                + ",\"downurl\":" + js(FILES + "books/" + b[B_FILE]) + ",\"readurl\":" + js(PORTAL + "bbsServlet?cmd=board&boardid=" + b[B_ID])
                + ",\"type\":\"txt\"}";
        return text(200, "{\"list\":[" + one + "," + two + "]}");
    }

    /** Book and stuff files, honouring "Range: bytes=N-" as FileTransferTask sends it on resume. */
    Resp download(Req r, String rel) throws IOException {
        if (rel.contains("..")) return text(404, "bad path");
        File f = new File(dir, rel);
        if (!f.isFile()) return text(404, "no file " + rel);
        byte[] all = Files.readAllBytes(f.toPath());
        if (rel.startsWith("books/")) {
            for (String[] b : books()) if (rel.equals("books/" + b[B_FILE])) downloads.merge(b[B_ID], 1, Integer::sum);
        }
        String range = r.headers.get("range");
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            int start = parseInt(se[0], 0);
            int end = se.length > 1 && !se[1].trim().isEmpty() ? Math.min(all.length - 1, parseInt(se[1], all.length - 1)) : all.length - 1;
            if (start >= all.length || start > end) {
                Resp resp = text(416, "");
                resp.headers.put("Content-Range", "bytes */" + all.length);
                return resp;
            }
            Resp resp = bytes("text/plain", java.util.Arrays.copyOfRange(all, start, end + 1));
            resp.code = 206;
            resp.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
            return resp;
        }
        return bytes("text/plain", all);
    }

    // ------------------------------------------------------------------ uploads, feedback, update, annotations

    /**
     * Two bodies (FileTransferTask): the book form of BookUploadScreen "BN(n)..AN(n)..BC(n)..[AT1(3)jpg(size)]",
     * the cover bytes, then "AT2(k)ext(size)" and the file; or a page form (kind 29) "name=value&..." followed
     * by the file size as six hex digits and the file. Counts in (n) are characters.
     */
    Resp upload(Req r) throws IOException {
        String[] u = caller(r);
        byte[] body = r.body;
        String title = "", author = "", intro = "", ext = "txt";
        int fileAt = -1, fileLen = 0;
        if (startsWith(body, 0, "BN(")) {
            int[] pos = {0};
            Map<String, String> f = new LinkedHashMap<>();
            while (pos[0] < body.length && !startsWith(body, pos[0], "AT")) {
                String tag = new String(body, pos[0], 2, StandardCharsets.ISO_8859_1);
                pos[0] += 2;
                f.put(tag, counted(body, pos));
            }
            title = f.getOrDefault("BN", "");
            author = f.getOrDefault("AN", "");
            intro = f.getOrDefault("BC", "");
            if (startsWith(body, pos[0], "AT1")) {
                pos[0] += 3;
                counted(body, pos);
                int cover = number(body, pos);
                pos[0] += cover;                       // the cover bytes follow the whole text part
            }
            if (startsWith(body, pos[0], "AT2")) {
                pos[0] += 3;
                ext = counted(body, pos);
                fileLen = number(body, pos);
                fileAt = pos[0];
            }
        } else {
            for (int p = 0; p + 6 <= body.length && body[p] >= 32 && body[p] < 127; p++) {
                String hex = new String(body, p, 6, StandardCharsets.ISO_8859_1);
                if (isHex(hex, 0, 6) && p + 6 + Integer.parseInt(hex, 16) == body.length) {
                    Map<String, String> form = form(new String(body, 0, p, StandardCharsets.ISO_8859_1));
                    title = form.getOrDefault("title", form.getOrDefault("content", ""));
                    author = form.getOrDefault("author", "");
                    intro = form.getOrDefault("intro", "");
                    fileAt = p + 6;
                    fileLen = Integer.parseInt(hex, 16);
                    break;
                }
            }
        }
        Page pg = new Page().h("上传结果").t("上传结果");
        if (u == null || fileAt < 0 || fileAt + fileLen > body.length || title.trim().isEmpty()) {
            pg.x(u == null ? "请先登录再上传。" : "上传的数据不完整（需要书名和文件），请重新上传。");
            return page(pg.a(PORTAL + "j2meTwoServlet?cmd=upform", "重新上传").b());
        }
        File folder = new File(dir, "uploads");
        folder.mkdirs();
        String file = u[0] + "-" + System.currentTimeMillis() + "." + ext.replaceAll("[^A-Za-z0-9]", "");
        Files.write(new File(folder, file).toPath(), java.util.Arrays.copyOfRange(body, fileAt, fileAt + fileLen));
        append("uploads.txt", u[0], title, author, intro, file, String.valueOf(fileLen), today());
        pg.x("《" + title + "》上传成功（" + fileLen + "字节），请耐心等待审核。");
        return page(pg.a(PORTAL + "j2meTwoServlet?cmd=myuploadbooks&channel=ownerbook", "我上传的电子书").b());
    }

    private static boolean startsWith(byte[] b, int at, String s) {
        if (at + s.length() > b.length) return false;
        for (int i = 0; i < s.length(); i++) if (b[at + i] != s.charAt(i)) return false;
        return true;
    }

    /** "(n)" followed by n characters of UTF-8 text. */
    private static String counted(byte[] b, int[] pos) {
        int n = number(b, pos);
        int start = pos[0];
        for (int chars = 0; chars < n && pos[0] < b.length; chars++) {
            int lead = b[pos[0]] & 0xff;
            pos[0] += lead < 0x80 ? 1 : lead < 0xE0 ? 2 : lead < 0xF0 ? 3 : 4;
        }
        pos[0] = Math.min(pos[0], b.length);
        return new String(b, start, pos[0] - start, StandardCharsets.UTF_8);
    }

    private static int number(byte[] b, int[] pos) {
        int close = pos[0];
        while (close < b.length && b[close] != ')') {
            close++;
        }
        int n = parseInt(new String(b, pos[0] + 1, Math.max(0, close - pos[0] - 1), StandardCharsets.ISO_8859_1), 0);
        pos[0] = close + 1;
        return n;
    }

    static Map<String, String> form(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && !m.containsKey(pair.substring(0, eq))) m.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return m;
    }

    /** FeedbackScreen posts cmt=&email=&...; its render counts any reply containing "1:" as success. */
    Resp feedback(Req r) {
        Map<String, String> f = form(new String(r.body, StandardCharsets.ISO_8859_1));
        String cmt = f.getOrDefault("cmt", "").trim();
        if (cmt.isEmpty()) return text(200, "0:反馈内容为空");
        append("feedback.txt", today(), f.getOrDefault("byid", r.p("byid", "")), f.getOrDefault("email", ""), cmt);
        return text(200, "1:感谢你的反馈");
    }

    /**
     * UpdateChecker: {"if":"0"|"1",pubid,ntoe,updateurl}, "1" when pages.txt names a newer build than the
     * request's bbid. f=gridset / f=j1updata answer the two downloads the page control record m 0010 asks for.
     */
    Resp update(Req r) throws IOException {
        String[] v = pages("version").isEmpty() ? new String[]{"version", "10007", "1.0.7", "|"} : pages("version").get(0);
        String[] notes = v[3].split("\\|", 2);
        String url = notes.length > 1 ? notes[1] : "";
        String f = r.p("f", "");
        if (f.equals("gridset")) {
            File g = new File(dir, "gridset.json");
            return g.isFile() ? bytes("text/plain; charset=UTF-8", Files.readAllBytes(g.toPath())) : text(404, "no gridset.json");
        }
        if (f.equals("j1updata")) return text(200, "all=" + url + "]");
        boolean newer = parseInt(v[1], 0) > parseInt(r.p("bbid"), 0);
        return text(200, "{\"if\":\"" + (newer ? 1 : 0) + "\",\"pubid\":" + js(v[2]) + ",\"ntoe\":" + js(notes[0])
                + ",\"updateurl\":" + js(url) + "}");
    }

    /** NoteScreen.parser2: {reason,url,syncresult,syncreson,bindurl}; success only with the exact reason text. */
    Resp annotation(Req r) {
        Map<String, String> f = form(new String(r.body, StandardCharsets.ISO_8859_1));
        String[] u = caller(r);
        String anno = f.getOrDefault("anno", "").trim();
        String reason;
        if (u == null) {
            reason = "请先登录。";
        } else if (anno.isEmpty()) {
            reason = "书摘内容不能为空。";
        } else {
            append("notes.txt", u[0], today(), f.getOrDefault("bookname", ""), f.getOrDefault("author", ""), anno, f.getOrDefault("tags", ""));
            reason = "您的书摘发布成功.";
        }
        int sync = "1".equals(f.get("sync2microblog")) ? 1 : 0;
        return text(200, "{\"reason\":" + js(reason) + ",\"url\":" + js(PORTAL + "indexServlet?cmd=notes")
                + ",\"syncresult\":" + sync + ",\"syncreson\":" + js(sync == 1 ? "你还没有绑定微博" : "")
                + ",\"bindurl\":" + js(PORTAL + "wapTopicPublish.jsp?tid=168") + "}");
    }

    // ------------------------------------------------------------------ portal pages (MessageParser markup)

    static String stars(String rating) {
        int n = parseInt(rating, 0);
        return "★★★★★".substring(0, n) + "☆☆☆☆☆".substring(n);
    }

    static String bookUrl(String id) { return PORTAL + "indexServlet?cmd=book&bid=" + id; }
    Page head(String title) { return new Page().h(title).t(title); }
    /** indexServlet: cmd=home (with cid, the channel openUrl asked for, or the link's own channel), channel, book, dl, read, find, pic, card, shelf, chpwd, notes. */
    Page index(Req r) throws IOException {
        String cmd = r.p("cmd", "home");
        switch (cmd) {
            case "home": {
                String cid = r.p("cid", r.p("channel", ""));
                Page pg = cid.isEmpty() ? home(r) : channelByName(r, cid);
                // mailbox poll for a logged-in caller on every home page (openUrl asks cmd=home with a channel):
                // SyncTask reads the count from mailServlet?cmd=count, the box opens mailServlet?cmd=box
                if (caller(r) != null) pg.M(60, 600, PORTAL + "mailServlet?cmd=count", PORTAL + "mailServlet?cmd=box");
                return pg;
            }
            case "channel": return channel(r, r.p("cid", "1"), parseInt(r.p("p"), 1));
            case "book": return bookPage(r);
            case "dl": return dlPage(r);
            case "read": return read(r);
            case "find": return find(r);
            case "pic": return pictures();
            case "card": return head("推荐卡片").x("稍等片刻，书城会弹出一张推荐卡片（约10-20秒）。")
                    .N(1, 2, 5, "http://wap.service.example/rssServlet?cmd=card").a(PORTAL + "indexServlet?cmd=home", "返回首页");
            case "shelf": return shelf(r);
            case "chpwd": return chpwd(r);
            case "notes": return notes(r);
            default: return head("书城").x("没有这个页面：" + cmd).a(PORTAL + "indexServlet?cmd=home", "返回首页");
        }
    }

    Page home(Req r) {
        String[] u = caller(r);
        Page pg = head("书城首页");
        String[] grid = row("pages.txt", "gridset", null);
        String[] ver = row("pages.txt", "version", null);
        if (grid != null && ver != null && new File(dir, "gridset.json").isFile()) {
            // page control m 0010: a newer grid set (or app build) makes the client fetch updateServlet?...&f=gridset
            pg.m16(parseInt(grid[1], 0), parseInt(ver[1], 0), "all", "http://www.bookapp.example/update/updateServlet?cmd=grid&f=");
        }
        List<String[]> all = books();
        pg.x(u != null ? u[1] + "，你好！今天是" + today() + "。" : "欢迎光临书城！登录后可以下载图书和参与社区。").style(0x81, 0x99CCFF);
        pg.x("【频道】");
        for (String[] c : pages("channel")) {
            int n = 0;
            for (String[] b : all) n += b[B_CH].equals(c[1]) ? 1 : 0;
            pg.a(PORTAL + "indexServlet?cmd=channel&cid=" + c[1], c[2] + "（" + n + "本）");
        }
        pg.x("【新书上架】");
        all.sort(Comparator.comparing((String[] b) -> b[B_DATE]).reversed());
        for (int i = 0; i < Math.min(3, all.size()); i++) {
            pg.a(bookUrl(all.get(i)[B_ID]), "《" + all.get(i)[B_TITLE] + "》" + all.get(i)[B_AUTHOR]).icons(1);
        }
        pg.x("【服务】");
        pg.a(PORTAL + "indexServlet?cmd=find", "搜索图书").a(PORTAL + "indexServlet?cmd=pic", "封面欣赏")
                .a(PORTAL + "indexServlet?cmd=card", "推荐卡片").a(PORTAL + "mainServlet?cmd=home&channel=garden", "书友社区")
                .a(PORTAL + "newsMainServlet?cmd=news&channel=news", "书城资讯")
                .a("http://files.example/CrazyDownServlet?cmd=stuff&type=myplattype&tpid=2", "软件大全");
        if (u != null) pg.a(PORTAL + "mailServlet?cmd=box", "我的信箱（" + unread(u[0]) + "封未读）").a(PORTAL + "indexServlet?cmd=chpwd", "修改密码");
        pg.A("http://wap.bookportal.example/wapTopicPublish.jsp?tid=142", "客服与帮助（手机浏览器）");
        return pg.x("共" + all.size() + "本书，" + rows("users.txt").size() + "位书友。");
    }

    /** openUrl always asks for the home page with cid = what followed "channel=" in the URL it was given. */
    Page channelByName(Req r, String cid) throws IOException {
        cid = cid.split("&")[0];
        if (row("pages.txt", "channel", cid) != null) return channel(r, cid, 1);
        switch (cid) {
            case "news": return news(r);
            case "garden": return community(r);
            case "pic": return pictures();
            case "ownerbook": return uploads(r);
            case "phonebbs": return board(r, "3478");
            case "phonegroup": return board(r, "3479");
            case "keyflip":
            case "keynormal": // page control m 0011: the client flips its key setting when the flag differs
                return head("按键设置").m17(cid.equals("keyflip")).x(cid.equals("keyflip") ? "已请求对调左右软键。" : "已请求恢复默认软键。");
            default:
                Page pg = bcs(r, cid);
                return pg != null ? pg : home(r).x("（频道“" + cid + "”不存在，已显示首页）");
        }
    }

    Page channel(Req r, String cid, int page) {
        String[] c = row("pages.txt", "channel", cid);
        List<String[]> list = new ArrayList<>();
        for (String[] b : books()) if (b[B_CH].equals(cid)) list.add(b);
        Page pg = head(c == null ? "频道" + cid : c[2]);
        if (c != null) pg.x(c[3]);
        return listBooks(pg, list, page, PORTAL + "indexServlet?cmd=channel&cid=" + cid);
    }

    /** Book links, PAGE_SIZE per page; the next-page link is preloaded (record O 03). */
    Page listBooks(Page pg, List<String[]> list, int page, String baseUrl) {
        int pages = Math.max(1, (list.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        page = Math.max(1, Math.min(page, pages));
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(list.size(), page * PAGE_SIZE); i++) {
            String[] b = list.get(i);
            pg.a(bookUrl(b[B_ID]), "《" + b[B_TITLE] + "》" + b[B_AUTHOR] + " " + stars(b[B_RATING]));
        }
        if (list.isEmpty()) pg.x("暂无图书。");
        if (page < pages) pg.a(baseUrl + "&p=" + (page + 1), "下一页").O(3);
        if (page > 1) pg.a(baseUrl + "&p=" + (page - 1), "上一页");
        return pg.x("第" + page + "/" + pages + "页").b();
    }

    Page bookPage(Req r) throws IOException {
        String[] b = book(r.p("bid"));
        if (b == null) return head("图书").x("没有这本书：" + r.p("bid", "")).b();
        String id = b[B_ID];
        views.merge(id, 1, Integer::sum);
        String[] c = row("pages.txt", "channel", b[B_CH]);
        Page pg = head("《" + b[B_TITLE] + "》");
        pg.p(60, 80, "image/png", LIB + "cover.png?bid=" + id, b[B_TITLE]);
        pg.x("作者：" + b[B_AUTHOR] + "\n分类：" + (c == null ? b[B_CH] : c[2]) + "\n评分：" + stars(b[B_RATING])
                + "\n大小：" + bookBytes(b).length + "字节\n上架：" + b[B_DATE] + "\n浏览" + views.get(id) + "次，下载" + downloads.getOrDefault(id, 0) + "次");
        pg.x(b[B_INTRO]).style(0x80, 0xFFFFCC);
        pg.B(PORTAL + "indexServlet?cmd=dl&bid=" + id, "《" + b[B_TITLE] + "》全本");
        pg.a(PORTAL + "indexServlet?cmd=read&bid=" + id + "&p=1", "在线阅读");
        pg.a(PORTAL + "indexServlet?cmd=shelf&bid=" + id, "加入书架");
        pg.a(PORTAL + "bbsServlet?cmd=board&boardid=" + id, "书评（" + posts(id).size() + "）");
        pg.a("http://trade.bookshop.example/retailBookServlet?key=" + toHex(b[B_TITLE]), "购买纸质书");
        List<String[]> sms = pages("sms");
        if (!sms.isEmpty()) {
            pg.x(sms.get(0)[3]).E(sms.get(0)[1], "DY" + id);
            pg.x(sms.get(0)[1]).S().D("把本书推荐给好友");
        }
        return pg.b();
    }

    /** The download record F stops the page and opens the download form (a URL without '?', as MessageParser wants). */
    Page dlPage(Req r) {
        String[] b = book(r.p("bid"));
        if (b == null) return head("下载").x("没有这本书：" + r.p("bid", "")).b();
        return head("下载").F(FILES + "books/" + b[B_FILE], b[B_TITLE] + ".txt");
    }

    /** Online reading: the book text in pieces of 300 characters. */
    Page read(Req r) throws IOException {
        String[] b = book(r.p("bid"));
        if (b == null) return head("在线阅读").x("没有这本书：" + r.p("bid", "")).b();
        String all = new String(bookBytes(b), StandardCharsets.UTF_8).replace("\r", "").replace("\uFEFF", "");
        int per = 300, pages = Math.max(1, (all.length() + per - 1) / per);
        int p = Math.max(1, Math.min(pages, parseInt(r.p("p"), 1)));
        String base = PORTAL + "indexServlet?cmd=read&bid=" + b[B_ID] + "&p=";
        Page pg = head("《" + b[B_TITLE] + "》" + p + "/" + pages);
        pg.x(all.substring((p - 1) * per, Math.min(all.length(), p * per)));
        if (p < pages) pg.a(base + (p + 1), "下一页").O(3);
        if (p > 1) pg.a(base + (p - 1), "上一页");
        return pg.a(bookUrl(b[B_ID]), "返回图书页");
    }

    /** Input field f: the client asks for the text and loads url&kw=<text>; the answer echoes it. */
    Page find(Req r) {
        String kw = r.p("kw");
        Page pg = head("搜索图书");
        if (kw != null) {
            List<String[]> found = match(kw);
            pg.x("你输入的是：“" + kw + "”，找到" + found.size() + "本书。").style(0x81, 0xFFCC66);
            for (String[] b : found) pg.a(bookUrl(b[B_ID]), "《" + b[B_TITLE] + "》" + b[B_AUTHOR]);
        } else {
            pg.x("输入书名、作者或简介里的词语：");
        }
        return pg.f("kw", PORTAL + "indexServlet?cmd=find", 20, "输入关键字").b();
    }

    /** Inline images p: the book covers. */
    Page pictures() {
        Page pg = head("封面欣赏").x("按1键载入图片。");
        for (String[] b : books()) {
            pg.p(60, 80, "image/png", LIB + "cover.png?bid=" + b[B_ID], b[B_TITLE]).a(bookUrl(b[B_ID]), "《" + b[B_TITLE] + "》");
        }
        return pg.b();
    }

    /** Record T puts the book on the client's bookshelf (BookmarkStore). */
    Page shelf(Req r) {
        String[] b = book(r.p("bid"));
        if (b == null) return head("书架").x("没有这本书：" + r.p("bid", "")).b();
        return head("书架").T(b[B_ID], b[B_TITLE], b[B_AUTHOR] + " " + b[B_INTRO])
                .x("《" + b[B_TITLE] + "》已加入你的书架。").a(bookUrl(b[B_ID]), "返回图书页");
    }

    /** Password change: the new password (f field npwd) is stored as MD5; record R ALTED gives it to the client. */
    Page chpwd(Req r) {
        Integer uid = sessions.get(sid(r));
        String npwd = r.p("npwd");
        Page pg = head("修改密码");
        if (uid == null) return pg.x("请先登录。").b();
        if (npwd != null) {
            if (npwd.length() < 6 || npwd.length() > 15) {
                pg.x("新密码须为6到15位，你输入了" + npwd.length() + "位。");
            } else {
                update("users.txt", String.valueOf(uid), 2, md5(npwd));
                return pg.R(npwd).x("书城号" + uid + "的密码已修改，下次登录请使用新密码。").a(PORTAL + "indexServlet?cmd=home", "返回首页");
            }
        }
        return pg.f("npwd", PORTAL + "indexServlet?cmd=chpwd", 15, "输入新密码").b();
    }

    Page notes(Req r) {
        String[] u = caller(r);
        Page pg = head("我的书摘");
        int n = 0;
        for (String[] row : rows("notes.txt")) {
            if (u != null && row[0].equals(u[0])) {
                pg.x("《" + row[2] + "》" + row[1] + "\n" + row[4]);
                n++;
            }
        }
        return (n == 0 ? pg.x(u == null ? "请先登录。" : "还没有书摘。") : pg).b();
    }

    /** Topic lists of the *.bcs pages and named channels, each sorted from the catalogue. */
    Page bcs(Req r, String name) {
        String ch = r.p("channel", name);
        if (ch.equals("phonebbs") || name.equals("3478")) return board(r, "3478");
        if (ch.equals("phonegroup") || name.equals("3479")) return board(r, "3479");
        List<String[]> list = books();
        String title;
        switch (ch) {
            case "tuijian": title = "编辑推荐"; list.sort(Comparator.comparing((String[] b) -> -parseInt(b[B_RATING], 0))); break;
            case "xinshu": title = "新书"; list.sort(Comparator.comparing((String[] b) -> b[B_DATE]).reversed()); break;
            case "renqi": title = "人气榜"; list.sort(Comparator.comparing((String[] b) -> -downloads.getOrDefault(b[B_ID], 0))); break;
            case "dianji": title = "点击榜"; list.sort(Comparator.comparing((String[] b) -> -views.getOrDefault(b[B_ID], 0))); break;
            case "reping": title = "热评"; list.sort(Comparator.comparing((String[] b) -> -posts(b[B_ID]).size())); break;
            case "tushu": title = "图书"; break;
            default:
                if (!name.matches("\\d+")) return null;
                title = "专题" + name;
        }
        return listBooks(head(title), list, parseInt(r.p("p"), 1), "http://topic.bookportal.example/" + name + ".bcs?channel=" + ch);
    }

    List<String[]> posts(String board) {
        List<String[]> out = new ArrayList<>();
        for (String[] p : rows("posts.txt")) if (p[0].equals(board)) out.add(p);
        return out;
    }

    /** bbsServlet: cmd=board lists the posts (newest first); cmd=post takes the P form's POST body content=. */
    Page board(Req r, String id) {
        String[] bd = row("pages.txt", "board", id);
        String[] bk = book(id);
        String name = bd != null ? bd[2] : bk != null ? "《" + bk[B_TITLE] + "》书评" : "版块" + id;
        Page pg = head(name);
        if ("post".equals(r.p("cmd"))) {
            String[] u = caller(r);
            String content = form(new String(r.body, StandardCharsets.ISO_8859_1)).getOrDefault("content", r.p("content", "")).trim();
            if (u == null) {
                pg.x("请先登录再发言。");
            } else if (content.isEmpty()) {
                pg.x("内容不能为空。");
            } else {
                append("posts.txt", id, u[0], today(), content);
                pg.x("发表成功！").style(0x81, 0x99FF99);
            }
        }
        List<String[]> list = posts(id);
        for (int i = list.size() - 1; i >= Math.max(0, list.size() - 10); i--) {
            String[] p = list.get(i);
            String[] who = user(p[1]);
            pg.x((who == null ? p[1] : who[1]) + "（" + p[2] + "）：" + p[3]);
        }
        if (list.isEmpty()) pg.x("还没有人发言，来说第一句吧。");
        pg.P(PORTAL + "bbsServlet?cmd=post&boardid=" + id, "我要发言", new String[][]{{"content", "200", "内容："}});
        return pg.b();
    }

    Page news(Req r) {
        String id = r.p("id");
        if (id != null && "view".equals(r.p("cmd"))) {
            String[] n = row("pages.txt", "news", id);
            if (n != null) return head(n[2]).x(n[3]).a(PORTAL + "newsMainServlet?cmd=news&channel=news", "返回资讯列表");
        }
        Page pg = head("书城资讯");
        List<String[]> list = pages("news");
        for (int i = list.size() - 1; i >= 0; i--) pg.a(PORTAL + "newsMainServlet?cmd=view&id=" + list.get(i)[1], list.get(i)[2]);
        return pg.b();
    }

    Page community(Req r) {
        Page pg = head("书友社区").x("版块：");
        for (String[] b : pages("board")) pg.a(PORTAL + "bbsServlet?cmd=board&boardid=" + b[1], b[2] + "（" + posts(b[1]).size() + "帖）");
        return pg.a(PORTAL + "mailServlet?cmd=box", "我的信箱").a(PORTAL + "indexServlet?cmd=notes", "我的书摘")
                .a(PORTAL + "j2meTwoServlet?cmd=myuploadbooks&channel=ownerbook", "我上传的电子书").b();
    }

    Page topic(Req r) {
        String[] t = row("pages.txt", "topic", r.p("tid", ""));
        if (t == null) {
            Page pg = head("专题").x("没有这个专题：" + r.p("tid", ""));
            for (String[] o : pages("topic")) pg.a(PORTAL + "wapTopicPublish.jsp?tid=" + o[1], o[2]);
            return pg;
        }
        Page pg = head(t[2]);
        for (String para : t[3].split("\\\\n")) pg.x(para);
        return pg.b();
    }

    /** j2meTwoServlet: cmd=myuploadbooks (the caller's uploads) and cmd=upform (P + e + Q: the upload form, kind 29). */
    Page uploads(Req r) {
        if ("upform".equals(r.p("cmd"))) {
            return head("上传电子书").x("选择存储卡上的txt文件，填写书名后上传（最大1MB）。")
                    .P("http://book.example/uploadbook.j?src=page", "填写并上传",
                            new String[][]{{"title", "30", "书名："}, {"author", "20", "作者："}})
                    .e("上传电子书").Q(0x100000).b();
        }
        String[] u = caller(r);
        Page pg = head("我上传的电子书");
        int n = 0;
        for (String[] up : rows("uploads.txt")) {
            if (u != null && up[0].equals(u[0])) {
                pg.x("《" + up[1] + "》" + up[2] + "\n" + up[5] + "字节，" + up[6] + "上传，审核中");
                n++;
            }
        }
        if (n == 0) pg.x(u == null ? "请先登录。" : "你还没有上传过电子书。");
        return pg.a(PORTAL + "j2meTwoServlet?cmd=upform", "上传新书").b();
    }

    /** retailBookServlet?key=<hex title>: price and an order field (f) whose answer echoes the phone number. */
    Page retail(Req r) {
        String key = unhex(r.p("key", ""));
        String[] b = null;
        for (String[] o : books()) if (o[B_TITLE].equals(key) || o[B_ID].equals(r.p("bid"))) b = o;
        if (b == null) {
            List<String[]> m = match(key);
            Page pg = head("购买纸质书").x("书店里没有《" + key + "》" + (m.isEmpty() ? "。" : "，相近的有："));
            for (String[] o : m) pg.a("http://trade.bookshop.example/retailBookServlet?key=" + toHex(o[B_TITLE]), "《" + o[B_TITLE] + "》");
            return pg.b();
        }
        Page pg = head("购买《" + b[B_TITLE] + "》");
        String phone = r.p("phone");
        if (phone != null) {
            String[] u = caller(r);
            append("orders.txt", today(), u == null ? "" : u[0], b[B_ID], phone);
            return pg.x("订单已受理：《" + b[B_TITLE] + "》一本，" + b[B_PRICE] + "元，送货前会致电" + phone + "。").b();
        }
        pg.x("《" + b[B_TITLE] + "》" + b[B_AUTHOR] + " 著\n定价：" + b[B_PRICE] + "元，货到付款。");
        return pg.f("phone", "http://trade.bookshop.example/retailBookServlet?bid=" + b[B_ID], 11, "输入手机号码下单").b();
    }

    /** CrazyDownServlet: cmd=stuff&tpid= lists the files, cmd=get&id= is their download record. */
    Page stuff(Req r) {
        if ("get".equals(r.p("cmd"))) {
            String[] s = row("pages.txt", "stuff", r.p("id", ""));
            if (s != null) {
                String[] d = s[3].split("\\|");
                return head("下载").F(FILES + "files/" + d[2], d[2]);
            }
        }
        String tpid = r.p("tpid", "2");
        Page pg = head(tpid.equals("8") ? "缤纷主题" : "软件大全");
        int n = 0;
        for (String[] s : pages("stuff")) {
            String[] d = s[3].split("\\|");
            if (d.length > 2 && d[1].equals(tpid)) {
                pg.a("http://files.example/CrazyDownServlet?cmd=get&id=" + s[1], s[2] + "：" + d[0]);
                n++;
            }
        }
        return (n == 0 ? pg.x("暂无内容。") : pg).b();
    }

    /** The pop-up card (record W) the N record's poll fetches: unread mail first, else the newest book. */
    Page card(Req r) {
        String[] u = caller(r);
        int unread = u == null ? 0 : unread(u[0]);
        if (unread > 0) return new Page().W(PORTAL + "mailServlet?cmd=box", "看信", "以后", u[1] + "，你有" + unread + "封未读来信。", "", "", 0, 1);
        List<String[]> all = books();
        all.sort(Comparator.comparing((String[] b) -> b[B_DATE]).reversed());
        String[] b = all.get(0);
        return new Page().W(bookUrl(b[B_ID]), "查看详情", "取消", "新书推荐：《" + b[B_TITLE] + "》" + b[B_AUTHOR] + "。" + b[B_INTRO],
                "image/png", LIB + "cover.png?bid=" + b[B_ID], 60, 1);
    }

    // ------------------------------------------------------------------ mailbox (SyncTask, NoteScreen)

    int unread(String uid) {
        int n = 0;
        for (String[] m : rows("mail.txt")) n += m[1].equals(uid) && m[4].equals("0") ? 1 : 0;
        return n;
    }

    void sendMail(String to, String from, String text) {
        synchronized (fileLock) {
            int id = 0;
            for (String[] m : rows("mail.txt")) id = Math.max(id, parseInt(m[0], 0));
            append("mail.txt", String.valueOf(id + 1), to, from, today(), "0", text);
        }
    }

    /** cmd=count: SyncTask.refreshCount reads characters 2-5 as the hex count; box, read, send are pages. */
    Resp mail(Req r) {
        String[] u = caller(r);
        String cmd = r.p("cmd", "box");
        if (cmd.equals("count")) return text(200, "MB" + Page.hex(u == null ? 0 : Math.min(0xffff, unread(u[0])), 4));
        Page pg = head("我的信箱");
        if (u == null) return page(pg.x("请先登录。").b());
        if (cmd.equals("send")) {
            String to = r.p("to", "");
            String msg = r.p("msg", "").trim();
            if (to.isEmpty() && msg.matches("\\S+\\s+.+")) {       // "书城号 内容" typed in one field
                to = msg.split("\\s+", 2)[0];
                msg = msg.split("\\s+", 2)[1];
            }
            String[] dest = user(to);
            if (dest == null || msg.isEmpty()) {
                pg.x("发送失败：" + (dest == null ? "书城号“" + to + "”不存在。" : "内容为空。"));
            } else {
                sendMail(dest[0], u[0], msg);
                pg.x("已发给" + dest[1] + "：" + msg).style(0x81, 0x99FF99);
            }
        }
        List<String[]> box = new ArrayList<>();
        for (String[] m : rows("mail.txt")) if (m[1].equals(u[0])) box.add(m);
        if (cmd.equals("read")) {
            for (String[] m : box) {
                if (m[0].equals(r.p("id"))) {
                    update("mail.txt", m[0], 4, "1");
                    String[] from = user(m[2]);
                    pg.x("来自：" + (from == null ? "书城" : from[1]) + "（" + m[3] + "）\n" + m[5]).S().J(1, ""); // S+J: the phone keeps the letter as read
                    if (from != null) pg.f("msg", PORTAL + "mailServlet?cmd=send&to=" + from[0], 99, "回信");
                    return page(pg.a(PORTAL + "mailServlet?cmd=box", "返回信箱"));
                }
            }
        }
        pg.x("共" + box.size() + "封，未读" + unread(u[0]) + "封。");
        for (int i = box.size() - 1; i >= 0; i--) {
            String[] m = box.get(i);
            String[] from = user(m[2]);
            String preview = m[5].length() > 12 ? m[5].substring(0, 12) + "…" : m[5];
            pg.a(PORTAL + "mailServlet?cmd=read&id=" + m[0], (m[4].equals("0") ? "[新]" : "") + (from == null ? "书城" : from[1]) + "：" + preview);
        }
        return page(pg.f("msg", PORTAL + "mailServlet?cmd=send", 99, "写信（书城号 空格 内容）").b());
    }

    // ------------------------------------------------------------------ page markup builder

    /**
     * Encodes records exactly as MessageParser (and BrowserPage, PopupCard) decode them: each record is
     * TAB, kind letter, body, TAB; lengths are hex digits counting Java characters.
     */
    static final class Page {
        private final StringBuilder sb = new StringBuilder();
        static String hex(int v, int width) {
            String h = Integer.toHexString(v);
            if (h.length() > width || v < 0) {
                throw new IllegalArgumentException(v + " does not fit " + width + " hex digits");
            }
            return "00000000".substring(0, width - h.length()) + h;
        }
        /** Tabs would end a record: they become spaces; too long texts are cut to what the length field holds. */
        static String fit(String s, int width) {
            s = s == null ? "" : s.replace('\t', ' ');
            int max = (1 << (4 * width)) - 1;
            return s.length() > max ? s.substring(0, max) : s;
        }
        static String len(String s, int width) {
            s = fit(s, width);
            return hex(s.length(), width) + s;
        }
        private Page rec(char kind, String body) {
            sb.append('\t').append(kind).append(body).append('\t');
            return this;
        }
        /** h: page title (4 hex). */
        Page h(String title) { return rec('h', len(title, 4)); }
        /** t: coloured heading, also the window tag (2 hex). */
        Page t(String text) { return rec('t', len(text, 2)); }
        /** x: text (4 hex); the client wraps it and fails on text without a non-newline character. */
        Page x(String text) {
            text = fit(text, 4);
            return rec('x', len(text.replace("\n", "").trim().isEmpty() ? " " : text, 4));
        }
        /** a: link loaded in the browser: 3 hex url ':' 2 hex label. */
        Page a(String url, String label) { return rec('a', len(url, 3) + ":" + len(label, 2)); }
        /** A: link handed to the phone's browser (platformRequest). */
        Page A(String url, String label) { return rec('A', len(url, 3) + ":" + len(label, 2)); }
        /** L: font (0x81 bold, above 0x81 large, else normal) and colour of the item before it; sent as BGR. */
        Page style(int font, int rgb) {
            int bgr = (rgb & 0xff) << 16 | (rgb & 0xff00) | (rgb >> 16 & 0xff);
            return rec('L', hex(font, 2) + "00" + hex(bgr, 6));
        }
        /** I: icon numbers (1..55 of tippic.png) for the link before it. */
        Page icons(int... ids) {
            StringBuilder b = new StringBuilder(hex(ids.length, 2));
            for (int id : ids) b.append(hex(id, 4));
            return rec('I', b.toString());
        }
        /** B + n: a "下载:" link that loads url in the browser. */
        Page B(String url, String label) { return rec('B', len(url, 3)).rec('n', len(label, 2)); }
        /** F + n: download; parsing stops and the download form opens with the file name. */
        Page F(String url, String fileName) { return rec('F', len(url, 3)).rec('n', len(fileName, 2)); }
        /** f + r: input field; the client asks for text and loads url&name=<text>. maxLen is two decimal digits. */
        Page f(String name, String url, int maxLen, String label) {
            return rec('f', len(name, 2) + len(url, 3) + String.format("%02d", Math.min(99, maxLen))).rec('r', len(label, 2));
        }
        /** p: inline image: 3 hex width, 3 hex height, 2 hex mime, 3 hex url, 2 hex alt. */
        Page p(int w, int h, String mime, String url, String alt) {
            return rec('p', hex(w, 3) + hex(h, 3) + len(mime, 2) + len(url, 3) + len(alt, 2));
        }
        /**
         * E: SMS link showing the number. MessageParser reads 2 hex + number, 3 hex + that many characters + 2;
         * BrowserPage re-reads 2 hex + number, 2 hex + content. Both hold when the 3-hex field is the content's
         * 2-hex length followed by its first character, so the content must start with a hex digit; the rest
         * is padding MessageParser skips.
         */
        Page E(String number, String content) {
            content = fit(content, 2);
            if (content.isEmpty() || Character.digit(content.charAt(0), 16) < 0) {
                throw new IllegalArgumentException("SMS content must start with a hex digit: " + content);
            }
            String c2 = hex(content.length(), 2);
            int skip = Integer.parseInt(c2 + content.charAt(0), 16);
            StringBuilder pad = new StringBuilder();
            for (int i = content.length() - 1; i < skip + 2; i++) pad.append(' ');
            return rec('E', len(number, 2) + c2 + content + pad);
        }
        /** S: the text item before it is the number for the next D. */
        Page S() { return rec('S', ""); }
        /** D: SMS link to the number taken by S (two unused characters, 2 hex label). */
        Page D(String label) { return rec('D', "00" + len(label, 2)); }
        /** T: puts a book on the client's bookshelf: key, title, description (2 hex each). */
        Page T(String key, String title, String desc) { return rec('T', len(key, 2) + len(title, 2) + len(desc, 2)); }
        /** J: 1 hex kind, 3 hex message (kind 2 queues the message as a URL for the mailbox poller). */
        Page J(int kind, String msg) { return rec('J', hex(kind, 1) + len(msg, 3)); }
        /** O: action for the a link right before it: 1 open outside and exit, 2 open outside on selection, 3 preload. */
        Page O(int code) { return rec('O', hex(code, 2)); }
        /** N: poll: command (1 start), mode (2 once), seconds (6 hex), url (3 hex); the answer may carry a W card. */
        Page N(int command, int mode, int seconds, String url) { return rec('N', hex(command, 1) + hex(mode, 1) + hex(seconds, 6) + len(url, 3)); }
        /** M: mailbox poll header: interval and maximum seconds (8 hex each), count url and box url (3 hex each). */
        Page M(int interval, int max, String countUrl, String boxUrl) {
            return rec('M', hex(interval, 8) + hex(max, 8) + len(countUrl, 3) + len(boxUrl, 3));
        }
        /** m 0011: swap the soft keys (flag 1) or not (0); the client restarts when its setting differs. */
        Page m17(boolean swapped) { return rec('m', "0011" + "0000000000" + (swapped ? "1" : "0")); }
        /** m 0010: grid-set version (8 hex), app build (8 decimal), platforms, link the client appends gridset/j1updata to. */
        Page m16(int gridVersion, int appBuild, String platforms, String link) {
            return rec('m', "0010" + hex(gridVersion, 8) + "000" + String.format("%08d", appBuild) + len(platforms, 2) + len(link, 3));
        }
        /** P: post form: url, label, fields {name (8), max length (4 hex), label (2 hex)}. */
        Page P(String url, String label, String[][] fields) {
            StringBuilder b = new StringBuilder(len(url, 3) + len(label, 2) + hex(fields.length, 2));
            for (String[] f : fields) {
                b.append((f[0] + "        ").substring(0, 8)).append(hex(Integer.parseInt(f[1]), 4)).append(len(f[2], 2));
            }
            return rec('P', b.toString());
        }
        /** e: text of the form menu (after P). */
        Page e(String text) { return rec('e', fit(text, 2)); }
        /** Q: after P, turns it into an upload form with this size limit (hex bytes). */
        Page Q(int maxBytes) { return rec('Q', Integer.toHexString(maxBytes)); }
        /** b: a "返回" (back) link. */
        Page b() { return rec('b', ""); }
        /** l: spacer. */
        Page l() { return rec('l', "00000000"); }
        /** R ALTED: the client stores this as its password (9 unused characters, 2 hex length). */
        Page R(String password) { return rec('R', "ALTED" + "000000000" + len(password, 2)); }
        /**
         * W: pop-up card config as PopupCard.parseConfig reads it: action url (3 hex), detail label (2),
         * unused (3), cancel label (2), text (3), 13 + 4 unused digits, image width (3 hex), image mime (2),
         * image url (3), 1 digit, music mime (2), music url (3), vibration seconds (1 hex), 1 digit.
         */
        Page W(String action, String detail, String cancel, String body, String mime, String imageUrl, int imageWidth, int vibrate) {
            return rec('W', len(action, 3) + len(detail, 2) + "000" + len(cancel, 2) + len(body, 3) + "0000000000000"
                    + "0000" + hex(imageWidth, 3) + len(mime, 2) + len(imageUrl, 3) + "0" + "00" + "000" + hex(vibrate, 1) + "0");
        }
        @Override
        public String toString() { return sb.toString(); }
    }
}
