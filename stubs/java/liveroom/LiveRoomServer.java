/*
 * Replacement of the live-room HTTP API (https://live.sdk.example/...) that the SDK calls through
 * com.meldevo.tool.http.LineVoiceApi (15 calls) and Utils.TransLateMsg: a small working server on the JDK's
 * com.sun.net.httpserver with in-memory state (rooms, favourites, reports, heart balances, orders, uploaded
 * avatars) seeded from the classpath resource liveroom/seed.json. Not the real service: no accounts or
 * signatures, no payment (orders stay unpaid until a test calls payOrder), no machine translation.
 *
 * Every API answer is the SDK's NetReturnModel JSON {"code":..,"msg":..,"data":"<JSON text or plain text>"};
 * code 200 is success, 100 may not go live, 101 room closed / unknown, 102 already reported, 202 not enough
 * hearts, 500 bad request or server error; translateMsg answers code 200 too.
 */
package liveroom;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class LiveRoomServer {

    public static final String SEED_RESOURCE = "liveroom/seed.json";
    private static final int MAX_BODY = 8 * 1024 * 1024;
    private static final String FILES_PREFIX = "/files/avatar/";

    static final int OK = 200;
    static final int CANNOT_LIVE = 100;
    static final int ROOM_CLOSED = 101;
    static final int REPORTED = 102;
    static final int NO_HEARTS = 202;
    static final int ERROR = 500;

    /** One anchor's room; it keeps its id and IM group between broadcasts. */
    private static final class Room {
        int roomId;
        int imGroupId;
        String gameKey = "";
        String anchorId;
        String anchorName;
        int anchorLevel;
        int registerDays;
        String avatarAdd;
        String liveLanguage;
        String liveTheme;
        String service;
        String imUserId;
        int type = 3;
        boolean live;
        int active;
        int roomGiftNum;
        int roomGiftOnNum; // hearts of the current broadcast
        final List<String> reports = new ArrayList<>();
    }

    private static final class User {
        int hearts;
        final LinkedList<Integer> collections = new LinkedList<>(); // newest first
        final Set<Integer> reported = new HashSet<>();
    }

    private static final class Order {
        String orderNo;
        String userId;
        String gameKey;
        String productId;
        String productName;
        int count;
        int price;
        int status;
        long createTime;
    }

    private static final class Reply {
        final int code;
        final String msg;
        final String data;

        Reply(int code, String msg, String data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }
    }

    private interface Route {
        Reply handle(FormData form, String base);
    }

    private final Map<Integer, Room> rooms = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Set<String> banned = new HashSet<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, FormData.Part> avatars = new HashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    private JSONObject languageNew = new JSONObject(true);
    private int heartPrice = 10;
    private int nextRoomId = 1;
    private int nextGroupId = 1;
    private int orderSeq;
    private int uploadSeq;

    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean verbose;

    private LiveRoomServer() {
        routes.put("/clientUser/getLiveHallList.do", this::hallList);
        routes.put("/clientAnchor/openLiveRoom.do", this::openRoom);
        routes.put("/clientUser/getPlayAddress.do", this::playAddress);
        routes.put("/clientAnchor/finishLiveRoom.do", this::finishRoom);
        routes.put("/clientRealtime/liveRoomData.do", this::roomData);
        routes.put("/clientUser/collectLiveRoom.do", this::collect);
        routes.put("/clientUser/uncollectLiveRoom.do", this::uncollect);
        routes.put("/clientAnchor/verifyLiveCondition.do", this::verifyLiveCondition);
        routes.put("/clientRealtime/initData.do", this::initData);
        routes.put("/clientUser/reportLiveRoom.do", this::report);
        routes.put("/clientAnchor/uploadAvatar.do", this::uploadAvatar);
        routes.put("/clientUser/getLiveCollectionList.do", this::collectionList);
        routes.put("/clientUser/searchLiveRoom.do", this::search);
        routes.put("/gift/send.do", this::sendHearts);
        routes.put("/order/create.do", this::createOrder);
        routes.put("/clientUser/translateMsg.do", this::translate);
    }

    // ------------------------------------------------------------------ life cycle

    /** Starts a server on 127.0.0.1 (port 0 = a free port) with the state of liveroom/seed.json. */
    public static LiveRoomServer start(int port) {
        LiveRoomServer s = new LiveRoomServer();
        s.loadSeed();
        try {
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("live-room server cannot listen on port " + port, e);
        }
        s.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "liveroom-http");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::exchange);
        s.server.start();
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        LiveRoomServer s = start(port);
        s.verbose = true;
        System.out.println("live-room server at " + s.baseUrl() + " (set -Dlive.api.base=" + s.baseUrl() + ")");
        // the HTTP dispatcher thread keeps the process alive until it is killed
    }

    // ------------------------------------------------------------------ test hooks

    /** Marks an unpaid order paid and credits its hearts to the buyer; false if unknown or already paid. */
    public synchronized boolean payOrder(String orderNo) {
        Order o = orders.get(orderNo);
        if (o == null || o.status == 1) {
            return false;
        }
        o.status = 1;
        user(o.userId).hearts += o.count;
        return true;
    }

    /** 0 = unpaid, 1 = paid, -1 = no such order. */
    public synchronized int orderStatus(String orderNo) {
        Order o = orders.get(orderNo);
        return o == null ? -1 : o.status;
    }

    public synchronized int balanceOf(String userId) {
        User u = users.get(userId);
        return u == null ? 0 : u.hearts;
    }

    public synchronized void setBalance(String userId, int hearts) {
        user(userId).hearts = hearts;
    }

    /** Forbids (or allows again) an anchor to go live; verifyLiveCondition and openLiveRoom answer 100. */
    public synchronized void setBanned(String anchorId, boolean isBanned) {
        if (isBanned) {
            banned.add(anchorId);
        } else {
            banned.remove(anchorId);
        }
    }

    /** Whether the room exists and is live. */
    public synchronized boolean isLive(int roomId) {
        Room r = rooms.get(roomId);
        return r != null && r.live;
    }

    /** Reasons of the reports a room received, oldest first. */
    public synchronized List<String> reportsOf(int roomId) {
        Room r = rooms.get(roomId);
        return r == null ? new ArrayList<>() : new ArrayList<>(r.reports);
    }

    // ------------------------------------------------------------------ seed

    private void loadSeed() {
        InputStream in = LiveRoomServer.class.getClassLoader().getResourceAsStream(SEED_RESOURCE);
        if (in == null) {
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream(SEED_RESOURCE);
        }
        if (in == null) {
            throw new IllegalStateException("classpath resource " + SEED_RESOURCE + " not found");
        }
        JSONObject seed;
        try (InputStream is = in) {
            seed = JSON.parseObject(new String(FormData.readAll(is, MAX_BODY), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        heartPrice = seed.getIntValue("heartPriceCents");
        JSONObject lang = seed.getJSONObject("languageNew");
        if (lang != null) {
            languageNew = lang;
        }
        JSONArray roomList = seed.getJSONArray("rooms");
        for (int i = 0; roomList != null && i < roomList.size(); i++) {
            JSONObject o = roomList.getJSONObject(i);
            Room r = new Room();
            r.roomId = o.getIntValue("roomId");
            r.imGroupId = o.getIntValue("imGroupId");
            r.gameKey = norm(o.getString("gameKey"));
            r.anchorId = o.getString("anchorId");
            r.anchorName = o.getString("anchorName");
            r.anchorLevel = o.getIntValue("anchorLevel");
            r.registerDays = o.getIntValue("registerDays");
            r.avatarAdd = o.getString("avatarAdd");
            r.liveLanguage = o.getString("liveLanguage");
            r.liveTheme = o.getString("liveTheme");
            r.service = o.getString("service");
            r.imUserId = o.containsKey("imUserId") ? o.getString("imUserId") : r.anchorId;
            r.type = o.containsKey("type") ? o.getIntValue("type") : 3;
            r.live = o.getBooleanValue("live");
            r.active = o.getIntValue("active");
            r.roomGiftNum = o.getIntValue("roomGiftNum");
            rooms.put(r.roomId, r);
            nextRoomId = Math.max(nextRoomId, r.roomId + 1);
            nextGroupId = Math.max(nextGroupId, r.imGroupId + 1);
            if (r.avatarAdd != null && r.avatarAdd.startsWith(FILES_PREFIX)) {
                avatars.put(r.avatarAdd.substring(FILES_PREFIX.length()),
                        new FormData.Part(null, "image/png", solidPng(48, 48, r.anchorId.hashCode() & 0xFFFFFF)));
            }
        }
        JSONArray userList = seed.getJSONArray("users");
        for (int i = 0; userList != null && i < userList.size(); i++) {
            JSONObject o = userList.getJSONObject(i);
            User u = user(o.getString("userId"));
            u.hearts = o.getIntValue("hearts");
            JSONArray c = o.getJSONArray("collections");
            for (int j = 0; c != null && j < c.size(); j++) {
                u.collections.add(c.getIntValue(j));
            }
        }
        JSONArray ban = seed.getJSONArray("bannedAnchors");
        for (int i = 0; ban != null && i < ban.size(); i++) {
            banned.add(ban.getString(i));
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith(FILES_PREFIX) && ("GET".equals(method) || "HEAD".equals(method))) {
                serveAvatar(ex, path.substring(FILES_PREFIX.length()), "HEAD".equals(method));
                return;
            }
            Route route = routes.get(path);
            if (route == null || !("POST".equals(method) || "GET".equals(method))) {
                send(ex, 404, "application/json;charset=UTF-8",
                        answer(new Reply(404, "no such call: " + method + " " + path, "")));
                return;
            }
            Reply reply;
            try {
                FormData form = FormData.parse(ex.getRequestURI().getRawQuery(),
                        ex.getRequestHeaders().getFirst("Content-Type"), FormData.readAll(ex.getRequestBody(), MAX_BODY));
                String host = ex.getRequestHeaders().getFirst("Host");
                String base = host != null && !host.isEmpty() ? "http://" + host : baseUrl();
                // Parameters are used exactly as sent. No session or signature is checked before
                // the route runs, so a request can name any userId or anchorId.
                synchronized (this) {
                    reply = route.handle(form, base);
                }
            } catch (BadRequest e) {
                reply = new Reply(ERROR, e.getMessage(), "");
            } catch (RuntimeException e) {
                reply = new Reply(ERROR, "server error: " + e, "");
            }
            if (verbose) {
                System.out.println(method + " " + path + " -> " + reply.code + " " + reply.msg);
            }
            send(ex, 200, "application/json;charset=UTF-8", answer(reply));
        } finally {
            ex.close();
        }
    }

    private static byte[] answer(Reply r) {
        JSONObject o = new JSONObject(true);
        o.put("code", r.code);
        o.put("msg", r.msg);
        o.put("data", r.data == null ? "" : r.data);
        return o.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private void serveAvatar(HttpExchange ex, String name, boolean head) throws IOException {
        FormData.Part p;
        synchronized (this) {
            p = avatars.get(name);
        }
        if (p == null) {
            send(ex, 404, "text/plain;charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", p.contentType);
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(p.bytes.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        send(ex, 200, p.contentType, p.bytes);
    }

    // ------------------------------------------------------------------ routes

    /** gameKey, liveLanguage (absent = all), page (from 0), pageSize, service -> [AnchorModel] of live rooms. */
    private Reply hallList(FormData f, String base) {
        String gameKey = f.get("gameKey");
        String language = f.get("liveLanguage");
        List<Room> list = new ArrayList<>();
        for (Room r : rooms.values()) {
            if (r.live && sameGame(r, gameKey)
                    && (language == null || language.isEmpty() || language.equalsIgnoreCase(r.liveLanguage))) {
                list.add(r);
            }
        }
        list.sort(Comparator.comparingInt((Room r) -> -r.active).thenComparingInt(r -> r.roomId));
        return ok(anchorList(page(list, f), base));
    }

    /** anchorId, gameKey, anchorName, anchorLevel, liveTheme, liveLanguage, service, avatarAdd, imUserId
     *  -> {roomId, imGroupId, url}; the anchor's room is reused (same id and group) when it had one. */
    private Reply openRoom(FormData f, String base) {
        String anchorId = required(f, "anchorId");
        String gameKey = norm(f.get("gameKey"));
        if (banned.contains(anchorId)) {
            return new Reply(CANNOT_LIVE, "anchor may not go live", "");
        }
        Room r = roomOfAnchor(anchorId, gameKey);
        if (r == null) {
            r = new Room();
            r.roomId = nextRoomId++;
            r.imGroupId = nextGroupId++;
            r.anchorId = anchorId;
            r.gameKey = gameKey;
            rooms.put(r.roomId, r);
        }
        r.anchorName = f.get("anchorName");
        r.anchorLevel = intParam(f, "anchorLevel", r.anchorLevel);
        r.liveTheme = f.get("liveTheme");
        r.liveLanguage = f.get("liveLanguage");
        r.service = f.get("service");
        r.avatarAdd = f.get("avatarAdd");
        String imUserId = f.get("imUserId");
        r.imUserId = imUserId != null && !imUserId.isEmpty() ? imUserId : anchorId;
        if (!r.live) {
            r.live = true;
            r.roomGiftOnNum = 0;
            r.active = 0;
        }
        JSONObject o = new JSONObject(true);
        o.put("roomId", r.roomId);
        o.put("imGroupId", r.imGroupId);
        o.put("url", streamUrl(r));
        return ok(o.toJSONString());
    }

    /** anchorId, gameKey, service, roomId -> {rtmpPlayURL}; 101 when the room is not live. Each call adds 1 to the heat. */
    private Reply playAddress(FormData f, String base) {
        Room r = findRoom(f);
        if (r == null || !r.live) {
            return new Reply(ROOM_CLOSED, "room closed", "");
        }
        r.active++;
        JSONObject o = new JSONObject(true);
        o.put("rtmpPlayURL", streamUrl(r));
        return ok(o.toJSONString());
    }

    /** anchorId, gameKey, service -> "" ; ends the anchor's broadcast (also when it already ended). */
    private Reply finishRoom(FormData f, String base) {
        Room r = roomOfAnchor(required(f, "anchorId"), norm(f.get("gameKey")));
        if (r == null) {
            return new Reply(ROOM_CLOSED, "anchor has no room", "");
        }
        r.live = false;
        return ok("");
    }

    /** anchorId, gameKey, roomId, userId, service -> LineRoomModel for that user and room. */
    private Reply roomData(FormData f, String base) {
        Room r = findRoom(f);
        if (r == null) {
            return new Reply(ROOM_CLOSED, "no such room", "");
        }
        String userId = f.get("userId");
        User u = userId == null ? null : users.get(userId);
        JSONObject o = new JSONObject(true);
        o.put("active", r.active);
        o.put("collectionStatus", u != null && u.collections.contains(r.roomId) ? 1 : 0);
        o.put("reportStatus", u != null && u.reported.contains(r.roomId) ? 1 : 0);
        o.put("collectionNum", collectors(r.roomId));
        o.put("userGiftNum", u == null ? 0 : u.hearts);
        o.put("roomGiftNum", r.roomGiftNum);
        o.put("roomGiftOnNum", r.roomGiftOnNum);
        return ok(o.toJSONString());
    }

    /** roomId, gameKey, service, userId -> "" ; adds the room to the user's favourites (newest first). */
    private Reply collect(FormData f, String base) {
        String userId = required(f, "userId");
        Room r = findRoom(f);
        if (r == null) {
            return new Reply(ROOM_CLOSED, "no such room", "");
        }
        User u = user(userId);
        if (!u.collections.contains(r.roomId)) {
            u.collections.addFirst(r.roomId);
        }
        return ok("");
    }

    /** roomId, gameKey, userId -> "" ; removes the room from the user's favourites. */
    private Reply uncollect(FormData f, String base) {
        String userId = required(f, "userId");
        int roomId = intParam(f, "roomId", 0);
        User u = users.get(userId);
        if (u != null) {
            u.collections.remove(Integer.valueOf(roomId));
        }
        return ok("");
    }

    /** anchorId, gameKey, service -> 100 when banned; else the anchor's earlier room (AnchorModel) or "" when none. */
    private Reply verifyLiveCondition(FormData f, String base) {
        String anchorId = required(f, "anchorId");
        if (banned.contains(anchorId)) {
            return new Reply(CANNOT_LIVE, "anchor may not go live", "");
        }
        Room r = roomOfAnchor(anchorId, norm(f.get("gameKey")));
        return ok(r == null ? "" : anchorJson(r, base).toJSONString());
    }

    /** gameKey, service -> {"languageData":{"languageNew":{"en":{..},"zh":{..}}}} (seed order kept). */
    private Reply initData(FormData f, String base) {
        JSONObject languageData = new JSONObject(true);
        languageData.put("languageNew", languageNew);
        JSONObject o = new JSONObject(true);
        o.put("languageData", languageData);
        return ok(o.toJSONString());
    }

    /** reason, userId, userNick, theme, roomId, os -> "" ; once per user and room, then 102. */
    private Reply report(FormData f, String base) {
        String userId = required(f, "userId");
        Room r = rooms.get(intParam(f, "roomId", 0));
        if (r == null) {
            return new Reply(ROOM_CLOSED, "no such room", "");
        }
        User u = user(userId);
        if (!u.reported.add(r.roomId)) {
            return new Reply(REPORTED, "already reported", "");
        }
        r.reports.add(norm(f.get("reason")));
        return ok("");
    }

    /** anchorId, gameKey, service, file (multipart file part) -> "<URL of the stored image>" (served by GET). */
    private Reply uploadAvatar(FormData f, String base) {
        required(f, "anchorId");
        FormData.Part p = f.files.get("file");
        if (p == null || p.bytes.length == 0) {
            throw new BadRequest("file part missing or empty");
        }
        String ext = "";
        String type = p.contentType;
        String fileName = p.fileName == null ? "" : p.fileName.toLowerCase(Locale.ROOT);
        if (fileName.endsWith(".png")) {
            ext = ".png";
            type = "image/png";
        } else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            ext = ".jpg";
            type = "image/jpeg";
        } else if (fileName.endsWith(".webp")) {
            ext = ".webp";
            type = "image/webp";
        }
        String name = "u" + (++uploadSeq) + ext;
        avatars.put(name, new FormData.Part(p.fileName, type, p.bytes));
        return ok(base + FILES_PREFIX + name);
    }

    /** userId, gameKey, page, pageSize, service -> [AnchorModel] of the user's favourites, newest first, live or not. */
    private Reply collectionList(FormData f, String base) {
        String gameKey = f.get("gameKey");
        User u = users.get(norm(f.get("userId")));
        List<Room> list = new ArrayList<>();
        if (u != null) {
            for (int id : u.collections) {
                Room r = rooms.get(id);
                if (r != null && sameGame(r, gameKey)) {
                    list.add(r);
                }
            }
        }
        return ok(anchorList(page(list, f), base));
    }

    /** anchorName, gameKey, service -> [AnchorModel] of live rooms whose anchor name contains the text (any case). */
    private Reply search(FormData f, String base) {
        String name = norm(f.get("anchorName")).trim().toLowerCase(Locale.ROOT);
        String gameKey = f.get("gameKey");
        List<Room> list = new ArrayList<>();
        if (!name.isEmpty()) {
            for (Room r : rooms.values()) {
                if (r.live && sameGame(r, gameKey) && r.anchorName != null
                        && r.anchorName.toLowerCase(Locale.ROOT).contains(name)) {
                    list.add(r);
                }
            }
        }
        list.sort(Comparator.comparingInt((Room r) -> -r.active).thenComparingInt(r -> r.roomId));
        return ok(anchorList(list, base));
    }

    /** userId, gameKey, roomId, productId, productName, count -> {balance, roomGiftNum, roomGiftOnNum}; 202 when short. */
    private Reply sendHearts(FormData f, String base) {
        String userId = required(f, "userId");
        int count = intParam(f, "count", 0);
        if (count <= 0) {
            throw new BadRequest("count must be positive");
        }
        Room r = rooms.get(intParam(f, "roomId", 0));
        if (r == null || !r.live) {
            return new Reply(ROOM_CLOSED, "room closed", "");
        }
        User u = user(userId);
        if (u.hearts < count) {
            return new Reply(NO_HEARTS, "not enough hearts", "");
        }
        u.hearts -= count;
        r.roomGiftNum += count;
        r.roomGiftOnNum += count;
        JSONObject o = new JSONObject(true);
        o.put("balance", u.hearts);
        o.put("roomGiftNum", r.roomGiftNum);
        o.put("roomGiftOnNum", r.roomGiftOnNum);
        return ok(o.toJSONString());
    }

    /** userId, gameKey, productId, productName, count -> GameOrderInfoModel (status 0, unpaid). */
    private Reply createOrder(FormData f, String base) {
        Order o = new Order();
        o.userId = required(f, "userId");
        o.count = intParam(f, "count", 0);
        if (o.count <= 0) {
            throw new BadRequest("count must be positive");
        }
        o.gameKey = norm(f.get("gameKey"));
        o.productId = required(f, "productId");
        o.productName = norm(f.get("productName"));
        o.price = heartPrice;
        // Nothing is charged here. The order keeps status 0 until payOrder sets it to 1 and
        // credits count hearts. amount is only price times count, for example 10 × 5 = 50 with the
        // default price.
        o.createTime = System.currentTimeMillis();
        o.orderNo = String.format(Locale.ROOT, "LV%d%04d", o.createTime, ++orderSeq);
        orders.put(o.orderNo, o);
        user(o.userId);
        JSONObject j = new JSONObject(true);
        j.put("orderNo", o.orderNo);
        j.put("userId", o.userId);
        j.put("gameKey", o.gameKey);
        j.put("productId", o.productId);
        j.put("productName", o.productName);
        j.put("count", o.count);
        j.put("price", o.price);
        j.put("amount", o.price * o.count);
        j.put("status", o.status);
        j.put("createTime", o.createTime);
        return ok(j.toJSONString());
    }

    /** content, language -> data "[language] content" (plain stand-in for machine translation). */
    private Reply translate(FormData f, String base) {
        String content = f.get("content");
        if (content == null || content.isEmpty()) {
            throw new BadRequest("content is empty");
        }
        String language = norm(f.get("language"));
        return ok("[" + language + "] " + content);
    }

    // ------------------------------------------------------------------ helpers

    private static final class BadRequest extends RuntimeException {
        BadRequest(String msg) {
            super(msg);
        }
    }

    private static Reply ok(String data) {
        return new Reply(OK, "success", data);
    }

    private static String norm(String s) {
        return s == null ? "" : s;
    }

    private static String required(FormData f, String name) {
        String v = f.get(name);
        if (v == null || v.isEmpty()) {
            throw new BadRequest("missing parameter " + name);
        }
        return v;
    }

    private static int intParam(FormData f, String name, int def) {
        String v = f.get(name);
        if (v == null || v.isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new BadRequest("parameter " + name + " is not a number: " + v);
        }
    }

    private static boolean sameGame(Room r, String gameKey) {
        return gameKey == null || gameKey.isEmpty() || gameKey.equals(r.gameKey);
    }

    /**
     * Any userId not seen before becomes a new user with 0 hearts and no favourites, in place of
     * an account lookup. So a misspelt id gets an empty balance instead of an error, and
     * sendHearts then answers 202.
     */
    private User user(String userId) {
        return users.computeIfAbsent(userId, k -> new User());
    }

    private Room roomOfAnchor(String anchorId, String gameKey) {
        for (Room r : rooms.values()) {
            if (anchorId.equals(r.anchorId) && r.gameKey.equals(gameKey)) {
                return r;
            }
        }
        return null;
    }

    /** By roomId; a roomId of 0 or an unknown one falls back to the room of the given anchorId. */
    private Room findRoom(FormData f) {
        Room r = rooms.get(intParam(f, "roomId", 0));
        String anchorId = f.get("anchorId");
        if (r == null && anchorId != null && !anchorId.isEmpty()) {
            r = roomOfAnchor(anchorId, norm(f.get("gameKey")));
        }
        return r;
    }

    private int collectors(int roomId) {
        int n = 0;
        for (User u : users.values()) {
            if (u.collections.contains(roomId)) {
                n++;
            }
        }
        return n;
    }

    private static List<Room> page(List<Room> list, FormData f) {
        int page = Math.max(intParam(f, "page", 0), 0);
        int size = intParam(f, "pageSize", 10);
        if (size <= 0) {
            size = 10;
        }
        long from = (long) page * size;
        if (from >= list.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList((int) from, (int) Math.min(list.size(), from + size)));
    }

    private String anchorList(List<Room> list, String base) {
        JSONArray a = new JSONArray();
        for (Room r : list) {
            a.add(anchorJson(r, base));
        }
        return a.toJSONString();
    }

    /** A room in the field names of com.meldevo.model.AnchorModel (id = roomId). */
    private JSONObject anchorJson(Room r, String base) {
        JSONObject o = new JSONObject(true);
        o.put("id", r.roomId);
        o.put("roomId", r.roomId);
        o.put("imGroupId", r.imGroupId);
        o.put("gameKey", r.gameKey);
        o.put("anchorId", r.anchorId);
        o.put("anchorName", r.anchorName);
        o.put("anchorLevel", r.anchorLevel);
        o.put("registerDays", r.registerDays);
        o.put("avatarAdd", r.avatarAdd != null && r.avatarAdd.startsWith("/") ? base + r.avatarAdd : r.avatarAdd);
        o.put("liveLanguage", r.liveLanguage);
        o.put("liveTheme", r.liveTheme);
        o.put("service", r.service);
        o.put("imUserId", r.imUserId);
        o.put("type", r.type);
        o.put("status", r.live ? 1 : 0);
        o.put("active", r.active);
        if (r.live) {
            o.put("streamUrl", streamUrl(r));
        }
        return o;
    }

    private static String streamUrl(Room r) {
        return "rtmp://127.0.0.1/live/" + r.roomId;
    }

    /** A w x h PNG of one colour (the seeded anchors' avatars). */
    static byte[] solidPng(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        z.write(rgb >> 16);
                        z.write(rgb >> 8);
                        z.write(rgb);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            pngChunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h)
                    .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
            pngChunk(png, "IDAT", raw.toByteArray());
            pngChunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
