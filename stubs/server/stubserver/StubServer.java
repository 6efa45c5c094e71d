// Stand-in for the InfoMobil web service and the map-cache server, which can't be had here.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves /infomobil/ (web service) and /mapviewer/ (map cache) from the data file; see spec.md "Server".
 */
public class StubServer {

    private static final double R = 6378137;
    private static final double MERCATOR_MAX = 20037508.342789244;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final List<String> SERVICE_OPS = List.of("login", "vehicles", "vehicle", "positions");

    private static HttpServer server;
    private static List<String[]> data;
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String dataFile = args.length > 1 ? args[1] : "stubs/server/data.txt";
        start(port, dataFile);
        if (server == null) {
            System.out.println("Port " + port + " is already in use");
            return;
        }
        System.out.println("StubServer listening on http://localhost:" + port + "/ (data " + dataFile + ")");
        Thread.currentThread().join(); // serve until killed
    }

    public static synchronized void start(int port, String dataFile) {
        if (server != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        try {
            List<String[]> rows = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(dataFile), UTF_8)) {
                if (!line.isBlank() && !line.trim().startsWith("#")) {
                    rows.add(line.trim().split("\\s*\\|\\s*"));
                }
            }
            data = rows;
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread inherits the daemon flag of the thread that starts the server.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (BindException e) {
            // Another copy (e.g. from a second class loader) already serves this port.
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Stops serving; tests use it to see the app without its server. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        String type = "application/json; charset=utf-8";
        int status = 200;
        byte[] body;
        try {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            if (!exchange.getRequestMethod().equals("GET")) {
                body = null;
            } else if (path.startsWith("/infomobil/")) {
                body = text(service(path.substring("/infomobil/".length()), q));
            } else if (path.equals("/mapviewer/mcserver") && q.containsKey("xml_request")) {
                body = text(clientConfig(q.get("xml_request")));
            } else if (path.equals("/mapviewer/mcserver")) {
                body = tile(q);
                type = "image/png";
            } else if (path.equals("/mapviewer/foi")) {
                body = text(foi(q, host != null ? host : "localhost:" + exchange.getLocalAddress().getPort()));
            } else if (path.equals("/mapviewer/foiimage")) {
                body = foiImage(q);
                type = "image/png";
            } else {
                body = null;
            }
            if (body == null) {
                status = 404;
                body = text("Not found");
                type = "text/plain";
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            body = text(String.valueOf(e.getMessage()));
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // Web service: errors go in the body with HTTP 200. Null for an unknown operation.
    private static String service(String op, Map<String, String> q) {
        if (!SERVICE_OPS.contains(op)) {
            return null;
        }
        try {
            if (op.equals("login")) {
                String user = param(q, "user");
                String[] row = find("user", user);
                if (row == null || !row[2].equals(param(q, "password"))) {
                    return error(1, "Invalid user name or password");
                }
                String sessionId = UUID.randomUUID().toString();
                sessions.put(sessionId, user);
                return "{\"sessionId\":" + quote(sessionId) + ",\"userName\":" + quote(user) + "}";
            }
            String user = sessions.get(q.getOrDefault("sessionId", ""));
            if (user == null) {
                return error(2, "Session not found");
            }
            if (op.equals("vehicles")) {
                return rows("vehicle").filter(v -> v[2].equals(user)).map(StubServer::vehicle)
                        .collect(Collectors.joining(",", "{\"vehicles\":[", "]}"));
            }
            String[] vehicle = find("vehicle", param(q, "vehicleId"));
            if (vehicle == null || !vehicle[2].equals(user)) {
                return error(3, "Vehicle not found");
            }
            if (op.equals("vehicle")) {
                return vehicle(vehicle);
            }
            LocalDateTime start = date(param(q, "startDate"));
            LocalDateTime end = date(param(q, "endDate"));
            return positions(vehicle[1]).stream()
                    .filter(p -> !date(p[2]).isBefore(start) && !date(p[2]).isAfter(end))
                    .map(p -> "{\"latitude\":" + Double.parseDouble(p[3]) + ",\"longitude\":" + Double.parseDouble(p[4])
                            + ",\"date\":" + quote(p[2]) + "}")
                    .collect(Collectors.joining(",", "{\"dataLightPosition\":[", "]}"));
        } catch (IllegalArgumentException e) {
            return error(4, e.getMessage());
        }
    }

    // The current position is the vehicle's latest one.
    private static String vehicle(String[] v) {
        List<String[]> positions = positions(v[1]);
        String[] last = positions.isEmpty() ? new String[] {"", "", "", "0", "0"} : positions.get(positions.size() - 1);
        return "{\"vehicleId\":" + Integer.parseInt(v[1]) + ",\"licenceNumber\":" + quote(v[3]) + ",\"iconUri\":" + quote(v[4])
                + ",\"currentLatitude\":" + Double.parseDouble(last[3]) + ",\"currentLongitude\":" + Double.parseDouble(last[4])
                + ",\"lastPositionDate\":" + quote(last[2]) + "}";
    }

    private static List<String[]> positions(String vehicleId) {
        return rows("position").filter(p -> p[1].equals(vehicleId))
                .sorted(Comparator.comparing((String[] p) -> date(p[2]))).collect(Collectors.toList());
    }

    private static String clientConfig(String xml) {
        Matcher m = Pattern.compile("map_cache_names=\"([^\"]*)\"").matcher(xml);
        String[] map = m.find() ? find("basemap", m.group(1)) : null;
        if (map == null) {
            return "[]";
        }
        int srid = Integer.parseInt(map[2]);
        double[] e = extent(srid);
        StringBuilder levels = new StringBuilder();
        for (int z = 0; z < Integer.parseInt(map[3]); z++) {
            double w = tileWidth(srid, z);
            // Scale denominator for 0.28 mm pixels.
            double scale = w / 256 * (srid == 8307 ? 111319.49 : 1) / 0.00028;
            levels.append(z == 0 ? "" : ",").append("{\"zoomLevel\":").append(z)
                    .append(",\"tileImageWidth\":256,\"tileImageHeight\":256,\"tileWidth\":").append(w)
                    .append(",\"tileHeight\":").append(w).append(",\"scale\":").append(scale).append("}");
        }
        return "[{\"coordSys\":{\"srid\":" + srid + ",\"minX\":" + e[0] + ",\"minY\":" + e[1] + ",\"maxX\":" + e[2]
                + ",\"maxY\":" + e[3] + "},\"zoomLevels\":[" + levels + "]}]";
    }

    private static double[] extent(int srid) {
        return srid == 8307 ? new double[] {-180, -90, 180, 90}
                : new double[] {-MERCATOR_MAX, -MERCATOR_MAX, MERCATOR_MAX, MERCATOR_MAX};
    }

    private static double tileWidth(int srid, int z) {
        return srid == 8307 ? 360 / Math.pow(2, z + 1) : 2 * MERCATOR_MAX / Math.pow(2, z);
    }

    // A checkerboard of two shades, one hue per zoom level.
    private static byte[] tile(Map<String, String> q) throws IOException {
        String[] map = find("basemap", param(q, "mapcache"));
        int z = Integer.parseInt(param(q, "zoomlevel"));
        int x = Integer.parseInt(param(q, "mx"));
        int y = Integer.parseInt(param(q, "my"));
        if (map == null || z < 0 || z >= Integer.parseInt(map[3])) {
            return null;
        }
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((float) z / Integer.parseInt(map[3]), 0.3f, ((x + y) & 1) == 0 ? 0.95f : 0.82f));
        g.fillRect(0, 0, 256, 256);
        g.dispose();
        return png(img);
    }

    // Keys are unquoted, as the client expects; imgurl holds no ',' and no ':' but the host's.
    private static String foi(Map<String, String> q, String host) {
        String name = param(q, "theme");
        double[] box = Arrays.stream(param(q, "bbox").split(":")).mapToDouble(Double::parseDouble).toArray();
        int srid = Integer.parseInt(param(q, "dstsrid"));
        String[] theme = find("theme", name);
        List<double[]> points = theme == null ? List.of() : points(name, srid);
        boolean whole = theme != null && theme[2].equals("yes");
        String url = "http://" + host + "/mapviewer/foiimage?theme=" + URLEncoder.encode(name, UTF_8);
        double[] mbr = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        StringBuilder fois = new StringBuilder();
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            if (inside(p, box)) {
                mbr = new double[] {Math.min(mbr[0], p[0]), Math.min(mbr[1], p[1]), Math.max(mbr[2], p[0]), Math.max(mbr[3], p[1])};
                if (!whole) {
                    fois.append(fois.length() == 0 ? "" : ",").append("{x:").append(p[0]).append(",y:").append(p[1])
                            .append(",width:16,height:16,imgurl:\"").append(url).append("&id=").append(i + 1).append("\"}");
                }
            }
        }
        if (mbr[0] > mbr[2]) {
            return "{themeMBR:null,isWholeImg:false,foiarray:[]}";
        }
        if (whole) {
            int w = Integer.parseInt(param(q, "width"));
            int h = Integer.parseInt(param(q, "height"));
            fois.append("{x:").append(box[0]).append(",y:").append(box[3]).append(",width:").append(w).append(",height:").append(h)
                    .append(",imgurl:\"").append(url).append("&minx=").append(box[0]).append("&miny=").append(box[1])
                    .append("&maxx=").append(box[2]).append("&maxy=").append(box[3]).append("&srid=").append(srid)
                    .append("&width=").append(w).append("&height=").append(h).append("\"}");
        }
        return "{themeMBR:[" + mbr[0] + "," + mbr[1] + "," + mbr[2] + "," + mbr[3] + "],isWholeImg:" + whole
                + ",foiarray:[" + fois + "]}";
    }

    // One point's 16x16 circle (id), or a transparent image of all points in a box.
    private static byte[] foiImage(Map<String, String> q) throws IOException {
        String[] theme = find("theme", param(q, "theme"));
        if (theme == null) {
            return null;
        }
        boolean single = q.containsKey("id");
        int w = single ? 16 : Integer.parseInt(param(q, "width"));
        int h = single ? 16 : Integer.parseInt(param(q, "height"));
        List<double[]> centres = new ArrayList<>();
        if (single) {
            int id = Integer.parseInt(q.get("id"));
            if (id < 1 || id > points(theme[1], 8307).size()) {
                return null;
            }
            centres.add(new double[] {8, 8});
        } else {
            double[] box = {number(q, "minx"), number(q, "miny"), number(q, "maxx"), number(q, "maxy")};
            for (double[] p : points(theme[1], Integer.parseInt(param(q, "srid")))) {
                if (inside(p, box)) {
                    centres.add(new double[] {(p[0] - box[0]) / (box[2] - box[0]) * w, (box[3] - p[1]) / (box[3] - box[1]) * h});
                }
            }
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.decode(theme[3]));
        for (double[] c : centres) {
            g.fill(new Ellipse2D.Double(c[0] - 8, c[1] - 8, 16, 16));
        }
        g.dispose();
        return png(img);
    }

    // The theme's points (data-file order) in srid 3857 (Web Mercator) or else as lon/lat.
    private static List<double[]> points(String theme, int srid) {
        return rows("point").filter(p -> p[1].equals(theme)).map(p -> {
            double lon = Double.parseDouble(p[2]);
            double lat = Double.parseDouble(p[3]);
            if (srid != 3857) {
                return new double[] {lon, lat};
            }
            double sin = Math.sin(lat * Math.PI / 180);
            return new double[] {R * lon * Math.PI / 180, R / 2 * Math.log((1 + sin) / (1 - sin))};
        }).collect(Collectors.toList());
    }

    private static boolean inside(double[] p, double[] box) {
        return p[0] >= box[0] && p[0] <= box[2] && p[1] >= box[1] && p[1] <= box[3];
    }

    private static Stream<String[]> rows(String kind) {
        return data.stream().filter(r -> r[0].equals(kind));
    }

    private static String[] find(String kind, String key) {
        return rows(kind).filter(r -> r[1].equals(key)).findFirst().orElse(null);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        }
        return q;
    }

    private static String param(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Missing parameter " + name);
        }
        return value;
    }

    private static double number(Map<String, String> q, String name) {
        return Double.parseDouble(param(q, name));
    }

    private static LocalDateTime date(String s) {
        try {
            return LocalDateTime.parse(s, DATE);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Invalid date " + s);
        }
    }

    private static String error(int code, String message) {
        return "{\"errorCode\":" + code + ",\"errorMessage\":" + quote(message) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static byte[] text(String s) {
        return s == null ? null : s.getBytes(UTF_8);
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
