package hrserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the company's HR server, which can't be had. It serves the paths that the app's
 * NetController calls on 127.0.0.1 only, keeps its data in memory (seeded from
 * stubs/server/hr-data.json) and changes that data on writes.
 * Alone: {@code mvn -q test-compile exec:java@hr-server -Dexec.args=8080}.
 */
public class HrServer {

    /** One endpoint: returns the reply map (or a byte[] for a file). */
    public interface Api {
        Object call(Req r) throws Exception;
    }

    /** A refused request: answered with its code and message. */
    public static class Refusal extends RuntimeException {
        final String code;

        public Refusal(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** The parameters of one request (query string, form or multipart parts) and its user. */
    public static class Req {
        public final Data.Staff user;
        public final Map<String, String> params;
        public final Map<String, List<byte[]>> files;
        /** "http://host:port/", for the URLs of files. */
        public final String base;

        Req(Data.Staff user, Map<String, String> params, Map<String, List<byte[]>> files, String base) {
            this.user = user;
            this.params = params;
            this.files = files;
            this.base = base;
        }

        public String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        public boolean flag(String name) {
            return "true".equalsIgnoreCase(param(name)) || "1".equals(param(name));
        }

        public List<byte[]> files(String name) {
            List<byte[]> list = files.get(name);
            return list == null ? new ArrayList<>() : list;
        }

        public String url(String file) {
            return file == null || file.isEmpty() ? "" : base + "files/" + file;
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** The server's state: read and change it in tests. */
    public final Data data;
    final Map<String, Api> apis = new HashMap<>();
    private HttpServer http;

    public HrServer() {
        data = Data.load();
        AccountApi.register(this);
        LeaveApi.register(this);
        OvertimeApi.register(this);
        SigncardApi.register(this);
        AttendanceApi.register(this);
        TaskApi.register(this);
        SalaryApi.register(this);
        OrgApi.register(this);
        GroupApi.register(this);
        PostApi.register(this);
        QuestionnaireApi.register(this);
        ChatApi.register(this);
    }

    void on(String name, Api api) {
        apis.put(name, api);
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. Returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public static void main(String[] args) throws IOException {
        HrServer server = new HrServer();
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("HR server stand-in on http://127.0.0.1:" + port + "/ (customer code "
                + server.data.company.code + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        Object reply;
        try {
            reply = dispatch(ex);
        } catch (Refusal e) {
            reply = error(e.code, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = error("500", "Server error: " + e);
        }
        byte[] body;
        String type;
        if (reply == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        } else if (reply instanceof byte[]) {
            body = (byte[]) reply;
            type = java.net.URLConnection.guessContentTypeFromName(ex.getRequestURI().getPath());
            type = type == null ? "application/octet-stream" : type;
        } else if (reply instanceof String) {
            body = ((String) reply).getBytes(StandardCharsets.UTF_8);
            type = "text/html;charset=UTF-8";
        } else {
            body = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
            type = "application/json;charset=UTF-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private Object dispatch(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath().replaceAll("^/+", "");
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        if (path.startsWith("files/")) {
            return data.files.get(URLDecoder.decode(path.substring(6), "UTF-8"));
        }
        if (path.equals("info.html")) {
            return data.company.info;
        }
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, List<byte[]>> files = new HashMap<>();
        parseQuery(ex.getRequestURI().getRawQuery(), params);
        readBody(ex, params, files);
        if (path.equals("questionnaire")) {
            synchronized (data) {
                return QuestionnaireApi.page(data, params);
            }
        }
        String customer = ex.getRequestHeaders().getFirst("customerCode");
        if (path.equals("personal/login")) {
            if (customer != null && !customer.isEmpty() && !customer.equalsIgnoreCase(data.company.code)) {
                throw new Refusal("1", "Unknown customer code " + customer);
            }
            return apis.get("login").call(new Req(null, params, files, base));
        }
        if (!path.startsWith("api/") || !apis.containsKey(path.substring(4))) {
            return null;
        }
        Data.Staff user = data.staff(ex.getRequestHeaders().getFirst("uid"));
        if (user == null || !data.company.code.equalsIgnoreCase(customer)) {
            throw new Refusal("401", "Please log in again");
        }
        synchronized (data) {
            return apis.get(path.substring(4)).call(new Req(user, params, files, base));
        }
    }

    static void parseQuery(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** Reads a form body into params, or a multipart body into params (text parts) and files. */
    private static void readBody(HttpExchange ex, Map<String, String> params, Map<String, List<byte[]>> files)
            throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        if (type == null || body.length == 0) {
            return;
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(body, StandardCharsets.UTF_8), params);
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, sep, 0);
            while (at >= 0) {
                int headStart = at + sep.length + 2;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
                int next = indexOf(body, sep, headStart);
                if (headEnd < 0 || next < 0) {
                    break;
                }
                String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=")) {
                    files.computeIfAbsent(name, k -> new ArrayList<>()).add(content);
                } else {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
                at = next;
            }
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** A success reply: _code "0", the message, then key/value pairs. */
    static Map<String, Object> ok(String msg, Object... keyValues) {
        Map<String, Object> map = error("0", msg);
        map.putAll(row(keyValues));
        return map;
    }

    /** One page of rows: nextId "1" (or "") is the first page; the reply's nextId is "" on the last. */
    Map<String, Object> page(List<?> rows, String nextId, Object... keyValues) {
        int page = nextId.matches("\\d+") ? Math.max(1, Integer.parseInt(nextId)) : 1;
        int from = Math.min(rows.size(), (page - 1) * data.pageSize);
        int to = Math.min(rows.size(), from + data.pageSize);
        Map<String, Object> map = ok("", keyValues);
        map.put("data", new ArrayList<>(rows.subList(from, to)));
        map.put("nextId", to < rows.size() ? String.valueOf(page + 1) : "");
        return map;
    }

    /** The approval steps of an application as the overtime and sign-card screens read them. */
    static List<Map<String, Object>> steps(Data data, Data.Apply a, Req r) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Data.Step s : a.steps) {
            list.add(row("staffNo", s.staffNo, "staffName", data.name(s.staffNo), "level", s.level, "status", s.status,
                    "remark", s.remark, "date", s.date, "avatarUrl", avatarUrl(data.staff(s.staffNo), r)));
        }
        return list;
    }

    /** A staff row as models.Staff reads it. */
    static Map<String, Object> staff(Data data, Data.Staff s, Req r) {
        return row("staff_no", s.no, "login", s.no.toLowerCase(), "staff_name", s.chName, "position", s.position,
                "avatar_b64", s.avatar, "avatar_url", r.url(s.avatarFile), "e_mail", s.email, "hasXmpp", true,
                "hasGroup", data.pool(r.user.no).contains(s.no));
    }

    static String avatarUrl(Data.Staff s, Req r) {
        return s == null ? "" : r.url(s.avatarFile);
    }

    /** A JSON object from key/value pairs, in order. */
    static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    static Map<String, Object> error(String code, String msg) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("_code", code);
        map.put("_msg", msg);
        return map;
    }

    /** Refuses the request with code "1" and the message the app shows. */
    static Refusal refuse(String msg) {
        return new Refusal("1", msg);
    }
}
