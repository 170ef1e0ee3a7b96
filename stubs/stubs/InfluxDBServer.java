// 替身：代替 InfluxDB 2 的 HTTP 服务（本机运行与测试用），只监听 127.0.0.1，数据只存内存。
// POST /api/v2/write 收 InfluxDBConnect 写入的行协议数据点（毫秒时间戳）；POST /api/v2/query 执行 InfluxDBQuery 生成的 Flux
// （from / range / filter(r["列"] == "值") / window / sum、mean、first、last、max、min，时长单位为 InfluxDBQuery.TimeType 的
// y、mo、d、h、m、s），按 InfluxDB 2 的注解 CSV 返回。
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfluxDBServer {
    private static HttpServer server;
    //bucket -> (序列+时间 -> 数据点)
    private static final Map<String, Map<String, Point>> buckets = new HashMap<>();

    private static final Pattern STAGE = Pattern.compile("(?s)\\s*(\\w+)\\s*\\((.*)\\)\\s*");
    private static final Pattern COND = Pattern.compile("\\s*fn:\\s*\\(r\\)\\s*=>\\s*r\\[\"([^\"]+)\"\\]\\s*==\\s*\"([^\"]*)\"\\s*");
    //时长：InfluxDBQuery.TimeType 的单位
    private static final Pattern DURATION = Pattern.compile("(-?\\d+)(y|mo|d|h|m|s)");

    static class Point {
        String measurement;
        TreeMap<String, String> tags;
        String field;
        Object value;
        long time;//纳秒

        Point copy(Object value) {
            Point p = new Point();
            p.measurement = measurement;
            p.tags = tags;
            p.field = field;
            p.value = value;
            p.time = time;
            return p;
        }

        String series() {
            return measurement + tags + " " + field;
        }
    }

    //结果表：同一序列、同一时间窗口的记录
    static class Table {
        long start, stop;
        boolean hasTime = true;
        List<Point> rows = new ArrayList<>();

        Table(long start, long stop) {
            this.start = start;
            this.stop = stop;
        }
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", InfluxDBServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            buckets.clear();
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            String rawquery = ex.getRequestURI().getRawQuery();
            if (rawquery != null) {
                for (String kv : rawquery.split("&")) {
                    String[] s = kv.split("=", 2);
                    params.put(URLDecoder.decode(s[0], "UTF-8"), s.length > 1 ? URLDecoder.decode(s[1], "UTF-8") : "");
                }
            }
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if (path.equals("/api/v2/write") && ex.getRequestMethod().equals("POST")) {
                // Only bucket and precision are read from the URL; the org parameter and any
                // Authorization token are ignored, whereas InfluxDB 2 rejects writes lacking them.
                write(params.get("bucket"), params.getOrDefault("precision", "ns"), body);
                respond(ex, 204, null, null);
            } else if (path.equals("/api/v2/query") && ex.getRequestMethod().equals("POST")) {
                // The body must be JSON with a query field; raw Flux sent as application/vnd.flux,
                // which InfluxDB 2 also accepts, fails to parse here and gets 400.
                respond(ex, 200, "text/csv; charset=utf-8", csv(query(JSON.parseObject(body).getString("query"))));
            } else {
                respond(ex, 404, "application/json", "{\"code\":\"not found\",\"message\":\"path not found\"}");
            }
        } catch (Exception e) {
            try {
                respond(ex, 400, "application/json", new JSONObject().fluentPut("code", "invalid").fluentPut("message", String.valueOf(e.getMessage())).toJSONString());
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange ex, int code, String contenttype, String body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contenttype);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    //写入行协议：measurement,tag=v field=v,... 时间戳（InfluxDBConnect 按毫秒写）
    static synchronized void write(String bucket, String precision, String body) {
        if (bucket == null || bucket.isEmpty()) {
            throw new IllegalArgumentException("bucket is required");
        }
        // Only ms is scaled; s, us and any other precision are stored as nanoseconds, whereas
        // InfluxDB scales s, ms, us and ns.
        long unit = precision.equals("ms") ? 1_000_000L : 1L;
        Map<String, Point> store = buckets.computeIfAbsent(bucket, k -> new HashMap<>());
        for (String line : body.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            List<String> parts = split(line, ' ');
            List<String> key = split(parts.get(0), ',');
            TreeMap<String, String> tags = new TreeMap<>();
            for (String tag : key.subList(1, key.size())) {
                List<String> kv = split(tag, '=');
                tags.put(unescape(kv.get(0)), unescape(kv.get(1)));
            }
            // A line without a timestamp fails here and the request gets 400, though earlier lines
            // stay stored, whereas InfluxDB stamps such points with the server time.
            long time = Long.parseLong(parts.get(2)) * unit;
            for (String field : split(parts.get(1), ',')) {
                List<String> kv = split(field, '=');
                Point p = new Point();
                p.measurement = unescape(key.get(0));
                p.tags = tags;
                p.field = unescape(kv.get(0));
                p.value = value(kv.get(1));
                p.time = time;
                store.put(p.series() + "@" + time, p);
            }
        }
    }

    //按分隔符拆分，跳过反斜杠转义和双引号内的字符
    private static List<String> split(String s, char sep) {
        List<String> out = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                b.append(c).append(s.charAt(++i));
                continue;
            }
            if (c == '"') {
                quoted = !quoted;
            }
            if (c == sep && !quoted) {
                out.add(b.toString());
                b.setLength(0);
            } else {
                b.append(c);
            }
        }
        out.add(b.toString());
        return out;
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\([,= \"\\\\])", "$1");
    }

    private static Object value(String v) {
        if (v.startsWith("\"")) {
            return unescape(v.substring(1, v.length() - 1));
        } else if (v.equals("true") || v.equals("false")) {
            return Boolean.valueOf(v);
        } else if (v.endsWith("i")) {
            return Long.parseLong(v.substring(0, v.length() - 1));
        }
        return Double.parseDouble(v);
    }

    //执行Flux管道
    static synchronized List<Table> query(String flux) {
        long now = System.currentTimeMillis() * 1_000_000L;
        List<Point> points = null;
        List<Table> tables = null;
        for (String stage : flux.split("\\|>")) {
            Matcher m = STAGE.matcher(stage);
            if (!m.matches()) {
                throw new IllegalArgumentException("unsupported flux: " + stage.trim());
            }
            String fn = m.group(1);
            String args = m.group(2);
            if (fn.equals("from")) {
                String bucket = arg(args, "bucket");
                points = new ArrayList<>(buckets.getOrDefault(bucket.substring(1, bucket.length() - 1), Collections.emptyMap()).values());
                continue;
            } else if (fn.equals("range")) {
                long start = time(arg(args, "start"), now);
                long stop = arg(args, "stop") == null ? now : time(arg(args, "stop"), now);
                points.sort((a, b) -> a.series().equals(b.series()) ? Long.compare(a.time, b.time) : a.series().compareTo(b.series()));
                Map<String, Table> series = new LinkedHashMap<>();
                for (Point p : points) {
                    if (p.time >= start && p.time < stop) {
                        series.computeIfAbsent(p.series(), k -> new Table(start, stop)).rows.add(p);
                    }
                }
                tables = new ArrayList<>(series.values());
                continue;
            } else if (tables == null) {
                throw new IllegalArgumentException("cannot submit unbounded read; try bounding 'from' with a call to 'range'");
            }
            switch (fn) {
                case "filter":
                    //filter(fn: (r) => r["列名"] == "值")
                    Matcher c = COND.matcher(args);
                    // Only one r["column"] == "string" test is supported; dot access such as
                    // r._field, other comparisons and and/or, all valid in Flux, give 400 here.
                    if (!c.matches()) {
                        throw new IllegalArgumentException("unsupported filter: " + args.trim());
                    }
                    for (Table t : tables) {
                        t.rows.removeIf(p -> !c.group(2).equals(column(p, c.group(1))));
                    }
                    tables.removeIf(t -> t.rows.isEmpty());
                    break;
                case "window":
                    // Only every is read; period and offset are ignored, so windows are always as
                    // wide as every and aligned to the epoch, unlike InfluxDB, which honours both.
                    String every = arg(args, "every");
                    List<Table> windows = new ArrayList<>();
                    for (Table t : tables) {
                        Map<Long, Table> w = new LinkedHashMap<>();
                        for (Point p : t.rows) {
                            long ws = windowStart(p.time, every);
                            w.computeIfAbsent(ws, k -> new Table(Math.max(ws, t.start), Math.min(add(ws, every), t.stop))).rows.add(p);
                        }
                        windows.addAll(w.values());
                    }
                    tables = windows;
                    break;
                case "sum":
                case "mean":
                case "first":
                case "last":
                case "max":
                case "min":
                    for (Table t : tables) {
                        aggregate(t, fn);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unsupported flux function: " + fn);
            }
        }
        return tables;
    }

    private static String arg(String args, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*:\\s*(\"[^\"]*\"|[^,\\s)]+)").matcher(args);
        return m.find() ? m.group(1) : null;
    }

    private static String column(Point p, String name) {
        return name.equals("_measurement") ? p.measurement : name.equals("_field") ? p.field : p.tags.get(name);
    }

    private static void aggregate(Table t, String fn) {
        Point r = t.rows.get(0);
        if (fn.equals("last")) {
            r = t.rows.get(t.rows.size() - 1);
        } else if (fn.equals("max") || fn.equals("min")) {
            for (Point p : t.rows) {
                int c = Double.compare(number(p.value, fn), number(r.value, fn));
                if (fn.equals("max") ? c > 0 : c < 0) {
                    r = p;
                }
            }
        } else if (fn.equals("sum") || fn.equals("mean")) {
            double sum = 0;
            long longsum = 0;
            boolean islong = true;
            for (Point p : t.rows) {
                sum += number(p.value, fn);
                if (p.value instanceof Long) {
                    longsum += (Long) p.value;
                } else {
                    islong = false;
                }
            }
            r = r.copy(fn.equals("mean") ? (Object) (sum / t.rows.size()) : islong ? (Object) longsum : (Object) sum);
            t.hasTime = false;
        }
        t.rows = Collections.singletonList(r);
    }

    private static double number(Object v, String fn) {
        if (!(v instanceof Number)) {
            throw new IllegalArgumentException("unsupported input type for " + fn + " aggregate: " + v.getClass().getSimpleName().toLowerCase());
        }
        return ((Number) v).doubleValue();
    }

    //时间：RFC3339 或 相对当前的时长（如 -7d）
    private static long time(String s, long now) {
        if (s.matches("\\d{4}-.*")) {
            Instant i = OffsetDateTime.parse(s).toInstant();
            return i.getEpochSecond() * 1_000_000_000L + i.getNano();
        }
        return add(now, s);
    }

    //时间加时长，mo、y 按日历计算
    private static long add(long t, String duration) {
        Matcher m = DURATION.matcher(duration);
        if (!m.matches()) {
            throw new IllegalArgumentException("invalid duration: " + duration);
        }
        long n = Long.parseLong(m.group(1));
        if (m.group(2).equals("y") || m.group(2).equals("mo")) {
            ZonedDateTime z = Instant.ofEpochSecond(Math.floorDiv(t, 1_000_000_000L), Math.floorMod(t, 1_000_000_000L)).atZone(ZoneOffset.UTC);
            Instant i = (m.group(2).equals("y") ? z.plusYears(n) : z.plusMonths(n)).toInstant();
            return i.getEpochSecond() * 1_000_000_000L + i.getNano();
        }
        return t + n * nanos(m.group(2));
    }

    private static long nanos(String unit) {
        switch (unit) {
            case "s":
                return 1_000_000_000L;
            case "m":
                return 60_000_000_000L;
            case "h":
                return 3_600_000_000_000L;
            default:
                return 86_400_000_000_000L;
        }
    }

    //窗口起点：从1970-01-01 UTC起按 every 对齐
    private static long windowStart(long t, String every) {
        Matcher m = DURATION.matcher(every);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported window: " + every);
        }
        long n = Long.parseLong(m.group(1));
        if (m.group(2).equals("mo") || m.group(2).equals("y")) {
            long months = m.group(2).equals("y") ? n * 12 : n;
            ZonedDateTime z = Instant.ofEpochSecond(Math.floorDiv(t, 1_000_000_000L)).atZone(ZoneOffset.UTC);
            long index = Math.floorDiv((z.getYear() - 1970) * 12L + z.getMonthValue() - 1, months) * months;
            return ZonedDateTime.of((int) (1970 + Math.floorDiv(index, 12)), (int) Math.floorMod(index, 12) + 1, 1, 0, 0, 0, 0, ZoneOffset.UTC).toEpochSecond() * 1_000_000_000L;
        }
        long width = n * nanos(m.group(2));
        return Math.floorDiv(t, width) * width;
    }

    //InfluxDB 2 注解CSV：每张表一段 #datatype/#group/#default + 表头
    static String csv(List<Table> tables) {
        StringBuilder sb = new StringBuilder();
        int id = 0;
        for (Table t : tables) {
            Point k = t.rows.get(0);
            List<String[]> cols = new ArrayList<>();//{列名, 类型, 是否分组}
            cols.add(new String[]{"_start", "dateTime:RFC3339", "true"});
            cols.add(new String[]{"_stop", "dateTime:RFC3339", "true"});
            if (t.hasTime) {
                cols.add(new String[]{"_time", "dateTime:RFC3339", "false"});
            }
            cols.add(new String[]{"_value", datatype(k.value), "false"});
            cols.add(new String[]{"_field", "string", "true"});
            cols.add(new String[]{"_measurement", "string", "true"});
            for (String tag : k.tags.keySet()) {
                cols.add(new String[]{tag, "string", "true"});
            }
            StringBuilder types = new StringBuilder("#datatype,string,long");
            StringBuilder groups = new StringBuilder("#group,false,false");
            StringBuilder defaults = new StringBuilder("#default,_result,");
            StringBuilder header = new StringBuilder(",result,table");
            for (String[] col : cols) {
                types.append(',').append(col[1]);
                groups.append(',').append(col[2]);
                defaults.append(',');
                header.append(',').append(cell(col[0]));
            }
            sb.append(types).append("\r\n").append(groups).append("\r\n").append(defaults).append("\r\n").append(header).append("\r\n");
            for (Point p : t.rows) {
                sb.append(",,").append(id).append(',').append(rfc3339(t.start)).append(',').append(rfc3339(t.stop));
                if (t.hasTime) {
                    sb.append(',').append(rfc3339(p.time));
                }
                sb.append(',').append(cell(String.valueOf(p.value))).append(',').append(cell(p.field)).append(',').append(cell(p.measurement));
                for (String tag : k.tags.keySet()) {
                    sb.append(',').append(cell(p.tags.get(tag)));
                }
                sb.append("\r\n");
            }
            sb.append("\r\n");
            id++;
        }
        return sb.toString();
    }

    private static String datatype(Object v) {
        return v instanceof Long ? "long" : v instanceof Double ? "double" : v instanceof Boolean ? "boolean" : "string";
    }

    private static String rfc3339(long t) {
        return Instant.ofEpochSecond(Math.floorDiv(t, 1_000_000_000L), Math.floorMod(t, 1_000_000_000L)).toString();
    }

    private static String cell(String s) {
        return s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }
}
