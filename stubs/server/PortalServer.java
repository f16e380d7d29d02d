// Stand-in for the servers the app talks to, which cannot be reached here: the Coast2Coast portal
// (ServiceProvider.DOMAIN: login, posts, comments, likes, shares, questions, answers, groups.json,
// race location and statistics), the few Facebook Graph calls (me/accounts, <group>/feed,
// <post>/comments, <post>/likes), the YouTube video upload and the crash-log upload. One JDK
// HttpServer on 127.0.0.1 keeps all state in memory, seeded from the resource /server/data.json;
// what the app sends is stored and what it reads back is computed from what is stored.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

public final class PortalServer {

    public static final class User {
        public int uid;
        public String service, serviceId, token, secret, name, avatar;
        public boolean admin;
    }

    /** A post; image and videoImage are names of stored images ("" for none). */
    public static final class Post {
        public int id, date;
        public String lang, title, text, image = "", video = "", videoImage = "", facebookId = "";
        public float imageAspect;
        public final Set<Integer> likes = new LinkedHashSet<>();
    }

    public static final class Comment {
        public int id, postId, uid, date;
        public String message;
    }

    public static final class Question {
        public int id, uid, date;
        public String text;
        public Answer answer;
    }

    public static final class Answer {
        public int uid, date;
        public String text, lang, image = "", video = "", videoImage = "";
        public float imageAspect;
    }

    public static final class Upload {
        public String id, title, description;
        public byte[] data;
    }

    private final HttpServer http;
    private final JsonObject data;
    private final List<User> users = new ArrayList<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Question> questions = new ArrayList<>();
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    private final List<Map<String, String>> shares = new ArrayList<>();
    private final List<Map<String, String>> graph = new ArrayList<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final List<Map<String, String>> crashLogs = new ArrayList<>();
    private int nextPost = 1, nextComment = 1, nextQuestion = 1, nextGraph = 1;
    private int raceStatus;
    private boolean statDown;
    private final Map<String, Integer> refused = new LinkedHashMap<>();
    private double latitude, longitude;
    private final long raceStart;

    private PortalServer(JsonObject data) throws IOException {
        this.data = data;
        JsonObject race = data.getAsJsonObject("race");
        raceStatus = race.get("status").getAsInt();
        latitude = race.getAsJsonArray("location").get(0).getAsDouble();
        longitude = race.getAsJsonArray("location").get(1).getAsDouble();
        raceStart = (System.currentTimeMillis() / 1000 / 86400 - race.get("start_days_ago").getAsLong()) * 86400;
        seed();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    /** Loads /server/data.json, binds 127.0.0.1 on a free port and starts serving. */
    public static PortalServer start() throws IOException {
        try (InputStream in = PortalServer.class.getResourceAsStream("/server/data.json")) {
            if (in == null) {
                throw new IOException("resource /server/data.json not found");
            }
            PortalServer server = new PortalServer(
                    new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class));
            server.http.start();
            return server;
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Points the app's address settings at this server, and the sign-in stand-ins at the first
     * plain (non-admin) account of each service in the data file.
     */
    public synchronized void useAsAppServers() {
        System.setProperty("portal.url", url() + "Coast2Coast/");
        System.setProperty("facebook.graph", url() + "graph/");
        System.setProperty("youtube.upload", url() + "upload");
        System.setProperty("crash.url", url() + "android_log/upload.php");
        Set<String> done = new LinkedHashSet<>();
        for (User u : users) {
            if (u.admin || !done.add(u.service)) continue;
            System.setProperty(u.service + ".token", u.token);
            if (u.service.equals("vk")) System.setProperty("vk.user_id", u.serviceId);
            if (u.service.equals("twitter")) System.setProperty("twitter.secret", u.secret);
        }
    }

    public synchronized void setLocation(double lat, double lng) {
        latitude = lat;
        longitude = lng;
    }

    /** 0 = before, 1 = during, 2 = after the race. */
    public synchronized void setRaceStatus(int status) {
        if (status < 0 || status > 2) {
            throw new IllegalArgumentException("race status " + status);
        }
        raceStatus = status;
    }

    /** While down, the stat call is answered 503, as by a portal out of service. */
    public synchronized void setStatDown(boolean down) {
        statDown = down;
    }

    /**
     * Until set back to 0, the portal call (e.g. "login_user.php") is refused with this status and
     * an "Out of service" error: 200 as the portal's own error answer, 503 as a portal out of service.
     */
    public synchronized void refuse(String call, int status) {
        if (status == 0) refused.remove(call);
        else refused.put(call, status);
    }

    public synchronized List<User> users() { return new ArrayList<>(users); }
    public synchronized List<Post> posts() { return new ArrayList<>(posts); }
    public synchronized List<Comment> comments() { return new ArrayList<>(comments); }
    public synchronized List<Question> questions() { return new ArrayList<>(questions); }
    /** Each share: service, token, post_id. */
    public synchronized List<Map<String, String>> shares() { return new ArrayList<>(shares); }
    /** Each Graph write kept: kind (feed, comment or like), id, target, from, and the form fields sent. */
    public synchronized List<Map<String, String>> graph() { return new ArrayList<>(graph); }
    public synchronized List<Upload> uploads() { return new ArrayList<>(uploads); }
    /** Each crash log: the form fields posted (filename, stacktrace). */
    public synchronized List<Map<String, String>> crashLogs() { return new ArrayList<>(crashLogs); }

    // ---- seeding ----

    private void seed() throws IOException {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(str(o, "service"), str(o, "id"), str(o, "token"), str(o, "name"));
            u.secret = str(o, "secret");
            u.admin = o.has("admin") && o.get("admin").getAsBoolean();
            if (!str(o, "avatar").isEmpty()) {
                u.avatar = storeImage("avatar" + u.uid + ".png", png(str(o, "avatar"), 64, 64));
            }
        }
        JsonObject p = data.getAsJsonObject("posts");
        JsonArray langs = p.getAsJsonArray("langs"), titles = p.getAsJsonArray("titles"), texts = p.getAsJsonArray("texts");
        JsonObject extras = p.getAsJsonObject("extras"), likes = p.getAsJsonObject("likes");
        for (int i = 0; i < p.get("count").getAsInt(); i++) {
            Post post = new Post();
            post.id = nextPost++;
            post.date = (int) (raceStart + (long) (i + 1) * p.get("step_seconds").getAsInt());
            post.lang = langs.get(i % langs.size()).getAsString();
            post.title = titles.get(i % titles.size()).getAsString() + ", day " + (1 + (post.date - raceStart) / 86400);
            post.text = texts.get(i % texts.size()).getAsString();
            JsonObject x = extras.getAsJsonObject(String.valueOf(post.id));
            if (x != null) {
                if (x.has("title")) post.title = str(x, "title");
                post.facebookId = str(x, "facebook_id");
                post.video = str(x, "youtube_id");
                if (x.has("image")) {
                    post.image = storeImage("post" + post.id + ".png", png(str(x, "image"), 320, 200));
                    post.imageAspect = 320f / 200;
                }
                if (x.has("video_image")) {
                    post.videoImage = storeImage("video" + post.id + ".png", png(str(x, "video_image"), 480, 360));
                }
            }
            if (likes.has(String.valueOf(post.id))) {
                for (JsonElement uid : likes.getAsJsonArray(String.valueOf(post.id))) post.likes.add(uid.getAsInt());
            }
            posts.add(post);
        }
        for (JsonElement e : data.getAsJsonArray("comments")) {
            JsonObject o = e.getAsJsonObject();
            addComment(o.get("post").getAsInt(), o.get("uid").getAsInt(), str(o, "message"), 0);
        }
        JsonObject many = data.getAsJsonObject("many_comments");
        JsonArray messages = many.getAsJsonArray("messages");
        for (int i = 0; i < many.get("count").getAsInt(); i++) {
            addComment(many.get("post").getAsInt(), 1 + i % users.size(), messages.get(i % messages.size()).getAsString(), 0);
        }
        int i = 0;
        for (JsonElement e : data.getAsJsonArray("questions")) {
            JsonObject o = e.getAsJsonObject();
            Question q = new Question();
            q.id = nextQuestion++;
            q.uid = o.get("uid").getAsInt();
            q.text = str(o, "text");
            q.date = (int) (raceStart + 1800 + 7200L * i++);
            questions.add(q);
            if (o.has("answer")) {
                JsonObject a = o.getAsJsonObject("answer");
                q.answer = newAnswer(a.get("uid").getAsInt(), str(a, "text"), str(a, "lang"), str(a, "youtube_id"));
                q.answer.date = q.date + 3600;
                if (a.has("video_image")) {
                    q.answer.videoImage = storeImage("answer" + q.id + ".png", png(str(a, "video_image"), 480, 360));
                }
            }
        }
    }

    /** A solid-colour PNG of the given size; colour as "#rrggbb". */
    private static byte[] png(String color, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(color.substring(1), 16);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private String storeImage(String name, byte[] bytes) {
        images.put(name, bytes);
        return name;
    }

    private User newUser(String service, String serviceId, String token, String name) {
        User u = new User();
        u.uid = users.size() + 1;
        u.service = service;
        u.serviceId = serviceId;
        u.token = token;
        u.name = name;
        u.avatar = "";
        u.secret = "";
        users.add(u);
        return u;
    }

    /** A seed comment is dated ten minutes after the post's previous one. */
    private Comment addComment(int postId, int uid, String message, int date) {
        Comment c = new Comment();
        c.id = nextComment++;
        c.postId = postId;
        c.uid = uid;
        c.message = message;
        c.date = date != 0 ? date : post(postId).date + 600 * (1 + (int) comments.stream().filter(x -> x.postId == postId).count());
        comments.add(c);
        return c;
    }

    private Answer newAnswer(int uid, String text, String lang, String video) {
        Answer a = new Answer();
        a.uid = uid;
        a.text = text;
        a.lang = lang;
        a.video = video;
        a.date = (int) (System.currentTimeMillis() / 1000);
        return a;
    }

    // ---- HTTP ----

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply json(int code, Object json) {
            return new Reply(code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A request's parameters (query, form body and multipart text parts) and its multipart files. */
    private static final class Req {
        String method, path;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        byte[] body;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = read(ex);
            synchronized (this) {
                reply = route(req);
            }
        } catch (Exception e) {
            reply = Reply.json(500, error(String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getPath();
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        req.body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(req.body, StandardCharsets.UTF_8), req.params);
        } else if (type.startsWith("multipart/form-data")) {
            parseMultipart(req, ex.getRequestHeaders().getFirst("Content-Type"));
        }
        return req;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // not percent-encoded after all: keep it as sent
        }
    }

    /** Parts with a filename go to files, the others to params. */
    private static void parseMultipart(Req req, String contentType) {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) boundary = piece.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] b = req.body;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(b, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break; // closing delimiter
            start += 2; // CRLF after the delimiter
            int next = indexOf(b, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0) break;
            int headersEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(b, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(b, headersEnd + 4, next);
            String name = null, filename = null;
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition:")) continue;
                name = attribute(line, "name");
                filename = attribute(line, "filename");
            }
            if (name != null) {
                if (filename != null) req.files.put(name, content);
                else req.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next + 2;
        }
    }

    private static String attribute(String header, String key) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(key + "=")) return piece.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private Reply route(Req req) {
        String path = req.path;
        if (path.startsWith("/graph/")) return graph(req, path.substring("/graph/".length()));
        if (path.startsWith("/images/")) {
            byte[] img = images.get(path.substring("/images/".length()));
            if (img == null) return Reply.json(404, error("No image " + path));
            return new Reply(200, img[0] == (byte) 0xFF ? "image/jpeg" : "image/png", img);
        }
        String last = path.substring(path.lastIndexOf('/') + 1);
        if (last.equals("upload.php")) {
            crashLogs.add(new LinkedHashMap<>(req.params));
            return new Reply(200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        }
        if (last.equals("upload")) return upload(req);
        if (last.equals("stat") && statDown) return Reply.json(503, error("Out of service"));
        if (refused.containsKey(last)) return Reply.json(refused.get(last), error("Out of service"));
        if (last.equals("groups.json")) return Reply.json(200, data.getAsJsonObject("groups"));
        try {
            JsonElement response = portal(last, req);
            if (response == null) return Reply.json(404, error("Unknown call " + last));
            JsonObject ok = new JsonObject();
            ok.addProperty("status", 1);
            ok.add("response", response);
            return Reply.json(200, ok);
        } catch (BadRequest e) {
            return Reply.json(200, error(e.getMessage()));
        }
    }

    private static JsonObject error(String message) {
        JsonObject err = new JsonObject();
        err.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.add("error", err);
        return o;
    }

    private static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    // ---- portal ----

    private JsonElement portal(String call, Req req) {
        Map<String, String> p = req.params;
        int now = (int) (System.currentTimeMillis() / 1000);
        switch (call) {
            case "login_user.php": {
                String service = need(p, "service"), token = need(p, "token");
                if (!List.of("facebook", "vk", "twitter").contains(service)) throw new BadRequest("Unknown service " + service);
                String id = p.getOrDefault("user_id", token);
                User u = users.stream().filter(x -> x.service.equals(service) && x.token.equals(token)).findFirst()
                        .orElse(users.stream().filter(x -> x.service.equals(service) && x.serviceId.equals(id)).findFirst()
                                .orElse(null));
                if (u == null) {
                    u = newUser(service, id, token, "New " + service + " user " + id);
                    u.secret = p.getOrDefault("secret", "");
                }
                JsonObject o = new JsonObject();
                o.addProperty("uid", u.uid);
                o.addProperty("name", u.name);
                o.addProperty("avatar", imageUrl(u.avatar));
                o.addProperty("facebook", u.serviceId);
                o.addProperty("admin", u.admin ? 1 : 0);
                return o;
            }
            case "get_posts.php": {
                Set<String> langs = langs(p);
                int uid = num(p, "uid", 0);
                List<Post> list = new ArrayList<>(posts);
                list.removeIf(x -> langs != null && !langs.contains(x.lang));
                list.sort(Comparator.comparingInt((Post x) -> x.date).thenComparingInt(x -> x.id).reversed());
                JsonArray arr = new JsonArray();
                for (Post x : page(list, p)) arr.add(news(x, uid));
                return arr;
            }
            case "send_post.php": {
                Post x = new Post();
                x.lang = need(p, "lang");
                x.title = need(p, "title");
                x.text = need(p, "text");
                x.id = nextPost++;
                x.date = now;
                x.video = p.getOrDefault("youtube_id", "");
                x.videoImage = p.getOrDefault("video_image", "");
                byte[] img = req.files.get("image");
                if (img != null) {
                    x.image = storeImage("post" + x.id + ext(img), img);
                    x.imageAspect = aspect(img);
                }
                posts.add(x);
                return news(x, 0);
            }
            case "delete_post.php": {
                Post x = post(num(p, "post_id", -1));
                posts.remove(x);
                comments.removeIf(c -> c.postId == x.id);
                JsonObject o = new JsonObject();
                o.addProperty("post_id", x.id);
                return o;
            }
            case "set_post_id.php": {
                Post x = post(num(p, "id", -1));
                x.facebookId = need(p, "facebook_id");
                return news(x, 0);
            }
            case "get_comments.php": {
                Post x = post(num(p, "post_id", -1));
                List<Comment> list = new ArrayList<>(comments);
                list.removeIf(c -> c.postId != x.id);
                list.sort(Comparator.comparingInt((Comment c) -> c.date).thenComparingInt(c -> c.id).reversed());
                JsonArray arr = new JsonArray();
                for (Comment c : page(list, p)) arr.add(comment(c));
                return arr;
            }
            case "add_comment.php": {
                User u = user(num(p, "uid", -1));
                Post x = post(num(p, "post_id", -1));
                Comment c = addComment(x.id, u.uid, need(p, "message"), now);
                return comment(c);
            }
            case "like_post.php": {
                User u = user(num(p, "uid", -1));
                Post x = post(num(p, "post_id", -1));
                if (!x.likes.remove(u.uid)) x.likes.add(u.uid);
                JsonObject o = new JsonObject();
                o.addProperty("like", x.likes.contains(u.uid) ? 1 : 0);
                return o;
            }
            case "share_post.php": {
                String service = need(p, "service");
                Post x = post(num(p, "post_id", -1));
                Map<String, String> share = new LinkedHashMap<>();
                share.put("service", service);
                share.put("token", p.getOrDefault("token", ""));
                share.put("post_id", String.valueOf(x.id));
                shares.add(share);
                JsonObject o = new JsonObject();
                o.addProperty("post_id", x.id);
                o.addProperty("shares", shares.stream().filter(s -> s.get("post_id").equals(String.valueOf(x.id))).count());
                return o;
            }
            case "get_questions.php":
            case "get_all_questions.php": {
                Set<String> langs = call.equals("get_questions.php") ? langs(p) : null;
                List<Question> list = new ArrayList<>(questions);
                if (call.equals("get_questions.php")) {
                    list.removeIf(q -> q.answer == null || (langs != null && !langs.contains(q.answer.lang)));
                }
                list.sort(Comparator.comparingInt((Question q) -> q.date).thenComparingInt(q -> q.id).reversed());
                JsonArray arr = new JsonArray();
                for (Question q : page(list, p)) arr.add(question(q));
                return arr;
            }
            case "add_question.php": {
                User u = user(num(p, "uid", -1));
                Question q = new Question();
                q.text = need(p, "text");
                q.id = nextQuestion++;
                q.uid = u.uid;
                q.date = now;
                questions.add(q);
                return question(q);
            }
            case "add_answer.php": {
                User u = user(num(p, "uid", -1));
                Question q = question(num(p, "question_id", -1));
                Answer a = newAnswer(u.uid, need(p, "text"), need(p, "lang"), p.getOrDefault("youtube_id", ""));
                a.videoImage = p.getOrDefault("video_image", "");
                byte[] img = req.files.get("image");
                if (img != null) {
                    a.image = storeImage("answer" + q.id + "-" + now + ext(img), img);
                    a.imageAspect = aspect(img);
                }
                q.answer = a;
                return question(q);
            }
            case "delete_question.php": {
                Question q = question(num(p, "question_id", -1));
                questions.remove(q);
                JsonObject o = new JsonObject();
                o.addProperty("question_id", q.id);
                return o;
            }
            case "get_location.php": {
                JsonObject o = new JsonObject();
                o.addProperty("Latitude", latitude);
                o.addProperty("Longitude", longitude);
                o.addProperty("Racer", data.getAsJsonObject("race").get("racer").getAsInt());
                return o;
            }
            case "stat":
                return statistic();
            default:
                return null;
        }
    }

    /**
     * The race statistics: stages numbered from 1 in the data file's order, each starting when the
     * days of the stages before it have passed. Stages are ridden up to the current one during
     * the race, none before it and all after it; a stage not ridden yet shows its route, start,
     * difficulty, distance and altitude but no riding figures. The totals sum the stages ridden.
     */
    private JsonObject statistic() {
        JsonObject race = data.getAsJsonObject("race");
        JsonArray stages = new JsonArray();
        int count = race.getAsJsonArray("stages").size();
        int current = raceStatus == 0 ? 1 : raceStatus == 2 ? count : race.get("current_stage").getAsInt();
        int ridden = raceStatus == 0 ? 0 : current;
        long start = raceStart;
        for (JsonElement e : race.getAsJsonArray("stages")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            s.addProperty("number", stages.size() + 1);
            s.addProperty("start", start);
            start += s.remove("days").getAsLong() * 86400;
            if (stages.size() >= ridden) {
                for (String key : new String[] {"time", "altitude_diff", "energy", "temp", "wind", "humidity"}) s.addProperty(key, 0);
            }
            s.addProperty("av_speed", speed(s.get("distance").getAsDouble(), s.get("time").getAsInt()));
            stages.add(s);
        }
        JsonObject now = stages.get(current - 1).getAsJsonObject();
        double distance = 0, altitudeDiff = 0;
        int time = 0, energy = 0;
        for (int i = 0; i < ridden; i++) {
            JsonObject s = stages.get(i).getAsJsonObject();
            distance += s.get("distance").getAsDouble();
            time += s.get("time").getAsInt();
            altitudeDiff += s.get("altitude_diff").getAsDouble();
            energy += s.get("energy").getAsInt();
        }
        JsonObject total = new JsonObject();
        total.addProperty("number", current);
        for (String key : new String[] {"from_to", "from_to_de", "from_to_en", "difficulty", "temp", "wind", "wind_direction", "humidity"}) {
            total.add(key, now.get(key));
        }
        total.addProperty("start", raceStart);
        total.addProperty("distance", Math.round(distance * 100) / 100.0);
        total.addProperty("av_speed", speed(distance, time));
        total.addProperty("time", time);
        total.addProperty("altitude", ridden == 0 ? 0 : now.get("altitude").getAsDouble());
        total.addProperty("altitude_diff", altitudeDiff);
        total.addProperty("energy", energy);
        JsonObject o = new JsonObject();
        o.addProperty("status", raceStatus);
        o.addProperty("start", raceStart);
        o.addProperty("current_stage", current);
        o.add("statistic", total);
        o.add("stages", stages);
        return o;
    }

    private static double speed(double km, int seconds) {
        return seconds == 0 ? 0 : Math.round(km / (seconds / 3600.0) * 100) / 100.0;
    }

    // ---- portal helpers ----

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null) throw new BadRequest("Missing " + key);
        return v;
    }

    private static int num(Map<String, String> p, String key, int missing) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) return missing;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new BadRequest("Bad " + key + ": " + v);
        }
    }

    /** The comma list of languages asked for, or null (any language) when none is given. */
    private static Set<String> langs(Map<String, String> p) {
        String v = p.get("lang");
        return v == null ? null : new LinkedHashSet<>(List.of(v.split(",")));
    }

    private static <T> List<T> page(List<T> list, Map<String, String> p) {
        int offset = Math.max(0, num(p, "offset", 0)), count = Math.max(0, num(p, "count", 20));
        return list.subList(Math.min(offset, list.size()), Math.min(offset + count, list.size()));
    }

    private Post post(int id) {
        return find(posts, x -> x.id == id, "Unknown post " + id);
    }

    private User user(int uid) {
        return find(users, x -> x.uid == uid, "Unknown user " + uid);
    }

    private Question question(int id) {
        return find(questions, x -> x.id == id, "Unknown question " + id);
    }

    private static <T> T find(List<T> list, Predicate<T> match, String error) {
        return list.stream().filter(match).findFirst().orElseThrow(() -> new BadRequest(error));
    }

    private String imageUrl(String name) {
        return name == null || name.isEmpty() || name.contains("://") ? (name == null ? "" : name) : url() + "images/" + name;
    }

    private static String ext(byte[] img) {
        return img.length > 1 && img[0] == (byte) 0xFF && img[1] == (byte) 0xD8 ? ".jpg" : ".png";
    }

    /** Width over height of an uploaded picture, or 1 when it cannot be read. */
    private static float aspect(byte[] img) {
        try {
            BufferedImage b = ImageIO.read(new ByteArrayInputStream(img));
            return b == null || b.getHeight() == 0 ? 1f : (float) b.getWidth() / b.getHeight();
        } catch (IOException e) {
            return 1f;
        }
    }

    private JsonObject news(Post x, int uid) {
        JsonObject o = new JsonObject();
        o.addProperty("post_id", x.id);
        o.addProperty("date", x.date);
        o.addProperty("lang", x.lang);
        o.addProperty("title", x.title);
        o.addProperty("text", x.text);
        o.addProperty("image", imageUrl(x.image));
        o.addProperty("image_small", imageUrl(x.image));
        o.addProperty("image_aspect", x.imageAspect);
        o.addProperty("video", x.video);
        o.addProperty("video_image", imageUrl(x.videoImage));
        o.addProperty("facebook_id", x.facebookId);
        o.addProperty("likes_count", x.likes.size());
        o.addProperty("comment_count", comments.stream().filter(c -> c.postId == x.id).count());
        o.addProperty("like", x.likes.contains(uid) ? 1 : 0);
        return o;
    }

    private JsonObject userJson(int uid) {
        User u = users.stream().filter(x -> x.uid == uid).findFirst().orElse(null);
        JsonObject o = new JsonObject();
        o.addProperty("uid", uid);
        o.addProperty("user_name", u == null ? "" : u.name);
        o.addProperty("user_avatar", u == null ? "" : imageUrl(u.avatar));
        return o;
    }

    private JsonObject comment(Comment c) {
        JsonObject o = new JsonObject();
        o.addProperty("comment_id", String.valueOf(c.id));
        o.add("user", userJson(c.uid));
        o.addProperty("message", c.message);
        o.addProperty("date", String.valueOf(c.date));
        return o;
    }

    private JsonObject question(Question q) {
        JsonObject o = new JsonObject();
        o.addProperty("id", q.id);
        o.add("user", userJson(q.uid));
        o.addProperty("text", q.text);
        o.addProperty("date", q.date);
        if (q.answer != null) {
            Answer a = q.answer;
            JsonObject j = new JsonObject();
            j.addProperty("text", a.text);
            j.addProperty("lang", a.lang);
            j.addProperty("date", a.date);
            j.addProperty("image", imageUrl(a.image));
            j.addProperty("image_small", imageUrl(a.image));
            j.addProperty("image_aspect", a.imageAspect);
            j.addProperty("video", a.video);
            j.addProperty("video_image", imageUrl(a.videoImage));
            j.add("user", userJson(a.uid));
            o.add("answer", j);
        }
        return o;
    }

    // ---- Graph, video upload ----

    private Reply graph(Req req, String path) {
        // Only the access_token parameter is read. The real Graph also accepts the token in an
        // Authorization header; here such a call is answered as an invalid token.
        String token = req.params.getOrDefault("access_token", "");
        User user = users.stream().filter(u -> u.service.equals("facebook") && u.token.equals(token)).findFirst().orElse(null);
        String page = null;
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("pages").entrySet()) {
            for (JsonElement pg : e.getValue().getAsJsonArray()) {
                if (str(pg.getAsJsonObject(), "access_token").equals(token)) page = str(pg.getAsJsonObject(), "id");
            }
        }
        if (user == null && page == null) return graphError("Invalid OAuth access token.");
        String[] parts = path.split("/");
        if (path.equals("me/accounts") && req.method.equals("GET")) {
            if (user == null) return graphError("A user access token is required for me/accounts.");
            JsonArray list = new JsonArray();
            JsonArray pages = data.getAsJsonObject("pages").getAsJsonArray(token);
            if (pages != null) {
                for (JsonElement pg : pages) {
                    // Each page carries only id and access_token, while the real Graph also
                    // returns fields such as name and category, plus paging data.
                    JsonObject o = new JsonObject();
                    o.add("id", pg.getAsJsonObject().get("id"));
                    o.add("access_token", pg.getAsJsonObject().get("access_token"));
                    list.add(o);
                }
            }
            JsonObject o = new JsonObject();
            o.add("data", list);
            return Reply.json(200, o);
        }
        // Only POST with exactly two path parts is served, so reading a feed, its comments or its
        // likes with GET gets an error here, though the real Graph returns them.
        if (parts.length != 2 || !req.method.equals("POST")) return graphError("Unsupported request: " + req.method + " " + path);
        String target = parts[0], from = user != null ? user.serviceId : page;
        Map<String, String> entry = new LinkedHashMap<>();
        switch (parts[1]) {
            case "feed":
                // A user token, or "me" as the target, is refused here, although the real Graph
                // accepts me/feed with a user token that holds publish rights.
                if (!target.equals(page)) return graphError("(#200) Posting to " + target + " needs that page's access token.");
                entry.put("kind", "feed");
                entry.put("id", target + "_" + nextGraph++);
                break;
            case "comments":
                // The target is never checked, so any id gets a comment; the real Graph answers an
                // unknown object with an error.
                entry.put("kind", "comment");
                entry.put("id", target + "_" + nextGraph++);
                break;
            case "likes":
                graph.removeIf(g -> g.get("kind").equals("like") && g.get("target").equals(target)
                        && g.get("from").equals(from));
                if (!"delete".equals(req.params.get("method"))) {
                    entry.put("kind", "like");
                    entry.put("id", target + "_like_" + from);
                    entry.put("target", target);
                    entry.put("from", from);
                    graph.add(entry);
                }
                return new Reply(200, "application/json; charset=utf-8", "true".getBytes(StandardCharsets.UTF_8));
            default:
                return graphError("Unsupported request: " + req.method + " " + path);
        }
        entry.put("target", target);
        entry.put("from", from);
        req.params.forEach((k, v) -> {
            if (!k.equals("access_token")) entry.putIfAbsent(k, v);
        });
        graph.add(entry);
        // exactly {"id":"..."}: the app cuts the id out with substring(7, length - 2)
        return new Reply(200, "application/json; charset=utf-8",
                ("{\"id\":\"" + entry.get("id") + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static Reply graphError(String message) {
        // The error holds only a message; real Graph errors also carry a type and a numeric code,
        // such as OAuthException and 190 for a bad token.
        JsonObject err = new JsonObject();
        err.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", err);
        return Reply.json(400, o);
    }

    private Reply upload(Req req) {
        // No credentials are checked, whereas a real YouTube upload is refused without OAuth
        // authorization. Any non-empty body is stored whole as the video, and the answer carries
        // only an id such as c2cUpload1, not YouTube's 11-character ids and full video resource.
        if (req.body.length == 0) return Reply.json(400, error("Empty upload"));
        Upload u = new Upload();
        u.id = "c2cUpload" + (uploads.size() + 1);
        u.title = req.params.getOrDefault("title", "");
        u.description = req.params.getOrDefault("description", "");
        u.data = req.body;
        uploads.add(u);
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        return Reply.json(200, o);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
