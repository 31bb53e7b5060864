package com.velrator.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in for the app's backend: the catalogue (catalogue.json) and the answers of the JSON
 * endpoints under /pds/api/, each computed from the request; it also keeps what the app posts.
 * Field names are those of the app's model classes (read by Gson).
 */
final class Catalogue {
    static final int PAGE = 10;
    static final List<String> ENDPOINTS = List.of("store", "cat", "album", "info", "searchnew", "news", "feedback",
            "incentive", "offer", "signup", "usage", "expiry");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static final class Artist { String id, name, artS, artB, sponsorText; int sponsorId; }
    static final class Song { long id; int dur = 10; String title, skey, expiry; List<String> singers = List.of(), lyricists = List.of(); JsonArray lyrics; transient Album album; }
    static final class Album { String id, name, artS, artB; int sponsorId; Map<String, List<String>> credits = Map.of(); List<Song> songs = List.of(); }
    static final class Category { long cid; Long typeId; String name, desc, cType, artsm, artbig, sponsorText; int isize = 1, sponsorId; boolean home; List<String> albums = List.of(), artists = List.of(); List<Long> categories = List.of(), songs = List.of(); }
    static final class News { long id; Integer contentType; String title, content, urlValue, image; }
    static final class Offer { String id, name, text, image, audio, stamp, std; int version, max, vmax, startDays, endDays; JsonObject extras; }
    static final class Data { String minVersion, currentVersion; boolean offersActive; List<String> carousel = List.of(); JsonObject contest; Map<String, String> pages = Map.of(); List<Artist> artists = List.of(), labels = List.of(); List<Category> categories = List.of(); List<Album> albums = List.of(); List<News> news = List.of(); List<Offer> offers = List.of(); }

    final Data data;
    final Map<String, Album> albums = new LinkedHashMap<>();
    final Map<Long, Song> songs = new LinkedHashMap<>();
    final Map<String, Artist> artists = new LinkedHashMap<>();
    final Map<Long, Category> categories = new LinkedHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

    // What the app has told the server; cleared by reset().
    final Map<String, JsonArray> posted = new ConcurrentHashMap<>();
    private String minVersion, currentVersion;
    private final Map<String, String> expiry = new HashMap<>();
    private final Map<String, String> uuidByDevice = new HashMap<>();
    private final Map<String, String> referrerByUuid = new HashMap<>();
    private final Map<String, JsonObject> participants = new LinkedHashMap<>();

    Catalogue(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            data = GSON.fromJson(r, Data.class);
        }
        for (Artist a : data.artists) artists.put(a.id, a);
        for (Artist a : data.labels) artists.put(a.id, a);
        for (Category c : data.categories) categories.put(c.cid, c);
        for (Album a : data.albums) {
            albums.put(a.id, a);
            for (Song s : a.songs) { s.album = a; songs.put(s.id, s); }
        }
        reset();
    }

    synchronized void reset() {
        posted.clear();
        minVersion = data.minVersion;
        currentVersion = data.currentVersion;
        expiry.clear();
        uuidByDevice.clear();
        referrerByUuid.clear();
        participants.clear();
    }

    /** POST /_config: {"minVersion", "currentVersion", "expiry": {songId: yyyyMMdd}}; answers the settings in force. */
    synchronized JsonObject config(JsonObject rq) {
        if (str(rq, "minVersion") != null) minVersion = str(rq, "minVersion");
        if (str(rq, "currentVersion") != null) currentVersion = str(rq, "currentVersion");
        if (rq.has("expiry")) rq.getAsJsonObject("expiry").entrySet().forEach(e -> expiry.put(e.getKey(), e.getValue().getAsString()));
        return obj("minVersion", minVersion, "currentVersion", currentVersion, "expiry", expiry);
    }

    void record(String endpoint, JsonElement body) {
        JsonArray list = posted.computeIfAbsent(endpoint, k -> new JsonArray());
        synchronized (list) { list.add(body); }
    }

    JsonArray posted(String endpoint) {
        JsonArray list = posted.getOrDefault(endpoint, new JsonArray());
        synchronized (list) { return list.deepCopy(); }
    }

    /** The scrambled song file of one quality, as served at rqKey/quality/uid. */
    byte[] body(Song s, String quality) {
        return bodies.computeIfAbsent(s.id + "/" + quality, k -> Media.scramble(Media.wav(s.id, s.dur, quality), s.skey));
    }

    /** Answers endpoint name for request rq, or null for an unknown endpoint. */
    synchronized JsonObject answer(String name, JsonObject rq) {
        if (!ENDPOINTS.contains(name)) return null;
        String version = str(rq, "version");
        if (older(version, minVersion)) return obj("errorCode", "ERR_UNSUPPORTED_VERSION");
        JsonObject ans;
        switch (name) {
            case "store": ans = obj("item", list(data.categories.stream().filter(c -> c.home).collect(Collectors.toList()), this::storeItem),
                    "carousel", list(ids(data.carousel, albums), this::album2)); break;
            case "cat": ans = cat(rq); break;
            case "album": ans = album(rq); break;
            case "info": ans = info(rq); break;
            case "searchnew": ans = search(rq); break;
            case "news": ans = obj("newsList", page(data.news, num(rq, "pageNo"), n -> GSON.toJsonTree(n).getAsJsonObject())); break;
            case "feedback": ans = obj("status", str(rq, "text") != null && !str(rq, "text").trim().isEmpty()); break;
            case "incentive": ans = incentive(rq); break;
            case "offer": ans = offer(rq); break;
            case "signup": ans = signup(rq); break;
            case "usage": ans = obj("status", rq.has("audits") && rq.get("audits").isJsonObject()
                    && rq.getAsJsonObject("audits").has("audits") && rq.getAsJsonObject("audits").get("audits").isJsonArray()); break;
            default: ans = expiry(rq);
        }
        if (older(version, currentVersion) && !ans.has("errorCode")) ans.addProperty("errorCode", "WARN_VERSION");
        return ans;
    }

    private JsonObject cat(JsonObject rq) {
        String cid = str(rq, "cid"), type = str(rq, "type");
        if ("AR".equals(type)) {
            Artist a = artists.get(cid);
            if (a == null) return notFound();
            return obj("songs", list(songsOf(a.id), this::mediaItem), "albums", list(albumsOf(a.id), this::album2),
                    "artist", artistInfo(a), "cid", cid, "type", "AR");
        }
        Category c = cid == null || !cid.matches("\\d+") ? null : categories.get(Long.parseLong(cid));
        if (c == null) return notFound();
        if ("A".equals(type)) {
            List<JsonObject> items = new ArrayList<>(list(ids(c.albums, albums), this::album2));
            items.addAll(list(ids(c.artists, artists), this::album2));
            items.addAll(list(ids(c.categories, categories), this::album2));
            return obj("albums", page(items, num(rq, "pageNo"), x -> x), "storeItem", storeItem(c), "cid", cid, "type", "A");
        }
        JsonObject ans = obj("songs", list(ids(c.songs, songs), this::mediaItem), "storeItem", storeItem(c), "cid", cid, "type", "S");
        // The sponsor of a collection travels in "artist", where the album page reads sponsorId/sponsorText.
        if (c.sponsorId != 0) ans.add("artist", obj("id", cid, "name", c.name, "sponsorId", c.sponsorId, "sponsorText", c.sponsorText));
        return ans;
    }

    private JsonObject album(JsonObject rq) {
        Album a = albums.get(str(rq, "id"));
        return a == null ? notFound() : obj("album", album2(a), "songs", list(a.songs, this::mediaItem));
    }

    private JsonObject info(JsonObject rq) {
        String id = str(rq, "id");
        Song s = "S".equals(str(rq, "type")) && id != null && id.matches("\\d+") ? songs.get(Long.parseLong(id)) : null;
        Album a = s != null ? s.album : albums.get(id);
        if (a == null || ("S".equals(str(rq, "type")) && s == null)) return notFound();
        Map<String, List<String>> credits = new LinkedHashMap<>(a.credits);
        if (s != null) { credits.put("SINGER", s.singers); credits.put("LYRICIST", s.lyricists); }
        JsonObject map = new JsonObject();
        credits.forEach((role, ids) -> map.add(role, array(list(ids(ids, artists), this::artistInfo))));
        return obj("album", album2(a), "artistMap", map);
    }

    private JsonObject search(JsonObject rq) {
        String q = str(rq, "q"), c = str(rq, "c");
        String[] words = q == null ? new String[0] : q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        Predicate<String> m = text -> words.length > 0 && !words[0].isEmpty()
                && java.util.Arrays.stream(words).allMatch(w -> text != null && text.toLowerCase(Locale.ROOT).contains(w));
        Map<String, String[]> kinds = new LinkedHashMap<>(); // c -> field, score field
        kinds.put("ALBUM", new String[]{"albums", "albumsScore"});
        kinds.put("SONG", new String[]{"songs", "songScore"});
        kinds.put("LYRICS", new String[]{"lyricSongs", "lyricScore"});
        kinds.put("ARTIST", new String[]{"artists", "artistScore"});
        kinds.put("PLAYLIST", new String[]{"playlists", "playlistScore"});
        boolean one = c != null && kinds.containsKey(c);
        JsonObject ans = obj("isConsolidated", !one);
        for (Map.Entry<String, String[]> k : kinds.entrySet()) {
            if (one && !k.getKey().equals(c)) continue;
            List<JsonObject> hits;
            switch (k.getKey()) {
                case "ALBUM": hits = list(filter(albums.values(), a -> m.test(a.name)), this::album2); break;
                case "SONG": hits = list(filter(songs.values(), s -> m.test(s.title)), this::mediaItem); break;
                case "LYRICS": hits = list(filter(songs.values(), s -> s.lyrics != null && m.test(lyricText(s))), this::mediaItem); break;
                case "ARTIST": hits = list(filter(data.artists, a -> m.test(a.name)), this::artistInfo); break;
                default: hits = list(filter(data.categories, x -> "S".equals(x.cType) && (m.test(x.name) || m.test(x.desc))), this::album2);
            }
            JsonArray page = page(hits, one ? num(rq, "pageNo") : 1, x -> x);
            if (page != null) ans.add(k.getValue()[0], page);
            if (!one) ans.addProperty(k.getValue()[1], (float) hits.size());
        }
        return ans;
    }

    /** Joins or refreshes the contest: the ticket count is the number of new users who signed up with this referrer id. */
    private JsonObject incentive(JsonObject rq) {
        String uid = str(rq, "incentiveUid"), name = str(rq, "name"), phone = str(rq, "phoneNumber");
        JsonObject p = uid == null ? null : participants.get(uid);
        if (p == null) {
            if (name == null && phone == null) return notFound();
            uid = "INV" + (1001 + participants.size());
            p = obj("incentiveUid", uid, "uuid", str(rq, "uuid"));
            participants.put(uid, p);
        }
        if (name != null) p.addProperty("name", name);
        if (phone != null) p.addProperty("phoneNumber", phone);
        final String id = uid;
        long tickets = referrerByUuid.values().stream().filter(id::equals).count();
        JsonObject contest = data.contest == null ? new JsonObject() : data.contest;
        return obj("incentiveUid", uid, "description", str(contest, "description") == null ? "" : str(contest, "description"),
                "imageUrl", str(contest, "imageUrl"), "referCount", (int) tickets);
    }

    /** Running offers (dates counted in days from today), and the posted ids the catalogue no longer has. */
    private JsonObject offer(JsonObject rq) {
        long day = 86_400_000L, today = System.currentTimeMillis() / day * day;
        JsonArray offers = new JsonArray();
        for (Offer o : data.offers) {
            offers.add(obj("id", o.id, "version", o.version, "name", o.name, "text", o.text, "image", o.image, "audio", o.audio,
                    "stamp", o.stamp, "std", o.std, "startDate", today + o.startDays * day, "endDate", today + o.endDays * day,
                    "max", o.max, "vmax", o.vmax, "extras", o.extras));
        }
        JsonArray deleted = new JsonArray();
        if (rq.has("current") && rq.get("current").isJsonArray()) {
            for (JsonElement e : rq.getAsJsonArray("current")) {
                String id = e.isJsonObject() ? str(e.getAsJsonObject(), "id") : null;
                if (id != null && id.matches("-?\\d+") && data.offers.stream().noneMatch(o -> o.id.equals(id))) deleted.add(Integer.parseInt(id));
            }
        }
        return obj("offers", offers, "isActive", data.offersActive, "deletedOffers", deleted);
    }

    /** A known uuid or device is the same user again; otherwise a new user, whose referrer is noted. */
    private JsonObject signup(JsonObject rq) {
        String uuid = str(rq, "uuid"), device = str(rq, "deviceId");
        boolean isNew = false;
        if (uuid == null && device != null) uuid = uuidByDevice.get(device);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            isNew = true;
            referrerByUuid.put(uuid, str(rq, "referrer"));
        }
        if (device != null) uuidByDevice.put(device, uuid);
        return obj("uuid", uuid, "isNew", isNew, "timeStamp", System.currentTimeMillis());
    }

    private JsonObject expiry(JsonObject rq) {
        JsonObject map = new JsonObject();
        if (rq.has("songIds") && rq.get("songIds").isJsonArray()) {
            for (JsonElement e : rq.getAsJsonArray("songIds")) {
                Song s = songs.get(e.getAsLong());
                if (s != null) map.addProperty(String.valueOf(s.id), Integer.parseInt(expiryOf(s)));
            }
        }
        return obj("eMap", map);
    }

    // ---- model objects, with the app's field names

    JsonObject album2(Object x) {
        if (x instanceof Album) { Album a = (Album) x; return obj("id", a.id, "name", a.name, "artS", a.artS, "artB", a.artB, "type", "A", "sponsorId", a.sponsorId); }
        if (x instanceof Artist) { Artist a = (Artist) x; return obj("id", a.id, "name", a.name, "artS", a.artS, "artB", a.artB, "type", "AR", "sponsorId", a.sponsorId); }
        Category c = (Category) x;
        return obj("id", String.valueOf(c.cid), "name", c.name, "artS", c.artsm, "artB", c.artbig, "type", "S", "sponsorId", c.sponsorId);
    }

    JsonObject artistInfo(Artist a) {
        return obj("id", a.id, "name", a.name, "artS", a.artS, "artB", a.artB, "sponsorId", a.sponsorId, "sponsorText", a.sponsorText);
    }

    JsonObject storeItem(Category c) {
        return obj("cid", c.cid, "name", c.name, "desc", c.desc, "artsm", c.artsm, "artbig", c.artbig, "cType", c.cType, "typeId", c.typeId,
                "isize", c.isize, "sponsorId", c.sponsorId);
    }

    JsonObject mediaItem(Song s) {
        JsonObject cksum = new JsonObject(), len = new JsonObject();
        for (String q : Media.QUALITIES) {
            byte[] b = body(s, q);
            cksum.addProperty(q, Media.md5(b));
            len.addProperty(q, b.length);
        }
        return obj("id", s.id, "title", s.title, "artist", names(s.singers), "albumName", s.album.name, "albumId", s.album.id,
                "artS", s.album.artS, "artB", s.album.artB, "key", "http://tunebox.example/m/" + s.id, "skey", s.skey,
                "lyrics", s.lyrics == null ? null : GSON.toJson(s.lyrics), "expiry", expiryOf(s), "cksum", cksum, "len", len);
    }

    String expiryOf(Song s) {
        synchronized (this) { return expiry.getOrDefault(String.valueOf(s.id), s.expiry); }
    }

    // ---- helpers

    private String names(List<String> ids) {
        return ids(ids, artists).stream().map(a -> a.name).collect(Collectors.joining(", "));
    }

    private static String lyricText(Song s) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : s.lyrics) sb.append(str(e.getAsJsonObject(), "label")).append('\n');
        return sb.toString();
    }

    private List<Song> songsOf(String artistId) {
        return filter(songs.values(), s -> s.singers.contains(artistId) || s.lyricists.contains(artistId)
                || s.album.credits.getOrDefault("MUSIC DIRECTOR", List.of()).contains(artistId));
    }

    private List<Album> albumsOf(String artistId) {
        return filter(albums.values(), a -> a.credits.values().stream().anyMatch(l -> l.contains(artistId)));
    }

    private static <K, V> List<V> ids(List<K> ids, Map<K, V> map) {
        return ids.stream().map(map::get).filter(v -> v != null).collect(Collectors.toList());
    }

    private static <T> List<T> filter(Iterable<T> items, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        for (T t : items) if (p.test(t)) out.add(t);
        return out;
    }

    private static <T> List<JsonObject> list(List<T> items, Function<T, JsonObject> f) {
        return items.stream().map(f).collect(Collectors.toList());
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    /** Page pageNo (from 1; 0 counts as 1) of 10 items, or null past the end. */
    private static <T> JsonArray page(List<T> items, int pageNo, Function<T, JsonObject> f) {
        int from = (Math.max(pageNo, 1) - 1) * PAGE;
        if (from >= items.size()) return null;
        return array(list(items.subList(from, Math.min(from + PAGE, items.size())), f));
    }

    private static JsonObject notFound() {
        return obj("errorCode", "ERR_NOT_FOUND");
    }

    /** True when version a is below b, comparing dotted numbers ("1.2" < "1.10"); a missing version is below all. */
    static boolean older(String a, String b) {
        if (b == null) return false;
        if (a == null) return true;
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return p < q;
        }
        return false;
    }

    private static int parse(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int num(JsonObject o, String k) {
        try { return o.has(k) ? o.get(k).getAsInt() : 1; } catch (RuntimeException e) { return 1; }
    }

    /** A JSON object of key/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof JsonElement) {
                JsonArray a = new JsonArray();
                for (Object e : (List<?>) v) a.add((JsonElement) e);
                v = a;
            }
            if (v != null) o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }
}
