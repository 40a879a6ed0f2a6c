/*
 * Stand-in replacement of the app's backend server, for runs and tests. One HTTP server (JDK
 * com.sun.net.httpserver) answers every base URL of the app (URL_HTTP, URL_SEARCH, URL_SHOP, PIC_URL_HTTP):
 * the app's API (Backend holds the state and the endpoints), the image upload, uploaded and
 * catalogue images, the shop / product / banner / express web pages and the update file.
 * Seed data: stubs/server/seed.json (or the path in system property "stub.seed").
 * Test hooks: lastSmsCode(phone), shipOrder(orderNo), setVersion(code, name); over HTTP
 * POST /stub/ShipOrder (orderNo), /stub/SetVersion (versionCode, version, description), /stub/LastSmsCode (phone),
 * /stub/PageSize (size: the largest page a list returns; 0 for the size asked for),
 * /stub/SetPoints (phone, Integral, ECoupon), /stub/FailNext (path: the next request to it is answered
 * with a server error).
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class StubServer {
    public static final int DEFAULT_PORT = 18080;
    private static StubServer defaultServer;

    private final HttpServer http;
    private final ExecutorService pool;
    /** The path whose next request is answered with a server error (/stub/FailNext), or null. */
    private String failNext;
    final Backend backend;

    private StubServer(HttpServer http, ExecutorService pool, Backend backend) {
        this.http = http;
        this.pool = pool;
        this.backend = backend;
    }

    /** Starts a server with a fresh state from the seed file; port 0 picks a free port. */
    public static StubServer start(int port) {
        try {
            String seedPath = System.getProperty("stub.seed", "stubs/server/seed.json");
            String text = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
            Backend backend = new Backend(JSON.parseObject(text, Feature.OrderedField));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            StubServer s = new StubServer(http, pool, backend);
            http.createContext("/", s::handle);
            http.setExecutor(pool);
            http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The server on port 18080, started on the first call and shared by the whole JVM; null when
     * another class loader of this JVM (another Robolectric sandbox) already serves that port.
     */
    public static synchronized StubServer startDefault() {
        if (defaultServer == null) {
            try {
                defaultServer = start(DEFAULT_PORT);
            } catch (UncheckedIOException e) {
                if (!(e.getCause() instanceof java.net.BindException)) {
                    throw e;
                }
            }
        }
        return defaultServer;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        synchronized (StubServer.class) {
            if (defaultServer == this) {
                defaultServer = null;
            }
        }
    }

    /** The last SMS code "sent" to the phone (any sms type), or null. */
    public String lastSmsCode(String phone) {
        synchronized (backend) {
            return backend.lastSms.get(phone);
        }
    }

    /** Ships the order's sub-orders that await shipment (order number or one sub-order number); returns how many. */
    public int shipOrder(String orderNo) {
        synchronized (backend) {
            return backend.ship(orderNo);
        }
    }

    /** The version the update check reports; a versionCode above the app's (1) makes it offer an update. */
    public void setVersion(int versionCode, String versionName) {
        synchronized (backend) {
            backend.versionCode = versionCode;
            backend.versionName = versionName;
        }
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stub server listening on " + s.baseUrl());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
            Backend.Req r = parse(ex);
            synchronized (backend) {
                Function<Backend.Req, Backend.Reply> api = backend.routes.get(path);
                // The armed path is checked before the routes. It fails once and then clears, so
                // the next request to that path is answered as normal.
                if (path.equals(failNext)) {
                    failNext = null;
                    send(ex, 500, "application/json; charset=utf-8", utf8("{\"ResultCode\":\"5000\",\"Message\":\"服务器错误\",\"Data\":null}"));
                } else if (api != null) {
                    send(ex, 200, "application/json; charset=utf-8", envelope(api, r));
                } else if (path.equalsIgnoreCase("/common/VPFileUpload.ashx")) {
                    send(ex, 200, "application/json; charset=utf-8", utf8(backend.upload(r).toJSONString()));
                } else if (path.startsWith("/stub/")) {
                    send(ex, 200, "application/json; charset=utf-8", envelope(x -> hook(path, x), r));
                } else {
                    serveFile(ex, path, r);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", utf8("{\"ResultCode\":\"5000\",\"Message\":\"服务器错误\",\"Data\":null}"));
        }
    }

    private static byte[] envelope(Function<Backend.Req, Backend.Reply> f, Backend.Req r) {
        Backend.Reply reply;
        try {
            reply = f.apply(r);
        } catch (Backend.Fail e) {
            reply = new Backend.Reply();
            reply.code = e.code;
            reply.message = e.getMessage();
        }
        // WriteMapNullValue keeps the keys whose value is null, so the envelope always has all
        // five fields.
        JSONObject env = Backend.o("ResultCode", reply.code, "Message", reply.message, "Data", reply.data,
                "TotalPage", reply.totalPage, "TotalCount", reply.totalCount);
        return utf8(JSON.toJSONString(env, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
    }

    private Backend.Reply hook(String path, Backend.Req r) {
        switch (path.toLowerCase()) {
            case "/stub/shiporder":
                int n = backend.ship(r.s("orderNo"));
                if (n == 0) {
                    throw Backend.fail("没有待发货的订单");
                }
                return Backend.ok(Backend.o("orderNo", r.s("orderNo"), "shipped", n), "已发货");
            case "/stub/setversion":
                backend.versionCode = r.i("versionCode", backend.versionCode);
                backend.versionName = r.s("version").isEmpty() ? backend.versionName : r.s("version");
                backend.versionDesc = r.s("description").isEmpty() ? backend.versionDesc : r.s("description");
                return Backend.ok(Backend.o("versionCode", backend.versionCode, "version", backend.versionName), "已设置");
            case "/stub/setpoints":
                Backend.User u = backend.users.get(r.s("phone"));
                u.integral = r.i("Integral", u.integral);
                u.ecoupon = r.i("ECoupon", u.ecoupon);
                return Backend.ok(Backend.o("phone", u.phone, "Integral", u.integral, "ECoupon", u.ecoupon), "已设置");
            case "/stub/pagesize":
                Backend.maxPageSize = r.i("size", 0);
                return Backend.ok(Backend.o("size", Backend.maxPageSize), "已设置");
            case "/stub/failnext":
                failNext = r.s("path");
                return Backend.ok(Backend.o("path", failNext), "已设置");
            case "/stub/lastsmscode":
                return Backend.ok(Backend.o("phone", r.s("phone"), "code", backend.lastSms.get(r.s("phone"))), "获取成功");
            default:
                throw Backend.fail("未知指令");
        }
    }

    private Backend.Req parse(HttpExchange ex) throws IOException {
        Backend.Req r = new Backend.Req();
        String host = ex.getRequestHeaders().getFirst("Host");
        // The Host header is taken as it came, so links built from r.base point back at the
        // address the client used.
        r.base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port() : host);
        parseForm(r, ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            // For example, the header "multipart/form-data; boundary=\"ab\"; x=1" gives the
            // boundary ab.
            parseMultipart(r, body, type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim());
        } else if (body.length > 0) {
            parseForm(r, new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    private static void parseForm(Backend.Req r, String s) throws IOException {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) {
                continue;
            }
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            r.p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** A part runs to the next "\r\n--boundary"; a body without the closing "--boundary--" is not read. */
    private static void parseMultipart(Backend.Req r, byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The search for parts starts only if the closing marker is found somewhere in the body.
        int pos = indexOf(body, ("--" + boundary + "--").getBytes(StandardCharsets.ISO_8859_1), 0) < 0 ? -1 : indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) {
                break;
            }
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
            int end = next < 0 ? body.length : next;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(end, headEnd + 4));
            String name = attr(head, "name"), file = attr(head, "filename");
            if (file != null) {
                r.file = value;
                try {
                    r.fileName = URLDecoder.decode(file, "UTF-8");
                } catch (Exception e) {
                    r.fileName = file;
                }
            } else if (name != null) {
                r.p.put(name, new String(value, StandardCharsets.UTF_8));
            }
            // Adding 2 skips the "\r\n", so pos lands on the next "--boundary". When that is the
            // closing "--boundary--", no blank line follows it, so headEnd is -1 and the loop
            // stops.
            pos = next < 0 ? -1 : next + 2;
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange that there is no body. A length of 0 would mean a
        // chunked body instead.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------- files and pages (GET)

    private void serveFile(HttpExchange ex, String path, Backend.Req r) throws IOException {
        String lower = path.toLowerCase();
        byte[] up = backend.uploads.get(path);
        if (up != null) {
            send(ex, 200, lower.endsWith(".png") ? "image/png" : lower.endsWith(".gif") ? "image/gif" : "image/jpeg", up);
        } else if (path.equals(backend.downloadPath)) {
            send(ex, 200, "application/vnd.android.package-archive", backend.apk());
        } else if (!lower.startsWith("/upload/") && (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg"))) {
            // OR-ing in 0x404040 sets a bit in each colour byte, so none is below 0x40. A path
            // whose hash has 0 in its low 24 bits gets the colour 0x404040.
            send(ex, 200, "image/png", png(path.hashCode() & 0xffffff | 0x404040, 64, 64));
        } else {
            String html = page(path, r);
            if (html == null) {
                send(ex, 404, "text/html; charset=utf-8", utf8(html("404", "<p>页面不存在</p>")));
            } else {
                send(ex, 200, "text/html; charset=utf-8", utf8(html));
            }
        }
    }

    private String page(String path, Backend.Req r) {
        // For example, "/web/product/12.html" gives the id "12".
        String id = path.replaceAll("^.*/([^/]+)\\.html$", "$1");
        try {
            if (path.startsWith("/ydsaleclub/ztewd/")) {
                JSONObject st = backend.stores.get(Integer.parseInt(id));
                StringBuilder b = new StringBuilder("<p>" + esc(st.getString("Address")) + "</p><p>电话：" + esc(st.getString("Phone")) + "</p><ul>");
                for (JSONObject p : backend.products.values()) {
                    if (p.getIntValue("StoreID") == st.getIntValue("Id")) {
                        b.append(productLink(p));
                    }
                }
                return html(st.getString("Name"), b.append("</ul>").toString());
            }
            if (path.startsWith("/web/product/") || path.startsWith("/web/preview/")) {
                JSONObject p = backend.product(Long.parseLong(id));
                StringBuilder b = new StringBuilder("<img src=\"" + p.getString("Image") + "\"/><p>售价：¥" + p.getString("SellPrice")
                        + "</p><p>门店：" + esc(backend.stores.get(p.getIntValue("StoreID")).getString("Name")) + "</p><ul>");
                for (Object s : p.getJSONArray("Skus")) {
                    JSONObject sku = (JSONObject) s;
                    b.append("<li>").append(esc(Backend.specs(sku))).append(" ¥").append(sku.getString("Price"))
                            .append(" 库存 ").append(sku.getIntValue("Stock")).append("</li>");
                }
                return html(p.getString("ProductName"), b.append("</ul>").toString());
            }
            if (path.startsWith("/web/activity/")) {
                JSONObject ad = backend.seed.getJSONArray("banners").getJSONObject(Integer.parseInt(id) - 1);
                StringBuilder b = new StringBuilder("<ul>");
                for (JSONObject p : backend.products.values()) {
                    b.append(productLink(p));
                }
                return html(ad.getString("activityName"), b.append("</ul>").toString());
            }
            if (path.startsWith("/web/express/")) {
                for (Backend.Order o : backend.orders) {
                    for (Backend.Sub s : o.subs) {
                        if (s.no.equals(id)) {
                            String body = "<p>订单号：" + s.no + "</p><p>" + esc(s.name) + " x " + s.quantity + "</p><p>状态："
                                    + Backend.STATUS_NAMES[s.status] + "</p>" + (s.expressNo.isEmpty() ? "<p>暂无物流信息</p>"
                                    : "<p>快递单号：" + s.expressNo + "</p><p>" + s.shippedTime + " 已发货</p>")
                                    + (s.receivedTime.isEmpty() ? "" : "<p>" + s.receivedTime + " 已签收</p>");
                            return html("物流信息", body);
                        }
                    }
                }
                return null;
            }
            if (path.startsWith("/html/contractProtocol") || path.startsWith("/Pages/YDSaleclub/ContractPackageList")) {
                return html("合约套餐", "<p>门店：" + esc(r.s("storeid")) + "</p><p>合约机购机需本人持身份证办理。</p>");
            }
        } catch (RuntimeException e) {
            // A missing entry or an id that is not a number gives null here, which serveFile
            // answers with 404.
            return null;
        }
        return null;
    }

    private static String productLink(JSONObject p) {
        return "<li><a href=\"/web/product/" + p.getLong("Id") + ".html\">" + esc(p.getString("ProductName")) + "</a> ¥" + p.getString("SellPrice") + "</li>";
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A plain one-colour PNG, for catalogue image paths. */
    static byte[] png(int rgb, int w, int h) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                // Each scanline starts with filter type 0 (None), followed by three bytes per
                // pixel.
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // Width and height are 4-byte big-endian values with only the low 16 bits filled. Then
        // come bit depth 8, colour type 2 (RGB), and the default compression, filter and interlace
        // values.
        byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        CRC32 crc = new CRC32();
        crc.update(t);
        // The CRC covers the chunk type and its data, but not the length field.
        crc.update(data);
        out.write(t);
        out.write(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
