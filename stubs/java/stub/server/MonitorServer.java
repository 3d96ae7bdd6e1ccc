// Stand-in for the monitoring server, which can't be had here: a small working server for the
// app's HTTP API (the POST /api calls it makes, and the map images under /images/), answering from
// one site in stubs/site.json.
// Start alone from the project root:
//   java -cp <gson.jar> stubs/java/stub/server/MonitorServer.java [port] [site.json]
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every /api call is a POST answered with the envelope {"Flag","Content","Message"}; all but LogIn
 * and LogOut need a live session (cookie {@link #COOKIE}) and otherwise get an HTML page, which the
 * app reads as an expired session. Images are plain GETs under /images/, with no session.
 */
public final class MonitorServer {
    public static final String COOKIE = "MonitorSession";
    public static final String DEFAULT_SITE = "stubs/site.json";
    static final String EXPIRED_PAGE = "<!DOCTYPE html>\n<html><head><title>Session expired</title></head>"
            + "<body><p>Your session has expired. Please log in again.</p></body></html>\n";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final Site site;
    private final Path siteDir;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, String> sessions = new HashMap<>(); // session id -> account
    private final SecureRandom random = new SecureRandom();
    private volatile boolean log;

    private MonitorServer(Path siteFile, int port) throws IOException {
        try (Reader in = Files.newBufferedReader(siteFile, StandardCharsets.UTF_8)) {
            site = Objects.requireNonNull(GSON.fromJson(in, Site.class), "empty site file " + siteFile);
        }
        siteDir = siteFile.toAbsolutePath().normalize().getParent();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::api);
        http.createContext("/images/", this::image);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) with the site file named by -Dmonitor.site or stubs/site.json. */
    public static MonitorServer start(int port) throws IOException {
        return start(port, Path.of(System.getProperty("monitor.site", DEFAULT_SITE)));
    }

    /** Starts on 127.0.0.1:port with the given site file, read afresh. */
    public static MonitorServer start(int port, Path siteFile) throws IOException {
        return new MonitorServer(siteFile, port);
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://" + http.getAddress().getHostString() + ":" + port() + "/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Drops every live session: the next /api call (other than LogIn/LogOut) gets the expiry page. */
    public synchronized void endSessions() { sessions.clear(); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path siteFile = Path.of(args.length > 1 ? args[1] : System.getProperty("monitor.site", DEFAULT_SITE));
        MonitorServer server = start(port, siteFile);
        server.log = true;
        System.out.println("Monitoring server stand-in on " + server.baseUrl() + " (site " + siteFile + ")");
    }

    // ---------------------------------------------------------------- HTTP

    private record Reply(int status, String type, byte[] body, String cookie) {
        static Reply json(JsonObject o) { return json(200, o); }
        static Reply json(int status, JsonObject o) {
            return new Reply(status, "application/json; charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private void api(HttpExchange ex) throws IOException {
        try (ex) {
            String name = ex.getRequestURI().getPath().substring("/api/".length());
            // the app sends its body as ISO-8859-1 with no charset; codes 2 and 3 send none
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Reply reply;
            try {
                reply = answer(name, body, cookies(ex));
            } catch (RuntimeException e) {
                reply = Reply.json(500, envelope(false, null, "Server error: " + e));
            }
            if (reply.cookie() != null) ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + reply.cookie() + "; Path=/");
            send(ex, reply);
        }
    }

    private void image(HttpExchange ex) throws IOException {
        try (ex) {
            Path file = siteDir.resolve(ex.getRequestURI().getPath().substring(1));
            if (!Files.isRegularFile(file)) {
                send(ex, new Reply(404, "text/plain", "No such image\n".getBytes(StandardCharsets.UTF_8), null));
            } else {
                String n = file.getFileName().toString().toLowerCase();
                send(ex, new Reply(200, n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg")
                        ? "image/jpeg" : "application/octet-stream", Files.readAllBytes(file), null));
            }
        }
    }

    private void send(HttpExchange ex, Reply r) throws IOException {
        if (log) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status());
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length);
        ex.getResponseBody().write(r.body());
    }

    /** Values of every {@link #COOKIE} the request carries. */
    private static List<String> cookies(HttpExchange ex) {
        List<String> ids = new ArrayList<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split("[;,]")) {
                String p = part.trim();
                if (p.startsWith(COOKIE + "=")) ids.add(p.substring(COOKIE.length() + 1).replace("\"", ""));
            }
        return ids;
    }

    // ---------------------------------------------------------------- API

    private synchronized Reply answer(String name, String body, List<String> cookieIds) {
        String sessionId = cookieIds.stream().filter(sessions::containsKey).findFirst().orElse(null);
        if (name.equals("LogIn")) return logIn(parse(body), sessionId);
        if (name.equals("LogOut")) {
            boolean had = sessionId != null && sessions.remove(sessionId) != null;
            return Reply.json(envelope(true, null, had ? "Logged out" : "No session"));
        }
        if (sessionId == null)
            return new Reply(200, "text/html; charset=UTF-8", EXPIRED_PAGE.getBytes(StandardCharsets.UTF_8), null);
        JsonObject req = parse(body);
        if (req == null) return Reply.json(400, envelope(false, null, "The body is not a JSON object"));
        String account = sessions.get(sessionId);
        JsonObject out = switch (name) {
            case "GetUserName" -> userName(req, account);
            case "GetStatusType" -> statusTypes();
            case "GetPortalList" -> portalList();
            case "GetMapList" -> mapList();
            case "GetDeviceAndStatusList" -> deviceAndStatusList();
            case "GetPortalDetail" -> portalDetail(str(req, "PortalId"));
            case "GetDeviceBasicInfo" -> basicInfo(str(req, "MapSID"), str(req, "DeviceId"));
            case "GetDeviceRealTimeData" -> realTime(str(req, "DeviceId"));
            case "GetDeviceEventList" -> eventList(req);
            case "GetMapDetail" -> mapDetail(str(req, "MapId"));
            case "GetStatusTriggerInfo" -> triggerInfo(str(req, "ItemId"), str(req, "TRIG_CONDITION_CODE"), str(req, "EQP_NEW_STATUS"));
            case "SetClearTrap" -> clearTraps(str(req, "EQPSID"), str(req, "Severity"));
            case "GetRackInfo" -> rackInfo(str(req, "RackId"));
            default -> null;
        };
        return out == null ? Reply.json(404, envelope(false, null, "No such API: " + name)) : Reply.json(out);
    }

    private Reply logIn(JsonObject req, String oldSession) {
        Site.Account a = req == null ? null : site.account(str(req, "Account"));
        if (a == null || !a.password.equals(str(req, "Password")))
            return Reply.json(envelope(false, null, "Wrong account or password"));
        if (oldSession != null) sessions.remove(oldSession);
        byte[] id = new byte[16];
        random.nextBytes(id);
        String sessionId = HexFormat.of().formatHex(id);
        sessions.put(sessionId, a.account);
        JsonObject content = new JsonObject();
        content.add("Topics", sja(GSON.toJsonTree(a.topics).getAsJsonArray()));
        Reply r = Reply.json(envelope(true, content, "Login succeeded"));
        return new Reply(r.status(), r.type(), r.body(), sessionId);
    }

    private JsonObject userName(JsonObject req, String sessionAccount) {
        String asked = str(req, "Account");
        Site.Account a = site.account(asked == null || asked.isEmpty() ? sessionAccount : asked);
        return a == null ? fail("Unknown account") : envelope(true, new JsonPrimitive(a.name), "");
    }

    private JsonObject statusTypes() {
        JsonArray list = new JsonArray();
        for (Site.Status s : site.statuses)
            list.add(obj("EQP_STATUS_NAME", s.name, "EQP_STATUS_LAYOUT_COLOR", s.color, "SLEVEL", s.level));
        return ok(sja(list));
    }

    private JsonObject portalList() {
        JsonArray list = new JsonArray();
        for (Site.Portal p : site.portals) {
            JsonArray items = new JsonArray();
            for (Site.Spot s : p.maps) items.add(obj("mapsid", s.map));
            list.add(obj("sid", p.sid, "name", p.name, "itemList", sja(items)));
        }
        return ok(sja(list));
    }

    private JsonObject mapList() {
        JsonArray list = new JsonArray();
        for (Site.MapDef m : site.maps) {
            JsonArray devices = new JsonArray();
            for (Site.Device d : site.devicesOn(m)) devices.add(obj("DeviceId", d.id));
            list.add(obj("MapId", m.id, "MapName", m.name, "DeviceList", sja(devices)));
        }
        return ok(sja(list));
    }

    private JsonObject deviceAndStatusList() {
        JsonArray rows = new JsonArray();
        for (Site.MapDef m : site.maps)
            for (Site.Device d : site.devicesOn(m))
                rows.add(obj("MapSID", m.id, "DeviceId", d.id, "DeviceName", d.name, "DeviceType", d.type,
                        "IconType", d.icon, "IconAngle", d.angle, "StatusId", d.status,
                        "DeviceEventTrap", sja(GSON.toJsonTree(site.traps(m.id, d.id)).getAsJsonArray())));
        return ok(sja(rows));
    }

    private JsonObject portalDetail(String portalId) {
        Site.Portal p = site.portal(portalId);
        if (p == null) return fail("Unknown portal " + portalId);
        JsonArray items = new JsonArray();
        for (Site.Spot s : p.maps) items.add(obj("mapsid", s.map, "left", s.left, "top", s.top));
        return ok(obj("name", p.name, "BackGroundImage", p.image, "width", p.width, "height", p.height,
                "itemList", sja(items)));
    }

    private JsonObject mapDetail(String mapId) {
        Site.MapDef m = site.map(mapId);
        if (m == null) return fail("Unknown map " + mapId);
        JsonArray items = new JsonArray();
        for (Site.Spot s : m.devices) items.add(obj("devicesid", s.device, "left", s.left, "top", s.top));
        return ok(obj("name", m.name, "BackGroundImage", m.image, "width", m.width, "height", m.height,
                "itemList", sja(items)));
    }

    /** Basic info of a device on a map; for a rack also its size and the summed power of its members. */
    private JsonObject basicInfo(String mapId, String deviceId) {
        Site.MapDef m = site.map(mapId);
        Site.Device d = site.device(deviceId);
        if (m == null || d == null || !site.devicesOn(m).contains(d)) return fail("No device " + deviceId + " on map " + mapId);
        JsonObject c = obj("DeviceType", d.type, "IP", d.ip, "Category", d.category, "Location", d.location, "Owner", d.owner);
        Site.Rack rack = site.rack(d.id);
        if (rack != null) {
            BigDecimal power = BigDecimal.ZERO;
            for (Site.Member mb : rack.members)
                for (Site.Reading r : site.device(mb.device).realtime)
                    if (r.name.equalsIgnoreCase("Power") && r.unit.equals(rack.powerUnit)) power = power.add(new BigDecimal(r.value));
            c.addProperty("TotalU", rack.totalU);
            c.addProperty("TotalPower", power.stripTrailingZeros().toPlainString());
            c.addProperty("PowerUnit", rack.powerUnit);
        }
        return ok(c);
    }

    private JsonObject realTime(String deviceId) {
        Site.Device d = site.device(deviceId);
        if (d == null) return fail("Unknown device " + deviceId);
        JsonArray rows = new JsonArray();
        for (Site.Reading r : d.realtime)
            rows.add(obj("DataName", r.name, "DataUnit", r.unit, "DataValue", r.value, "StatusId", r.status));
        return ok(sja(rows));
    }

    /**
     * Events of one FunType on a map, for one device or ("") every device, newest first, at most
     * latestDataAmount. Dates bound the CREATE_TIME when given. Cleared traps are left out unless
     * IS_CLEARED asks for them ("1"/"Y"/"true" gives only cleared ones).
     */
    private JsonObject eventList(JsonObject req) {
        String fun = str(req, "FunType"), mapId = str(req, "MapSID"), deviceId = nz(str(req, "DeviceId"));
        if (!"StatusChange".equals(fun) && !"TrapMsg".equals(fun)) return fail("FunType must be StatusChange or TrapMsg");
        Site.MapDef m = site.map(mapId);
        if (m == null) return fail("Unknown map " + mapId);
        if (!deviceId.isEmpty() && !site.devicesOn(m).contains(site.device(deviceId)))
            return fail("No device " + deviceId + " on map " + mapId);
        int limit;
        try { limit = Integer.parseInt(nz(str(req, "latestDataAmount")).trim()); } catch (NumberFormatException e) { limit = 100; }
        String from = nz(str(req, "DateTimeFrom")), to = nz(str(req, "DateTimeTo"));
        if (to.length() == 10) to += " 23:59:59";
        String c = nz(str(req, "IS_CLEARED"));
        boolean wantCleared = c.equals("1") || c.equalsIgnoreCase("Y") || c.equalsIgnoreCase("true");
        List<Site.Event> found = new ArrayList<>();
        for (Site.Event e : site.events)
            if (e.fun.equals(fun) && e.map.equals(mapId) && (deviceId.isEmpty() || e.device.equals(deviceId))
                    && (from.isEmpty() || e.time.compareTo(from) >= 0) && (to.isEmpty() || e.time.compareTo(to) <= 0)
                    && (fun.equals("StatusChange") || e.cleared == wantCleared))
                found.add(e);
        found.sort(Comparator.comparing((Site.Event e) -> e.time).reversed());
        JsonArray rows = new JsonArray();
        for (Site.Event e : found.subList(0, limit > 0 ? Math.min(limit, found.size()) : found.size())) {
            String eqpName = site.device(e.device).name;
            rows.add(fun.equals("StatusChange")
                    ? obj("EQP_NEW_STATUS", e.status, "EQP_STATUS_CHANGE_CONDITION_NAME", e.name, "CREATE_TIME", e.time,
                          "EQP_NAME", eqpName, "TRIG_VALUE", e.value, "ItemId", e.itemId,
                          "TRIG_CONDITION_CODE", e.code)
                    : obj("SEVERITY", e.severity, "TRAP_NAME", e.name, "CREATE_TIME", e.time, "EQP_NAME", eqpName,
                          "TRAP_MESSAGE", e.message));
        }
        return ok(sja(rows));
    }

    private JsonObject triggerInfo(String itemId, String code, String status) {
        for (Site.Trigger t : site.triggers)
            if (t.itemId.equals(itemId) && t.code.equals(code) && t.status.equals(status))
                return ok(obj("STATUS_TYPE", t.statusType, "UNIT", t.unit, "CONDITON_OP", t.op, "CONDITON_VALUE", t.value));
        return fail("No trigger for item " + itemId + ", condition " + code + ", status " + status);
    }

    /** Clears the device's traps (of one severity, or all when Severity is ""), on every map. */
    private JsonObject clearTraps(String deviceId, String severity) {
        if (site.device(deviceId) == null) return fail("Unknown device " + deviceId);
        int n = 0;
        for (Site.Event e : site.events)
            if (e.fun.equals("TrapMsg") && e.device.equals(deviceId) && !e.cleared
                    && (nz(severity).isEmpty() || e.severity.equals(severity))) {
                e.cleared = true;
                n++;
            }
        return envelope(true, new JsonPrimitive(String.valueOf(n)), n + " trap(s) cleared");
    }

    private JsonObject rackInfo(String rackId) {
        Site.Rack rack = site.rack(rackId);
        if (rack == null) return fail("Unknown rack " + rackId);
        JsonArray rows = new JsonArray();
        for (Site.Member mb : rack.members)
            rows.add(obj("DeviceId", mb.device, "RackUAmount", mb.amount,
                    "RackUPosition", mb.u, "RackPosition", mb.position));
        return ok(sja(rows));
    }

    // ---------------------------------------------------------------- JSON helpers

    private static JsonObject envelope(boolean flag, JsonElement content, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Flag", flag);
        o.add("Content", content);
        o.addProperty("Message", message);
        return o;
    }

    private static JsonObject ok(JsonElement content) { return envelope(true, content, ""); }

    private static JsonObject fail(String message) { return envelope(false, null, message); }

    /** A list the app reads with getString: a string holding the JSON array (SJ-A). */
    private static JsonPrimitive sja(JsonArray list) { return new JsonPrimitive(GSON.toJson(list)); }

    /** An object from key/value pairs; numbers stay numbers, strings stay strings. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement e ? e : v instanceof Number n ? new JsonPrimitive(n)
                    : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    /** The request as an object: an empty body is {}; anything but an object is null. */
    private static JsonObject parse(String body) {
        if (body.isBlank()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String nz(String s) { return s == null ? "" : s; }
}

/** Stand-in for the monitoring server, which can't be had here: the site it serves, as read from site.json. */
final class Site {
    static final class Account { String account, password, name; List<String> topics = List.of(); }
    static final class Status { String name, color; int level; }
    /** A map on a portal (map) or a device on a map (device), at image pixels. */
    static final class Spot { String map, device; int left, top; }
    static final class Portal { String sid, name, image = ""; int width, height; List<Spot> maps = List.of(); }
    static final class MapDef { String id, name, image = ""; int width, height; List<Spot> devices = List.of(); }
    static final class Reading { String name, unit = "", value, status = ""; }
    static final class Device {
        String id, name, type, icon = "", status, ip = "", category = "", location = "", owner = "";
        int angle;
        List<Reading> realtime = List.of();
    }
    static final class Member { String device, u, amount, position; }
    static final class Rack { String id, totalU, powerUnit = "W"; List<Member> members = List.of(); }
    /** fun "StatusChange" uses status/name/value/itemId/code; "TrapMsg" uses severity/name/message. */
    static final class Event { String fun, map, device, time, status, name, value, itemId, code, severity, message; boolean cleared; }
    static final class Trigger { String itemId, code, status, statusType, unit = "", op, value; }

    List<Account> accounts = List.of();
    List<Status> statuses = List.of();
    List<Portal> portals = List.of();
    List<MapDef> maps = List.of();
    List<Device> devices = List.of();
    List<Rack> racks = List.of();
    List<Event> events = List.of();
    List<Trigger> triggers = List.of();

    Account account(String name) { return accounts.stream().filter(a -> a.account.equals(name)).findFirst().orElse(null); }
    Portal portal(String sid) { return portals.stream().filter(p -> p.sid.equals(sid)).findFirst().orElse(null); }
    MapDef map(String id) { return maps.stream().filter(m -> m.id.equals(id)).findFirst().orElse(null); }
    Device device(String id) { return devices.stream().filter(d -> d.id.equals(id)).findFirst().orElse(null); }
    Rack rack(String id) { return racks.stream().filter(r -> r.id.equals(id)).findFirst().orElse(null); }

    /** The devices on a map: those placed on it, each rack followed by its members. */
    List<Device> devicesOn(MapDef m) {
        List<Device> out = new ArrayList<>();
        for (Spot s : m.devices) {
            Device d = device(s.device);
            if (!out.contains(d)) out.add(d);
            Rack r = rack(s.device);
            if (r != null)
                for (Member mb : r.members)
                    if (!out.contains(device(mb.device))) out.add(device(mb.device));
        }
        return out;
    }

    /** DeviceEventTrap of a device on a map: the severities of its uncleared Severe/Warning traps there. */
    List<String> traps(String mapId, String deviceId) {
        List<String> out = new ArrayList<>();
        for (Event e : events)
            if (e.fun.equals("TrapMsg") && !e.cleared && e.map.equals(mapId) && e.device.equals(deviceId)
                    && (e.severity.equals("Severe") || e.severity.equals("Warning")))
                out.add(e.severity);
        return out;
    }
}
