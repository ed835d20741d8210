// Stand-in for the operator's IPTV middleware server: the core API (/core/zalvomex/...), the load
// balancer's stream checker and HLS playlists (/lb/zalvomex/v1/...), the host of images, radio
// streams and the EPG database (/files/...) and the push relay, all on one free port of 127.0.0.1.
// Its data comes from seed.json beside this file; writes are kept in memory while it runs.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start with {@link #start()}; the app reaches it through {@link #coreBase()} and
 * {@link #loadbalancerBase()} (the seed's server list and the reseller's URLs point here too).
 * Every JSON answer is HTTP 200 with {"meta":{"code":n[,"core_error_code":n]},"data":...}, n being
 * a value of the app's ErrorCodes. Seed entries name their categories by id; they are expanded
 * to the category objects at start.
 */
public final class MiddlewareServer implements AutoCloseable {

    private static final String CORE = "/core/zalvomex/";
    private static final String LOADBALANCER = "/lb/zalvomex/v1/";
    private static final String FILES = "/files/";
    private static final long DAY = 24 * EpgFile.HOUR;
    /** The app's ErrorCodes value answered for a payment that billing did not take. */
    public static final int PAYMENT_IS_INVALID = 643;

    private final HttpServer http;
    private final ExecutorService workers;
    private final String base;
    private final JsonObject seed;
    private final Map<String, JsonObject> channelsById = new LinkedHashMap<>();
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    /** Issued token to {username, macAddress of the login}. */
    private final Map<String, String[]> sessions = new HashMap<>();
    /** Push messages per device macAddress, until the device's push id fetches them. */
    private final Map<String, List<JsonObject>> pushes = new HashMap<>();
    private final Map<String, EpgFile.Programme> programmes = new LinkedHashMap<>();
    private final byte[] epg;
    private final SecureRandom random = new SecureRandom();
    private boolean billingPays;
    private boolean refusingStreams;
    private boolean redirectingStreams;
    private long nextId = 10_000;

    private MiddlewareServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        seed = loadSeed();
        long now = now();
        for (EpgFile.Programme programme : EpgFile.schedule(seed.getAsJsonArray("channels"), seed.getAsJsonArray("programmeTitles"), now)) {
            programmes.put(programme.programId, programme);
        }
        epg = EpgFile.write(new ArrayList<>(programmes.values()));
        // A newer version at every start, so an app holding an older schedule downloads this one.
        seed.getAsJsonObject("reseller").addProperty("epgSQLiteDatabaseVersion", now / 1000);
        http.createContext(CORE, exchange -> serve(exchange, CORE, this::core));
        http.createContext(LOADBALANCER, exchange -> serve(exchange, LOADBALANCER, this::loadBalancer));
        http.createContext(FILES, exchange -> serve(exchange, FILES, this::files));
        workers = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "middleware-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(workers);
        http.start();
    }

    /** Binds a free port of 127.0.0.1 and serves a fresh copy of the seed. */
    public static MiddlewareServer start() throws IOException {
        return new MiddlewareServer();
    }

    public String coreBase() {
        return base + "/core";
    }

    public String loadbalancerBase() {
        return base + "/lb";
    }

    public String filesBase() {
        return base + "/files";
    }

    @Override
    public void close() {
        http.stop(0);
        workers.shutdownNow();
    }

    /** Test only: billing takes payments from now on (it refuses them until then). */
    public synchronized void setBillingPays(boolean pays) {
        billingPays = pays;
    }

    /** Test only: every token issued so far becomes invalid (700 on user calls, 401 from the stream checker). */
    public synchronized void expireTokens() {
        sessions.clear();
    }

    /** Test only: the reseller offers no radios from now on. */
    public synchronized void removeRadios() {
        seed.add("radios", new JsonArray());
    }

    /** Test only: the reseller's prerolls from now on, VOD ids separated by commas, one at most every repeatMinutes. */
    public synchronized void setPrerolls(String vodIds, int repeatMinutes) {
        seed.getAsJsonObject("reseller").addProperty("prerollURLs", vodIds);
        seed.getAsJsonObject("reseller").addProperty("prerollRepeatTimeInMinutes", repeatMinutes);
    }

    /** Test only: the stream checker refuses (403) every stream from now on, as for content the user may not watch. */
    public synchronized void refuseStreams() {
        refusingStreams = true;
    }

    /** Test only: the stream checker answers 307 (with no new address) for every allowed stream from now on. */
    public synchronized void redirectStreams() {
        redirectingStreams = true;
    }

    /** Queues a push message for a device, as an operator's admin would send one. */
    public synchronized void queuePush(String macAddress, String code, String data) {
        JsonObject message = new JsonObject();
        message.addProperty("from", seed.getAsJsonObject("reseller").get("googleCloudProjectId").getAsString());
        message.addProperty("code", code);
        message.addProperty("data", data);
        pushes.computeIfAbsent(macAddress, mac -> new ArrayList<>()).add(message);
    }

    /** The messages still queued for a device, each with "from", "code" and "data"; nothing is removed. */
    public synchronized List<Map<String, String>> pendingPushes(String macAddress) {
        List<Map<String, String>> pending = new ArrayList<>();
        for (JsonObject message : pushes.getOrDefault(macAddress, List.of())) {
            Map<String, String> copy = new LinkedHashMap<>();
            for (String key : message.keySet()) {
                copy.put(key, message.get(key).getAsString());
            }
            pending.add(copy);
        }
        return pending;
    }

    /**
     * A copy of what the server holds for a user: "user", "password", "services", "devices",
     * "localUsers" (favourites as "favoriteChannelsIds"), "positions" (channelId to the position a
     * move set), "lockedChannels", "reminders", "userVideos", "purchasedVods", "debugInfos",
     * "missingEpg".
     */
    public synchronized JsonObject account(String username) {
        JsonObject account = accounts.get(username);
        return account == null ? null : account.deepCopy();
    }

    // ---- seed

    private JsonObject loadSeed() throws IOException {
        JsonObject loaded;
        try (InputStream in = MiddlewareServer.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IOException("seed.json is not on the class path beside " + MiddlewareServer.class.getName());
            }
            loaded = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", base)).getAsJsonObject();
        }
        Map<String, JsonObject> categories = new HashMap<>();
        for (JsonElement category : loaded.getAsJsonArray("categories")) {
            categories.put(category.getAsJsonObject().get("categoryId").getAsString(), category.getAsJsonObject());
        }
        for (JsonElement element : loaded.getAsJsonArray("channels")) {
            JsonObject channel = element.getAsJsonObject();
            JsonArray full = new JsonArray();
            for (JsonElement id : channel.getAsJsonArray("categories")) {
                full.add(categories.get(id.getAsString()).deepCopy());
            }
            channel.add("categories", full);
            channelsById.put(channel.get("channelId").getAsString(), channel);
        }
        List<JsonObject> vods = new ArrayList<>();
        loaded.getAsJsonArray("vods").forEach(vod -> vods.add(vod.getAsJsonObject()));
        loaded.getAsJsonArray("singleVodPlans").forEach(plan -> vods.add(plan.getAsJsonObject().getAsJsonObject("videoOnDemand")));
        for (JsonObject vod : vods) {
            JsonArray full = new JsonArray();
            vod.getAsJsonArray("categories").forEach(id -> full.add(singleInfoCategory(categories.get(id.getAsString()))));
            vod.add("categories", full);
        }
        for (JsonElement radio : loaded.getAsJsonArray("radios")) {
            String id = str(radio.getAsJsonObject(), "category");
            if (id != null) {
                radio.getAsJsonObject().add("category", singleInfoCategory(categories.get(id)));
            }
        }
        for (JsonElement element : loaded.getAsJsonArray("settings")) {
            JsonObject setting = element.getAsJsonObject();
            String tag = setting.get("tag").getAsString();
            setting.addProperty("imagePath", base + "/files/images/setting-" + tag + ".png");
            setting.addProperty("selectedImagePath", base + "/files/images/setting-" + tag + "-selected.png");
            setting.addProperty("type", "menu");
        }
        for (JsonElement element : loaded.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            for (String list : new String[]{"lockedChannels", "reminders", "userVideos", "purchasedVods", "debugInfos", "missingEpg"}) {
                account.add(list, new JsonArray());
            }
            account.add("positions", new JsonObject());
            accounts.put(account.getAsJsonObject("user").get("username").getAsString(), account);
        }
        return loaded;
    }

    /** A Category (one categoryInfo) from a CategoryDTO (a list of categoryInfos). */
    private static JsonObject singleInfoCategory(JsonObject dto) {
        JsonObject category = dto.deepCopy();
        JsonArray infos = category.remove("categoryInfos").getAsJsonArray();
        if (infos.size() > 0) {
            category.add("categoryInfo", infos.get(0));
        }
        return category;
    }

    // ---- HTTP

    private interface Route {
        Reply handle(Call call) throws IOException;
    }

    private static final class Call {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final Headers headers;
        final JsonElement body;

        Call(HttpExchange exchange, String prefix) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().substring(prefix.length());
            headers = exchange.getRequestHeaders();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = text.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(text);
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void serve(HttpExchange exchange, String prefix, Route route) {
        try {
            Reply reply;
            try {
                Call call = new Call(exchange, prefix);
                synchronized (this) {
                    reply = route.handle(call);
                }
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                reply = text(500, e.toString());
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private static Reply ok(JsonElement data) {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", 200);
        JsonObject envelope = new JsonObject();
        envelope.add("meta", meta);
        if (data != null) {
            envelope.add("data", data);
        }
        return new Reply(200, "application/json; charset=utf-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int code) {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", code);
        meta.addProperty("core_error_code", code);
        JsonObject envelope = new JsonObject();
        envelope.add("meta", meta);
        return new Reply(200, "application/json; charset=utf-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    // ---- core API

    private Reply core(Call call) {
        switch (call.path) {
            case "servers":
                return ok(seed.get("servers"));
            case "resellers/reseller":
                return ok(seed.get("reseller"));
            case "resellers/reseller/packageplans":
                return ok(seed.get("plans"));
            case "resellers/reseller/singlevodplans":
                return ok(seed.get("singleVodPlans"));
            case "resellers/reseller/settings":
                return ok(seed.get("settings"));
            case "resellers/reseller/helps":
                return ok(seed.get("helps"));
            case "resellers/reseller/categories":
                return ok(seed.get("categories"));
            case "notifications/gcm/pending":
                return ok(takePushes(call.query.get("registrationId")));
            case "users/user/authentication":
                return authenticate(call);
            default:
        }
        String header = call.headers.getFirst("authorization");
        if (header == null) {
            return error(701);
        }
        String[] parts = Auth.tokenUser(header);
        if (parts == null) {
            return error(712);
        }
        String[] session = sessions.get(parts[0]);
        if (session == null) {
            return error(700);
        }
        JsonObject account = accounts.get(session[0]);
        if (account.getAsJsonObject("user").get("status").getAsInt() != 1) {
            return error(600);
        }
        if (!hasActiveService(account)) {
            return error(626);
        }
        return userCall(call, account);
    }

    private Reply authenticate(Call call) {
        String header = call.headers.getFirst("authorization");
        if (header == null) {
            return error(701);
        }
        String[] basic = Auth.basicUser(header);
        if (basic == null) {
            return error(712);
        }
        JsonObject account = accounts.get(basic[0]);
        if (account == null || !account.get("password").getAsString().equals(basic[1])) {
            return error(601);
        }
        if (account.getAsJsonObject("user").get("status").getAsInt() != 1) {
            return error(600);
        }
        if (!hasActiveService(account)) {
            return error(626);
        }
        JsonArray devices = account.getAsJsonArray("devices");
        if (find(devices, "macAddress", basic[2]) == null) {
            if (call.query.containsKey("createDeviceForbidden")) {
                return error(609);
            }
            if (devices.size() >= account.get("maxDevices").getAsInt()) {
                return error(602);
            }
            JsonObject device = new JsonObject();
            device.addProperty("macAddress", basic[2]);
            device.addProperty("deviceKind", basic[3]);
            device.addProperty("deviceType", basic[3]);
            device.addProperty("gcmEnabled", false);
            device.addProperty("GCMRegistrationId", "");
            devices.add(device);
        }
        String token = new BigInteger(160, random).toString(36);
        sessions.put(token, new String[]{basic[0], basic[2]});
        JsonObject issued = new JsonObject();
        issued.addProperty("token", token);
        issued.addProperty("expiresOn", now() + DAY);
        return ok(issued);
    }

    private Reply userCall(Call call, JsonObject account) {
        boolean post = call.method.equals("POST");
        JsonObject body = call.body.isJsonObject() ? call.body.getAsJsonObject() : new JsonObject();
        switch (call.path) {
            case "users/user":
                return ok(account.get("user"));
            case "users/user/pin":
                return changePin(account, body);
            case "services":
                return ok(account.get("services"));
            case "channels":
                return ok(channels(account));
            case "channels/positions":
                return post ? movePositions(account, call.body) : ok(positions(account));
            case "radios":
                return ok(seed.get("radios"));
            case "lockedchannels":
                return ok(account.get("lockedChannels"));
            case "tvprogramreminders":
                return ok(account.get("reminders"));
            case "tvprogramreminders/tvprogramreminder":
                return addReminder(account, body);
            case "uservideos":
                return ok(account.get("userVideos"));
            case "uservideos/uservideo":
                return record(account, body);
            case "uservideos/recordingseconds":
                return ok(recordingSeconds(account));
            case "localusersettings":
                return ok(localUsers(account));
            case "localusersettings/localusersetting":
                return createLocalUser(account, body);
            case "userdevices":
                return ok(account.get("devices"));
            case "userdevices/device/gcm":
                return storePushId(account, body);
            case "videosondemand":
                return ok(seed.get("vods"));
            case "videosondemand/purchased":
                return ok(account.get("purchasedVods"));
            case "debuginfo":
                account.getAsJsonArray("debugInfos").add(call.body);
                return ok(null);
            case "epg/missing":
                account.getAsJsonArray("missingEpg").add(call.body);
                return ok(null);
            default:
        }
        String[] p = call.path.split("/");
        boolean delete = call.method.equals("DELETE");
        if (p.length == 4 && p[0].equals("notifications") && p[3].startsWith("play")) {
            return play(account, p[3], body);
        } else if (p.length == 2 && p[0].equals("lockedchannels")) {
            return lock(account, p[1], !delete);
        } else if (p.length == 2 && p[0].equals("tvprogramreminders") && delete) {
            return remove(account.getAsJsonArray("reminders"), "tvProgramReminderId", p[1], 638);
        } else if (p.length == 2 && p[0].equals("uservideos") && delete) {
            return remove(account.getAsJsonArray("userVideos"), "userVideoId", p[1], 612);
        } else if (p.length == 3 && p[0].equals("uservideos") && p[2].equals("watchedtoposition")) {
            JsonObject video = find(account.getAsJsonArray("userVideos"), "userVideoId", p[1]);
            if (video == null) {
                return error(612);
            }
            video.addProperty("watchedToPosition", body.has("watchedToPosition") ? body.get("watchedToPosition").getAsInt() : 0);
            return ok(null);
        } else if (p.length == 2 && p[0].equals("localusersettings")) {
            return updateLocalUser(account, p[1], body);
        } else if (p.length == 4 && p[0].equals("localusersettings") && p[2].equals("favoritechannels")) {
            return favourite(account, p[1], p[3], !delete);
        } else if (p.length == 4 && call.path.startsWith("userdevices/device/") && p[3].equals("devices") && delete) {
            return removeDevice(account, p[2]);
        } else if (p.length == 4 && call.path.startsWith("billing/user/payment/")) {
            return pay(account, p[3]);
        }
        return text(404, "no such call: " + call.method + " " + call.path);
    }

    private Reply changePin(JsonObject account, JsonObject body) {
        JsonObject user = account.getAsJsonObject("user");
        String newPin = str(body, "newPin");
        if (newPin == null) {
            return error(617);
        }
        if (!user.get("userPin").getAsString().equals(str(body, "oldPin"))) {
            return error(622);
        }
        user.addProperty("userPin", newPin);
        return ok(null);
    }

    /** The ids of the channels in the plans of the user's active services. */
    private Set<String> channelIds(JsonObject account) {
        Set<String> ids = new HashSet<>();
        JsonObject planChannels = seed.getAsJsonObject("planChannels");
        long now = now();
        for (JsonElement element : account.getAsJsonArray("services")) {
            JsonObject service = element.getAsJsonObject();
            String plan = str(service, "ottPlanId");
            if (isActive(service, now) && plan != null && planChannels.has(plan)) {
                planChannels.getAsJsonArray(plan).forEach(id -> ids.add(id.getAsString()));
            }
        }
        return ids;
    }

    private static boolean isActive(JsonObject service, long now) {
        return service.get("activeFrom").getAsLong() <= now && now < service.get("activeTo").getAsLong();
    }

    private boolean hasActiveService(JsonObject account) {
        long now = now();
        for (JsonElement service : account.getAsJsonArray("services")) {
            if (isActive(service.getAsJsonObject(), now)) {
                return true;
            }
        }
        return false;
    }

    /** The user's channels with the user's positions, ordered by position. */
    private JsonArray channels(JsonObject account) {
        Set<String> ids = channelIds(account);
        JsonObject positions = account.getAsJsonObject("positions");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject channel : channelsById.values()) {
            String id = channel.get("channelId").getAsString();
            if (ids.contains(id)) {
                JsonObject copy = channel.deepCopy();
                if (positions.has(id)) {
                    copy.add("channelPosition", positions.get(id));
                }
                list.add(copy);
            }
        }
        list.sort(Comparator.comparingInt(channel -> channel.get("channelPosition").getAsInt()));
        JsonArray sorted = new JsonArray();
        list.forEach(sorted::add);
        return sorted;
    }

    private JsonArray positions(JsonObject account) {
        JsonArray positions = new JsonArray();
        for (JsonElement channel : channels(account)) {
            JsonObject position = new JsonObject();
            position.add("channelId", channel.getAsJsonObject().get("channelId"));
            position.add("position", channel.getAsJsonObject().get("channelPosition"));
            positions.add(position);
        }
        return positions;
    }

    /** Applies all moves, or none when a channel is not the user's or two channels would share a position (613). */
    private Reply movePositions(JsonObject account, JsonElement body) {
        JsonArray moves = body.isJsonObject() && body.getAsJsonObject().has("positions") ? body.getAsJsonObject().getAsJsonArray("positions") : null;
        if (moves == null) {
            return error(617);
        }
        Map<String, Integer> after = new HashMap<>();
        for (JsonElement position : positions(account)) {
            after.put(position.getAsJsonObject().get("channelId").getAsString(), position.getAsJsonObject().get("position").getAsInt());
        }
        for (JsonElement move : moves) {
            String id = str(move.getAsJsonObject(), "channelId");
            if (str(move.getAsJsonObject(), "position") == null) {
                return error(617);
            }
            if (!after.containsKey(id)) {
                return error(613);
            }
            after.put(id, move.getAsJsonObject().get("position").getAsInt());
        }
        if (new HashSet<>(after.values()).size() != after.size()) {
            return error(613);
        }
        JsonObject positions = account.getAsJsonObject("positions");
        after.forEach(positions::addProperty);
        return ok(positions(account));
    }

    private Reply lock(JsonObject account, String channelId, boolean add) {
        JsonArray locked = account.getAsJsonArray("lockedChannels");
        JsonElement id = new JsonPrimitive(channelId);
        if (!channelsById.containsKey(channelId)) {
            return error(613);
        }
        if (add == locked.contains(id)) {
            return error(add ? 627 : 628);
        }
        if (add) {
            locked.add(id);
        } else {
            locked.remove(id);
        }
        return ok(null);
    }

    private Reply addReminder(JsonObject account, JsonObject body) {
        EpgFile.Programme programme = programmes.get(str(body, "tvProgramId"));
        if (programme == null) {
            return error(605);
        }
        if (programme.start <= now()) {
            return error(607);
        }
        JsonArray reminders = account.getAsJsonArray("reminders");
        if (find(reminders, "tvProgramId", programme.programId) == null) {
            JsonObject localUser = localUserFor(account, body);
            String logo = str(channelsById.get(programme.channelId), "logoLocation");
            JsonObject reminder = new JsonObject();
            reminder.addProperty("tvProgramReminderId", nextId++);
            reminder.addProperty("timestamp", now());
            reminder.addProperty("status", "active");
            reminder.addProperty("tvProgramId", programme.programId);
            reminder.add("localUserSettingId", localUser.get("localUserSettingId"));
            reminder.addProperty("localUserColor", colour(localUser));
            reminder.addProperty("expireDateTime", programme.start);
            reminder.addProperty("tvProgramDescription", programme.description);
            reminder.addProperty("channelLogoPath", logo);
            reminder.addProperty("channelImage", logo);
            reminder.addProperty("tvProgramName", programme.title);
            reminder.addProperty("channelId", programme.channelId);
            reminders.add(reminder);
        }
        return ok(reminders);
    }

    /** Records a programme of a recordable channel of the user, within the user's recording seconds. */
    private Reply record(JsonObject account, JsonObject body) {
        String programId = str(body, "programId");
        EpgFile.Programme programme = programmes.get(programId);
        if (programme == null) {
            return error(605);
        }
        JsonObject channel = channelsById.get(programme.channelId);
        if (!channelIds(account).contains(programme.channelId) || !bool(channel, "recordingAvailability") || !bool(channel, "userCanRecord")) {
            return error(608);
        }
        if (programme.end < now() - number(channel, "recordingArchiveHours") * EpgFile.HOUR) {
            return error(607);
        }
        JsonArray videos = account.getAsJsonArray("userVideos");
        for (JsonElement video : videos) {
            if (programId.equals(str(video.getAsJsonObject().getAsJsonObject("userVideoStore"), "programId"))) {
                return error(615);
            }
        }
        if (programme.durationSeconds() > availableSeconds(account)) {
            return error(604);
        }
        JsonObject store = new JsonObject();
        store.addProperty("programId", programId);
        store.addProperty("title", programme.title);
        store.addProperty("description", programme.description);
        store.addProperty("startDateTime", programme.start);
        store.addProperty("endDateTime", programme.end);
        store.addProperty("duration", programme.durationSeconds());
        store.addProperty("seriesId", "");
        store.addProperty("channelId", programme.channelId);
        store.add("channelLogoLocation", channel.get("logoLocation"));
        JsonObject localUser = localUserFor(account, body);
        JsonObject video = new JsonObject();
        video.addProperty("userVideoId", nextId++);
        video.addProperty("watchedToPosition", 0);
        video.addProperty("addedDateTime", now());
        video.add("userVideoStore", store);
        video.addProperty("userVideoStoreId", programId);
        video.add("localUserSettingId", localUser.get("localUserSettingId"));
        video.addProperty("localUserColor", colour(localUser));
        videos.add(video);
        return ok(videos);
    }

    private long availableSeconds(JsonObject account) {
        long used = 0;
        for (JsonElement video : account.getAsJsonArray("userVideos")) {
            used += video.getAsJsonObject().getAsJsonObject("userVideoStore").get("duration").getAsLong();
        }
        return account.get("totalRecordingSeconds").getAsLong() - used;
    }

    private JsonObject recordingSeconds(JsonObject account) {
        JsonObject seconds = new JsonObject();
        seconds.add("totalRecordingSeconds", account.get("totalRecordingSeconds"));
        seconds.addProperty("availableRecordingSeconds", availableSeconds(account));
        return seconds;
    }

    private JsonArray localUsers(JsonObject account) {
        JsonArray list = new JsonArray();
        account.getAsJsonArray("localUsers").forEach(localUser -> list.add(withFavourites(localUser.getAsJsonObject())));
        return list;
    }

    /** The local user as the app reads it: favourite channels both as ids and as channel objects. */
    private JsonObject withFavourites(JsonObject localUser) {
        JsonObject copy = localUser.deepCopy();
        JsonArray channels = new JsonArray();
        for (JsonElement id : copy.getAsJsonArray("favoriteChannelsIds")) {
            JsonObject channel = channelsById.get(id.getAsString());
            if (channel != null) {
                channels.add(channel.deepCopy());
            }
        }
        copy.add("favoriteChannels", channels);
        return copy;
    }

    /** The local user named in the body, else the red one, else the first. */
    private JsonObject localUserFor(JsonObject account, JsonObject body) {
        JsonArray localUsers = account.getAsJsonArray("localUsers");
        JsonObject named = find(localUsers, "localUserSettingId", str(body, "localUserSettingId"));
        JsonObject red = find(localUsers, "color", "red");
        return named != null ? named : red != null ? red : localUsers.get(0).getAsJsonObject();
    }

    private String colour(JsonObject localUser) {
        return str(seed.getAsJsonObject("localUserColors"), localUser.get("color").getAsString());
    }

    private Reply createLocalUser(JsonObject account, JsonObject body) {
        String color = str(body, "color");
        if (color == null) {
            return error(617);
        }
        JsonArray localUsers = account.getAsJsonArray("localUsers");
        if (find(localUsers, "color", color) != null) {
            return error(625);
        }
        JsonObject localUser = new JsonObject();
        localUser.addProperty("localUserSettingId", nextId++);
        localUser.addProperty("color", color);
        localUser.addProperty("name", str(body, "name") != null ? str(body, "name") : color.substring(0, 1).toUpperCase() + color.substring(1));
        localUser.addProperty("pin", str(body, "pin") != null ? str(body, "pin") : "");
        localUser.addProperty("showStatuses", false);
        localUser.add("favoriteChannelsIds", new JsonArray());
        localUsers.add(localUser);
        return ok(withFavourites(localUser));
    }

    /** Takes the body's fields except id, colour and favourites, which keep their stored values. */
    private Reply updateLocalUser(JsonObject account, String id, JsonObject body) {
        JsonObject localUser = find(account.getAsJsonArray("localUsers"), "localUserSettingId", id);
        if (localUser == null) {
            return error(624);
        }
        Set<String> kept = Set.of("localUserSettingId", "color", "favoriteChannels", "favoriteChannelsIds");
        for (String key : body.keySet()) {
            if (!kept.contains(key)) {
                localUser.add(key, body.get(key));
            }
        }
        return ok(withFavourites(localUser));
    }

    private Reply favourite(JsonObject account, String localUserId, String channelId, boolean add) {
        JsonObject localUser = find(account.getAsJsonArray("localUsers"), "localUserSettingId", localUserId);
        if (localUser == null) {
            return error(624);
        }
        if (!channelsById.containsKey(channelId)) {
            return error(613);
        }
        JsonArray ids = localUser.getAsJsonArray("favoriteChannelsIds");
        JsonElement id = new JsonPrimitive(channelId);
        if (add && !ids.contains(id)) {
            ids.add(id);
        } else if (!add) {
            ids.remove(id);
        }
        return ok(null);
    }

    /** Stores the device's fields sent by the app, its push id among them. */
    private Reply storePushId(JsonObject account, JsonObject body) {
        JsonObject device = find(account.getAsJsonArray("devices"), "macAddress", str(body, "macAddress"));
        if (device == null) {
            return error(639);
        }
        body.keySet().forEach(key -> device.add(key, body.get(key)));
        String pushId = str(device, "GCMRegistrationId");
        device.addProperty("gcmEnabled", pushId != null && !pushId.isEmpty());
        return ok(null);
    }

    private Reply removeDevice(JsonObject account, String macAddress) {
        JsonArray devices = account.getAsJsonArray("devices");
        JsonObject device = find(devices, "macAddress", macAddress);
        if (device == null) {
            return error(639);
        }
        devices.remove(device);
        String username = account.getAsJsonObject("user").get("username").getAsString();
        sessions.values().removeIf(session -> session[0].equals(username) && session[1].equals(macAddress));
        pushes.remove(macAddress);
        return ok(devices);
    }

    /** Billing: unpaid (643) unless a test set it to pay; then the plan's service or the VOD is the user's. */
    private Reply pay(JsonObject account, String paymentId) {
        JsonObject plan = null;
        JsonObject payment = null;
        for (String list : new String[]{"plans", "singleVodPlans"}) {
            for (JsonElement element : seed.getAsJsonArray(list)) {
                JsonObject found = find(element.getAsJsonObject().getAsJsonArray("ottPlanPayments"), "ottPaymentId", paymentId);
                if (found != null) {
                    plan = element.getAsJsonObject();
                    payment = found;
                }
            }
        }
        if (payment == null) {
            return error(642);
        }
        if (!billingPays) {
            return error(PAYMENT_IS_INVALID);
        }
        long now = now();
        long until = now + payment.get("durationInDays").getAsLong() * DAY;
        if (!plan.has("videoOnDemand")) {
            JsonObject service = new JsonObject();
            service.addProperty("serviceId", "s" + nextId++);
            service.addProperty("activeFrom", now);
            service.addProperty("activeTo", until);
            service.addProperty("billingRecord", true);
            service.addProperty("loggedIn", true);
            service.addProperty("provision", true);
            service.addProperty("typeService", 1);
            service.add("ottPlanId", plan.get("ottPlanId"));
            service.addProperty("hasLauncherAccessPackage", false);
            account.getAsJsonArray("services").add(service);
            return ok(null);
        }
        String vodId = plan.getAsJsonObject("videoOnDemand").get("vodId").getAsString();
        if (isPurchased(account, vodId)) {
            return error(634);
        }
        JsonObject vod = plan.getAsJsonObject("videoOnDemand").deepCopy();
        vod.addProperty("isBought", true);
        JsonObject purchase = new JsonObject();
        purchase.addProperty("purchasedVODId", nextId++);
        purchase.addProperty("watchedToPosition", 0);
        purchase.addProperty("purchasedDateTime", now);
        purchase.addProperty("availableToDateTime", until);
        purchase.add("videoOnDemand", vod);
        JsonArray purchased = account.getAsJsonArray("purchasedVods");
        purchased.add(purchase);
        return ok(purchased);
    }

    private boolean isPurchased(JsonObject account, String vodId) {
        for (JsonElement element : account.getAsJsonArray("purchasedVods")) {
            JsonObject purchase = element.getAsJsonObject();
            if (vodId.equals(str(purchase.getAsJsonObject("videoOnDemand"), "vodId")) && purchase.get("availableToDateTime").getAsLong() > now()) {
                return true;
            }
        }
        return false;
    }

    /** Queues the play request for one of the user's push-enabled devices, as MyGcmListenerService reads it. */
    private Reply play(JsonObject account, String what, JsonObject body) {
        String macAddress = str(body, "macAddress");
        String resourceId = str(body, "resourceId");
        if (macAddress == null || resourceId == null) {
            return error(617);
        }
        JsonObject device = find(account.getAsJsonArray("devices"), "macAddress", macAddress);
        if (device == null || !bool(device, "gcmEnabled")) {
            return error(635);
        }
        String[] codeAndKey;
        switch (what) {
            case "playchannel":
                codeAndKey = new String[]{"500", null};
                break;
            case "playuservideo":
                codeAndKey = new String[]{"501", "userVideoId"};
                break;
            case "playpurchasedvod":
                codeAndKey = new String[]{"502", "purchasedVodId"};
                break;
            case "playtvprogram":
                codeAndKey = new String[]{"503", "tvProgramId"};
                break;
            case "playvodtrailer":
                codeAndKey = new String[]{"504", "vodId"};
                break;
            default:
                return text(404, "no such call: " + what);
        }
        String data = resourceId;
        if (codeAndKey[1] != null) {
            JsonObject json = new JsonObject();
            json.addProperty(codeAndKey[1], resourceId);
            json.addProperty("position", str(body, "position") != null ? str(body, "position") : "0");
            data = json.toString();
        }
        queuePush(macAddress, codeAndKey[0], data);
        return ok(null);
    }

    /** The push relay: hands out, once, the messages queued for the device with this push id. */
    private JsonArray takePushes(String registrationId) {
        JsonArray messages = new JsonArray();
        for (JsonObject account : accounts.values()) {
            for (JsonElement device : account.getAsJsonArray("devices")) {
                String pushId = str(device.getAsJsonObject(), "GCMRegistrationId");
                if (pushId != null && !pushId.isEmpty() && pushId.equals(registrationId)) {
                    List<JsonObject> queued = pushes.remove(str(device.getAsJsonObject(), "macAddress"));
                    if (queued != null) {
                        queued.forEach(messages::add);
                    }
                }
            }
        }
        return messages;
    }

    // ---- load balancer

    private Reply loadBalancer(Call call) {
        boolean checker = "StreamChecker".equals(call.query.get("DeviceKind"));
        String header = call.headers.getFirst("authorization");
        String[] parts = Auth.tokenUser(checker || header == null ? call.query.get("authorization") : header);
        String[] session = parts == null ? null : sessions.get(parts[0]);
        if (session == null) {
            return text(401, "unauthorized");
        }
        String[] p = call.path.split("/");
        Boolean allowed = p[p.length - 1].equals("playlist.m3u8") ? mayWatch(accounts.get(session[0]), p) : null;
        if (allowed == null) {
            return text(404, "no such stream: " + call.path);
        }
        if (!allowed || refusingStreams) {
            return text(403, "forbidden");
        }
        if (checker) {
            return text(redirectingStreams ? 307 : 200, "OK");
        }
        boolean live = p[0].equals("channels") || p[0].equals("timeshift");
        String playlist = Media.playlist(filesBase() + "/media/segment.ts", !live, now() / 10_000);
        return new Reply(200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the user may watch the stream at this path (null for a path of no known form). */
    private Boolean mayWatch(JsonObject account, String[] p) {
        Set<String> channels = channelIds(account);
        long now = now();
        if (p.length == 3 && p[0].equals("channels")) {
            return channels.contains(p[1]);
        } else if (p.length == 6 && p[0].equals("timeshift") && p[1].equals("channels")) {
            return channels.contains(p[2]) && bool(channelsById.get(p[2]), "timeShiftAvailability");
        } else if (p.length == 3 && p[0].equals("videosondemand")) {
            return find(seed.getAsJsonArray("vods"), "vodId", p[1]) != null || isPurchased(account, p[1]);
        } else if (p.length == 4 && p[0].equals("videosondemand") && p[2].equals("trailer")) {
            boolean offered = false;
            for (JsonElement plan : seed.getAsJsonArray("singleVodPlans")) {
                offered |= p[1].equals(str(plan.getAsJsonObject().getAsJsonObject("videoOnDemand"), "vodId"));
            }
            return offered || find(seed.getAsJsonArray("vods"), "vodId", p[1]) != null;
        } else if (p.length == 3 && p[0].equals("tvprograms")) {
            EpgFile.Programme programme = programmes.get(p[1]);
            if (programme == null || !channels.contains(programme.channelId)) {
                return false;
            }
            JsonObject channel = channelsById.get(programme.channelId);
            return bool(channel, "recordingAvailability") && programme.start <= now
                    && programme.start >= now - number(channel, "recordingArchiveHours") * EpgFile.HOUR;
        } else if (p.length == 3 && p[0].equals("uservideostore")) {
            EpgFile.Programme programme = programmes.get(p[1]);
            for (JsonElement video : account.getAsJsonArray("userVideos")) {
                if (p[1].equals(str(video.getAsJsonObject().getAsJsonObject("userVideoStore"), "programId"))) {
                    return programme != null && programme.start <= now;
                }
            }
            return false;
        }
        return null;
    }

    // ---- files

    private Reply files(Call call) throws IOException {
        String path = call.path;
        if (path.equals("epg/OTT_EPG.db")) {
            return new Reply(200, "application/octet-stream", epg);
        } else if (path.startsWith("images/") && path.endsWith(".png")) {
            return new Reply(200, "image/png", Media.png(path));
        } else if (path.startsWith("radio/") && path.endsWith(".wav")) {
            return new Reply(200, "audio/wav", Media.wav());
        } else if (path.equals("media/segment.ts")) {
            return new Reply(200, "video/mp2t", Media.segment());
        }
        return text(404, "no such file: " + path);
    }

    // ---- JSON helpers

    private static String str(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static long number(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsLong() : 0;
    }

    private static boolean bool(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() && object.get(key).getAsBoolean();
    }

    /** The first object of the array whose field, as text, equals the value. */
    private static JsonObject find(JsonArray array, String key, String value) {
        if (array != null && value != null) {
            for (JsonElement element : array) {
                if (value.equals(str(element.getAsJsonObject(), key))) {
                    return element.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static Reply remove(JsonArray array, String key, String value, int notFound) {
        JsonObject found = find(array, key, value);
        if (found == null) {
            return error(notFound);
        }
        array.remove(found);
        return ok(array);
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
