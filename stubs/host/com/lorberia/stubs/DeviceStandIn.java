/*
 * Stand-in that plays the Wi-Fi storage device for runs and tests (see /work/shared/ref/device.md).
 * It is an HTTP/1.1 server on 127.0.0.1 over a real folder, which plays the device's card:
 * GET/POST /settings.xml (settings, scan and saved networks), WebDAV PROPFIND, GET (Range), PUT,
 * DELETE, MKCOL and MOVE under /files, and GET /static/licenses.txt. With a password set it asks
 * for HTTP Digest (realm = its network name, user "owner") on every request but GET /settings.xml.
 *
 * Alone: java stubs/host/com/lorberia/stubs/DeviceStandIn.java <folder> [port]   (port 80 by default)
 */
package com.lorberia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class DeviceStandIn {

    private static final String USER = "owner";
    private static final Charset ISO_8859_15 = Charset.forName("ISO-8859-15");
    private static final String XML = "text/xml; charset=utf-8";
    private static final int MAX_SAVED = 8;
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final Path root;
    private int port;
    private HttpServer server;
    private ExecutorService pool;
    private final String nonce = HexFormat.of().formatHex(new SecureRandom().generateSeed(16));
    private volatile boolean answering = true;

    // The device's settings, as GET /settings.xml reports them.
    private String ssid = "StandIn";
    private String version = "1.1.05";
    private int build = 1105;
    private String model = "A02S";
    private String serial = "02:00:00:00:00:01";
    private int channel = 6;
    private int timeout = 30;
    private String wifiSecurity = "none";
    private String wpaPskHash = "";
    private String password;   // side-link password when set by the caller
    private String ha1;        // MD5hex("owner:" + ssid + ":" + password); null = open
    private int batteryLevel = 80;
    private boolean charging;
    private boolean sideLink;
    private boolean ap = true;
    private String clientSsid = "";
    private boolean clientConnected;
    private long cardFree = -1;   // -1: the card folder's own free and total space
    private long cardTotal = -1;

    /** Told the new name when the device renames its network (the host's Wi-Fi follows it). */
    public volatile java.util.function.Consumer<String> renamed = name -> { };
    /** Told the WPA PSK (null: open) when the device's settings change its access point's security. */
    public volatile java.util.function.Consumer<byte[]> rekeyed = psk -> { };

    // Networks the device sees (name, security, rssi) and the ones saved on it (name, security, password).
    private final List<String[]> scanned = List.of(
            new String[] {"HomeNet", "wpa", "-45"}, new String[] {"Cafe Guest", "none", "-72"});
    private final List<String[]> saved = new ArrayList<>();

    public DeviceStandIn(File folder, int port) {
        this.root = folder.toPath().toAbsolutePath().normalize();
        this.port = port;
    }

    public void start() throws IOException {
        // another loopback address (device.address) lets several runs share the machine
        server = HttpServer.create(new InetSocketAddress(System.getProperty("device.address", "127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "device-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    /** false: every request is cut off with no reply, as when the device goes out of reach. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** The side-link (owner) password; null or empty leaves the device open. */
    public synchronized void setPassword(String password) {
        this.password = password == null || password.isEmpty() ? null : password;
        ha1 = this.password == null ? null : md5(USER + ":" + ssid + ":" + this.password);
    }

    /** Its access point's WPA key (null: open), reported as the app's own save of that key leaves it. */
    public synchronized void setWifiKey(String key) throws java.security.GeneralSecurityException {
        wifiSecurity = key == null ? "none" : "wpa";
        wpaPskHash = key == null ? "" : md5(javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                new javax.crypto.spec.PBEKeySpec(key.toCharArray(), ssid.getBytes(UTF_8), 4096, 256)).getEncoded());
    }

    public synchronized void setBattery(int level, boolean charging) {
        this.batteryLevel = level;
        this.charging = charging;
    }

    /** The device's MAC, reported as its serial. */
    public synchronized void setSerial(String mac) {
        this.serial = mac;
    }

    public synchronized void setTimeout(int minutes) {
        this.timeout = minutes;
    }

    /** The card's free and total bytes as reported (not the folder's). */
    public synchronized void setCardSize(long free, long total) {
        this.cardFree = free;
        this.cardTotal = total;
    }

    /** The device joined this network of the phone's (side link on, client connected); null: none. */
    public synchronized void setSideLinkClient(String network) {
        sideLink = network != null;
        clientSsid = network == null ? "" : network;
        clientConnected = sideLink;
    }

    public synchronized void setModel(String model, String version, int build) {
        this.model = model;
        this.version = version;
        this.build = build;
    }

    public synchronized String getName() {
        return ssid;
    }

    private void handle(HttpExchange ex) {
        try {
            if (!answering)
                return;
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            boolean open = method.equals("GET") && path.equals("/settings.xml") && query == null;
            if (!open && !authorized(ex)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + getName()
                        + "\", qop=\"auth\", nonce=\"" + nonce + "\", algorithm=MD5");
                reply(ex, 401, "text/plain", "Unauthorized");
            } else if (path.equals("/settings.xml") && method.equals("GET") && query == null) {
                reply(ex, 200, XML, settingsXml());
            } else if (path.equals("/settings.xml") && method.equals("GET") && query.equals("group=scan")) {
                reply(ex, 200, XML, networksXml(scanned));
            } else if (path.equals("/settings.xml") && method.equals("GET") && query.equals("group=saved")) {
                reply(ex, 200, XML, networksXml(saved));
            } else if (path.equals("/settings.xml") && method.equals("POST")) {
                reply(ex, 200, XML, post(form(new String(ex.getRequestBody().readAllBytes(), ISO_8859_1))));
            } else if (path.equals("/static/licenses.txt") && method.equals("GET")) {
                reply(ex, 200, "text/plain; charset=us-ascii",
                        "Device stand-in: it runs no third-party software, so it has no licences to list.\n");
            } else if (path.equals("/files") || path.startsWith("/files/")) {
                files(ex, method, card(path));
            } else {
                reply(ex, 404, null, null);
            }
        } catch (IOException e) {
            // the client closed the connection mid-body (e.g. after reading an audio tag)
        } finally {
            ex.close();
        }
    }

    // ---- HTTP Digest (RFC 2617, MD5), checked against HA1 = MD5("owner:" + ssid + ":" + password)

    private boolean authorized(HttpExchange ex) {
        String key;
        synchronized (this) {
            key = ha1;
        }
        if (key == null)
            return true;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Digest ", 0, 7))
            return false;
        Map<String, String> p = new HashMap<>();
        Matcher m = DIGEST_PARAM.matcher(auth.substring(7));
        while (m.find())
            p.put(m.group(1).toLowerCase(Locale.US), m.group(2) != null ? m.group(2) : m.group(3));
        if (!USER.equals(p.get("username")) || !nonce.equals(p.get("nonce")))
            return false;
        String ha2 = md5(ex.getRequestMethod() + ":" + p.get("uri"));
        String qop = p.get("qop");
        String expected = qop == null ? md5(key + ":" + nonce + ":" + ha2)
                : md5(key + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" + ha2);
        return expected.equals(p.get("response"));
    }

    // ---- /settings.xml

    private synchronized String settingsXml() {
        File card = root.toFile();
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>");
        // The app reads the name's characters as UTF-8 bytes.
        x.append("<ssid>").append(esc(new String(ssid.getBytes(UTF_8), ISO_8859_1))).append("</ssid>")
                .append("<version>").append(esc(version)).append("</version>")
                .append("<numericversion>").append(build).append("</numericversion>")
                .append("<serial>").append(esc(serial)).append("</serial>")
                .append("<model>").append(esc(model)).append("</model>")
                .append("<buildmodel>StandIn</buildmodel><hostname>standin</hostname>\n")
                .append("<security>").append(wifiSecurity).append("</security>")
                .append("<wpapsk>").append(wpaPskHash).append("</wpapsk>")
                .append("<auth>").append(ha1 == null ? "none" : "all").append("</auth>")
                .append("<authowner>").append(ha1 == null ? "" : USER).append("</authowner>")
                .append("<authhash>").append(ha1 == null ? "" : md5(ha1)).append("</authhash>")
                .append("<channel>").append(channel).append("</channel>")
                .append("<timeout>").append(timeout).append("</timeout>\n")
                .append("<sidelink enabled=\"").append(sideLink).append("\"><client ssid=\"")
                .append(esc(urlEncode(clientSsid))).append("\" status=\"")
                .append(clientConnected ? "connected\" ip=\"127.0.0.1" : "disconnected\" ip=\"0.0.0.0")
                .append("\"/></sidelink><ap enabled=\"").append(ap).append("\"/>\n")
                .append("<battery status=\"").append(batteryStatus()).append("\" voltage=\"")
                .append(3300 + 9 * batteryLevel).append("\"/>")
                .append("<bitrate warn=\"2500\" critical=\"5000\"/>")
                .append("<storederror description=\"NONE\" file=\"-\" line=\"0\"/>\n")
                .append("<card status=\"mounted\" format=\"fat32\" label=\"CARD\" serial=\"00000001\"")
                .append(" path=\"/files\" free=\"").append(cardFree < 0 ? card.getUsableSpace() : cardFree)
                .append("\" total=\"").append(cardTotal < 0 ? card.getTotalSpace() : cardTotal)
                .append("\" blocksize=\"32768\" readonly=\"\"/>\n")
                .append("<appversion><android>1.0</android></appversion>")
                .append("<features><exfat>0</exfat><security>1</security><cachent>0</cachent></features>")
                .append("</settings>\n");
        return x.toString();
    }

    private String batteryStatus() {
        if (charging)
            return batteryLevel >= 100 ? "charged" : "charging";
        return batteryLevel >= 60 ? "high" : batteryLevel >= 30 ? "med" : batteryLevel >= 10 ? "low" : "critical";
    }

    private synchronized String networksXml(List<String[]> networks) {
        StringBuilder x = new StringBuilder("<networks>");
        for (String[] n : networks) {
            String[] seen = find(scanned, n[0]);
            x.append("<ssid name=\"").append(esc(urlEncode(n[0]))).append("\" security=\"").append(n[1])
                    .append("\" rssi=\"").append(seen != null ? seen[2] : "-100").append('"')
                    .append(clientConnected && n[0].equals(clientSsid) ? " connected=\"connected\"" : "")
                    .append("/>");
        }
        return x.append("</networks>").toString();
    }

    /** Applies one POSTed form; returns the reply body (E2-E4 replies are not read by the app). */
    private synchronized String post(Map<String, String> f) {
        if ("scan".equals(f.get("group")))
            return "<status>ok</status>";
        if ("saved".equals(f.get("group"))) {
            String name = f.getOrDefault("ssid", "");
            String[] n = find(saved, name);
            switch (f.getOrDefault("action", "")) {
                case "save":
                    if (n != null)
                        return "<status>duplicate</status>";
                    if (saved.size() >= MAX_SAVED)
                        return "<status>full</status>";
                    saved.add(new String[] {name, f.getOrDefault("security", "none"), f.getOrDefault("password", "")});
                    return "<status>ok</status>";
                case "connect":
                    if (n == null)
                        return "<status>notfound</status>";
                    sideLink = true;
                    clientSsid = n[0];
                    clientConnected = true;
                    return "<status>ok</status>";
                case "delete":
                    if (n == null || !saved.remove(n))
                        return "<status>notfound</status>";
                    if (n[0].equals(clientSsid))
                        clientConnected = false;
                    return "<status>ok</status>";
                default:
                    return "<status>error</status>";
            }
        }
        if (f.containsKey("sidelinken")) {
            sideLink = Boolean.parseBoolean(f.get("sidelinken"));
            clientConnected &= sideLink;
        }
        if (f.containsKey("ap"))
            ap = Boolean.parseBoolean(f.get("ap"));
        if (f.containsKey("ssid")) {
            ssid = new String(f.get("ssid").getBytes(ISO_8859_1), UTF_8);
            if (password != null)
                setPassword(password);
            renamed.accept(ssid);
        }
        if (f.containsKey("channel"))
            channel = Integer.parseInt(f.get("channel"));
        if (f.containsKey("timeout"))
            timeout = Integer.parseInt(f.get("timeout"));
        if ("none".equals(f.get("auth"))) {
            password = null;
            ha1 = null;
        } else if ("all".equals(f.get("auth"))) {
            password = null;
            ha1 = f.get("authhash");
        }
        if (f.containsKey("security")) {
            wifiSecurity = f.get("security");
            wpaPskHash = wifiSecurity.equals("wpa") ? md5(f.getOrDefault("password", "").getBytes(ISO_8859_1)) : "";
            rekeyed.accept(wifiSecurity.equals("wpa") ? f.getOrDefault("password", "").getBytes(ISO_8859_1) : null);
        }
        return "";
    }

    /** A network by its name, given plain or still URL-encoded (E9 sends it encoded). */
    private static String[] find(List<String[]> networks, String name) {
        for (String[] n : networks)
            if (n[0].equals(name) || n[0].equals(urlDecode(name)))
                return n;
        return null;
    }

    /** Form fields with each byte as one char (ISO-8859-1). */
    private static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0)
                f.put(URLDecoder.decode(pair.substring(0, i), ISO_8859_1), URLDecoder.decode(pair.substring(i + 1), ISO_8859_1));
        }
        return f;
    }

    // ---- /files: the card

    /** The card's file for a /files path, or null if it would lie outside the card. */
    private Path card(String path) {
        Path p = root.resolve(path.substring("/files".length()).replaceFirst("^/+", "")).normalize();
        return p.startsWith(root) ? p : null;
    }

    private void files(HttpExchange ex, String method, Path p) throws IOException {
        if (p == null) {
            reply(ex, 403, null, null);
            return;
        }
        switch (method) {
            case "PROPFIND":
                propfind(ex, p);
                break;
            case "GET":
                get(ex, p);
                break;
            case "PUT":
                if (!Files.isDirectory(p.getParent()) || Files.isDirectory(p)) {
                    reply(ex, 409, null, null);
                } else if (contentLength(ex) > root.toFile().getUsableSpace()) {
                    reply(ex, 507, null, null);
                } else {
                    boolean existed = Files.exists(p);
                    Files.copy(ex.getRequestBody(), p, StandardCopyOption.REPLACE_EXISTING);
                    reply(ex, existed ? 204 : 201, null, null);
                }
                break;
            case "DELETE":
                if (!Files.exists(p)) {
                    reply(ex, 404, null, null);
                } else {
                    deleteAll(p);
                    reply(ex, 204, null, null);
                }
                break;
            case "MKCOL":
                if (Files.exists(p))
                    reply(ex, 405, null, null);
                else if (!Files.isDirectory(p.getParent()))
                    reply(ex, 409, null, null);
                else {
                    Files.createDirectory(p);
                    reply(ex, 201, null, null);
                }
                break;
            case "MOVE":
                move(ex, p);
                break;
            default:
                reply(ex, 405, null, null);
        }
    }

    private void propfind(HttpExchange ex, Path p) throws IOException {
        if (!Files.exists(p)) {
            reply(ex, 404, null, null);
            return;
        }
        List<Path> items = new ArrayList<>(List.of(p));   // the collection itself comes first
        // Any Depth but 0, including a missing header or infinity, lists just one level, where
        // WebDAV takes a missing Depth as infinity. The request body is never read, so a PROPFIND
        // that asks for particular properties still gets this fixed set.
        if (Files.isDirectory(p) && !"0".equals(ex.getRequestHeaders().getFirst("Depth")))
            try (Stream<Path> s = Files.list(p)) {
                s.sorted().forEach(items::add);
            }
        String base = "http://" + host(ex) + "/files";
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<multistatus xmlns=\"DAV:\">\n");
        for (Path item : items) {
            StringBuilder href = new StringBuilder(base);
            for (Path seg : root.relativize(item))
                if (!seg.toString().isEmpty())
                    href.append('/').append(URLEncoder.encode(seg.toString(), UTF_8).replace("+", "%20"));
            x.append(" <response><href>").append(esc(href.toString())).append("</href><propstat><prop>");
            String name = item.equals(root) ? "" : item.getFileName().toString();
            x.append("<displayname>").append(esc(name)).append("</displayname>");
            if (Files.isDirectory(item)) {
                x.append("<getcontenttype>text/directory</getcontenttype><resourcetype><collection/></resourcetype>");
            } else {
                String type = URLConnection.guessContentTypeFromName(name);
                if (type != null)
                    x.append("<getcontenttype>").append(type).append("</getcontenttype>");
                x.append("<getcontentlength>").append(Files.size(item)).append("</getcontentlength>");
            }
            x.append("<getlastmodified>").append(HTTP_DATE.format(Files.getLastModifiedTime(item).toInstant()))
                    .append("</getlastmodified></prop><status>HTTP/1.1 200 OK</status></propstat></response>\n");
        }
        reply(ex, 207, XML, x.append("</multistatus>\n").toString());
    }

    private void get(HttpExchange ex, Path p) throws IOException {
        if (!Files.isRegularFile(p)) {
            reply(ex, 404, null, null);
            return;
        }
        long size = Files.size(p);
        long from = 0;
        long to = size - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        // Only one range of the form bytes=first- or bytes=first-last is honoured. A suffix range
        // such as bytes=-500, or a list of ranges, falls through to the whole file with 200.
        boolean partial = m != null && m.matches();
        if (partial) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty())
                to = Math.min(to, Long.parseLong(m.group(2)));
            if (from >= size || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                reply(ex, 416, null, null);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        String type = URLConnection.guessContentTypeFromName(p.getFileName().toString());
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Files.getLastModifiedTime(p).toInstant()));
        long count = to - from + 1;
        ex.sendResponseHeaders(partial ? 206 : 200, count > 0 ? count : -1);
        try (InputStream in = Files.newInputStream(p)) {
            in.skipNBytes(from);
            OutputStream out = ex.getResponseBody();
            byte[] buf = new byte[65536];
            for (int n; count > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, count))) > 0; count -= n)
                out.write(buf, 0, n);
        }
    }

    private void move(HttpExchange ex, Path p) throws IOException {
        String dest = ex.getRequestHeaders().getFirst("Destination");
        String destPath = dest == null ? null : URI.create(dest).getPath();
        Path target = destPath != null && (destPath.equals("/files") || destPath.startsWith("/files/")) ? card(destPath) : null;
        if (target == null || target.equals(root) || p.equals(root)) {
            reply(ex, 400, null, null);
        } else if (!Files.exists(p)) {
            reply(ex, 404, null, null);
        } else if (Files.exists(target) && "F".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Overwrite"))) {
            reply(ex, 412, null, null);
        } else if (!Files.isDirectory(target.getParent())) {
            reply(ex, 409, null, null);
        } else {
            if (Files.exists(target) && !Files.isSameFile(p, target))
                deleteAll(target);
            Files.move(p, target, StandardCopyOption.REPLACE_EXISTING);
            // 201 is sent even when the move replaced an existing target, where WebDAV answers 204
            // for an overwrite.
            reply(ex, 201, null, null);
        }
    }

    private static void deleteAll(Path p) throws IOException {
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(q);
        }
    }

    // ---- helpers

    /** host:port the client used, for absolute hrefs (the app scopes its credentials to it). */
    private String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null)
            return "127.0.0.1:" + port;
        return host.matches(".*:\\d+") ? host : host + ":" + port;
    }

    private static long contentLength(HttpExchange ex) {
        String n = ex.getRequestHeaders().getFirst("Content-Length");
        return n == null ? 0 : Long.parseLong(n.trim());
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        ex.getRequestBody().transferTo(OutputStream.nullOutputStream());   // keeps the connection in step
        byte[] b = body == null ? new byte[0] : body.getBytes(UTF_8);
        if (type != null && b.length > 0)
            ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length > 0 ? b.length : -1);
        ex.getResponseBody().write(b);
    }

    private static String md5(String s) {
        return md5(s.getBytes(ISO_8859_1));
    }

    private static String md5(byte[] b) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A network name URL-encoded in ISO-8859-15, as the app decodes it. */
    private static String urlEncode(String s) {
        return URLEncoder.encode(s, ISO_8859_15).replace("+", "%20");
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, ISO_8859_15);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** XML text/attribute escape; non-ASCII as character references so replies stay ASCII. */
    private static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '<') b.append("&lt;");
            else if (c == '>') b.append("&gt;");
            else if (c == '&') b.append("&amp;");
            else if (c == '"') b.append("&quot;");
            else if (c > 126) b.append("&#x").append(Integer.toHexString(c)).append(';');
            else b.append(c);
        }
        return b.toString();
    }

    public static void main(String[] args) throws IOException {
        DeviceStandIn device = new DeviceStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
        device.start();
        System.out.println("Device stand-in serving " + device.root + " on http://127.0.0.1:" + device.port + "/");
    }
}
