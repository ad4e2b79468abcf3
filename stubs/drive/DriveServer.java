// Stand-in for the Google Drive v3 REST service: a small in-memory server on loopback (JDK HTTP
// server) for the calls the sync adapter makes through the real Drive Java client, written from
// the Drive v3 REST reference. It serves files.list (q clauses "'<id>' in parents", name,
// mimeType, trashed with = and !=; pageToken, pageSize), files.create (metadata; resumable
// upload), files.update (metadata, trash, resumable upload; PATCH, also as POST with
// X-HTTP-Method-Override), files.get (fields; alt=media, also on the /download path, with Range,
// 416 on an empty file),
// changes.getStartPageToken and changes.list. Files get random ids, a new head revision and MD5
// per content upload, and every change a number in the change log. The "fields" parameter trims
// each answer. No token is checked.
// Start: DriveServer.start(port) from code, or `main` with a port (0 picks a free one).
package drive;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {

    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /**
     * Drive keeps files between sessions; here all files, changes and upload sessions live only in
     * this object's memory and are gone once it is dropped.
     */
    private final Map<String, Item> files = new LinkedHashMap<>();
    private final List<String[]> changes = new ArrayList<>(); // {fileId, time}; number = index + 1
    private final Map<String, Upload> uploads = new HashMap<>();
    private final String rootId;

    private static class Item {
        String id, name, mimeType, headRevisionId, md5;
        List<String> parents = new ArrayList<>();
        boolean trashed;
        long createdTime, modifiedTime, version = 1;
        byte[] content = new byte[0];
    }

    private static class Upload {
        String fileId, fields, contentType;
        Map<String, Object> metadata;
        long total = -1;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private static class DriveError extends Exception {
        final int code;
        final String reason;

        DriveError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private DriveServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        rootId = newId(33);
        Item root = new Item();
        root.id = rootId;
        root.name = "My Drive";
        root.mimeType = FOLDER;
        root.parents = Collections.emptyList();
        root.createdTime = root.modifiedTime = System.currentTimeMillis();
        files.put(rootId, root);
    }

    public static DriveServer start(int port) throws IOException {
        DriveServer drive = new DriveServer(port);
        drive.server.start();
        return drive;
    }

    /** The root URL to give the Drive client, e.g. http://127.0.0.1:8080/ */
    public String getRootUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: DriveServer <port>");
            System.exit(2);
        }
        DriveServer drive = start(Integer.parseInt(args[0]));
        System.out.println("Drive v3 stand-in at " + drive.getRootUrl());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) {
                method = override.toUpperCase();
            }
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = readBody(ex);
            String path = ex.getRequestURI().getPath();
            String fields = query.get("fields");
            if (path.equals("/drive/v3/files") && method.equals("GET")) {
                sendJson(ex, 200, filter(list(query), fields,
                        "kind,nextPageToken,incompleteSearch,files(kind,id,name,mimeType)"));
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                Item item = create(parseJson(body), null, null);
                sendJson(ex, 200, filter(toJson(item), fields, "kind,id,name,mimeType"));
            } else if (path.startsWith("/download/drive/v3/files/") && method.equals("GET")
                    && "media".equals(query.get("alt"))) {
                sendMedia(ex, find(path.substring("/download/drive/v3/files/".length())));
            } else if (path.startsWith("/drive/v3/files/") && method.equals("GET")) {
                Item item = find(path.substring("/drive/v3/files/".length()));
                if ("media".equals(query.get("alt"))) {
                    sendMedia(ex, item);
                } else {
                    sendJson(ex, 200, filter(toJson(item), fields, "kind,id,name,mimeType"));
                }
            } else if (path.startsWith("/drive/v3/files/") && method.equals("PATCH")) {
                Item item = find(path.substring("/drive/v3/files/".length()));
                update(item, parseJson(body), null, null);
                sendJson(ex, 200, filter(toJson(item), fields, "kind,id,name,mimeType"));
            } else if (path.startsWith("/upload/drive/v3/files") && query.containsKey("upload_id")
                    && method.equals("PUT")) {
                receiveChunk(ex, query.get("upload_id"), body);
            } else if (path.startsWith("/upload/drive/v3/files")
                    && (method.equals("POST") || method.equals("PATCH"))) {
                // Drive also accepts uploadType=media and multipart uploads. This server answers
                // both with 400, so a client must send every body through a resumable session.
                if (!"resumable".equals(query.get("uploadType"))) {
                    throw new DriveError(400, "badRequest", "Only resumable uploads are served.");
                }
                Upload upload = new Upload();
                if (path.startsWith("/upload/drive/v3/files/") && method.equals("PATCH")) {
                    upload.fileId = find(path.substring("/upload/drive/v3/files/".length())).id;
                } else if (!path.equals("/upload/drive/v3/files") || !method.equals("POST")) {
                    throw new DriveError(404, "notFound", "Not found: " + path);
                }
                upload.metadata = parseJson(body);
                upload.fields = fields;
                upload.contentType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
                String length = ex.getRequestHeaders().getFirst("X-Upload-Content-Length");
                if (length != null) {
                    upload.total = Long.parseLong(length);
                }
                String uploadId = newId(40);
                uploads.put(uploadId, upload);
                ex.getResponseHeaders().set("Location", getRootUrl() + path.substring(1)
                        + "?uploadType=resumable&upload_id=" + uploadId);
                ex.sendResponseHeaders(200, -1);
            } else if (path.equals("/drive/v3/changes/startPageToken") && method.equals("GET")) {
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("kind", "drive#startPageToken");
                json.put("startPageToken", String.valueOf(changes.size() + 1));
                sendJson(ex, 200, filter(json, fields, null));
            } else if (path.equals("/drive/v3/changes") && method.equals("GET")) {
                sendJson(ex, 200, filter(listChanges(query), fields, "kind,nextPageToken,"
                        + "newStartPageToken,changes(kind,changeType,time,removed,fileId,"
                        + "file(kind,id,name,mimeType))"));
            } else {
                // Calls Drive serves but this server does not, such as files.delete or files.copy,
                // end here with 404 instead of Drive's answer.
                throw new DriveError(404, "notFound", "Not found: " + method + " " + path);
            }
        } catch (DriveError e) {
            sendError(ex, e.code, e.reason, e.getMessage());
        } catch (RuntimeException e) {
            sendError(ex, 400, "badRequest", String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    // ---- files

    private Item find(String id) throws DriveError {
        Item item = files.get(id.equals("root") ? rootId : id);
        if (item == null) {
            throw new DriveError(404, "notFound", "File not found: " + id + ".");
        }
        return item;
    }

    private Item create(Map<String, Object> metadata, byte[] content, String contentType)
            throws DriveError {
        Item item = new Item();
        item.id = newId(33);
        item.name = metadata.containsKey("name") ? (String) metadata.get("name") : "Untitled";
        item.mimeType = metadata.containsKey("mimeType") ? (String) metadata.get("mimeType")
                : contentType != null ? contentType : "application/octet-stream";
        if (metadata.get("parents") instanceof List) {
            for (Object parent : (List<?>) metadata.get("parents")) {
                Item folder = find((String) parent);
                if (!FOLDER.equals(folder.mimeType)) {
                    throw new DriveError(400, "badRequest", "Parent is not a folder: " + parent);
                }
                item.parents.add(folder.id);
            }
        } else {
            item.parents.add(rootId);
        }
        item.createdTime = item.modifiedTime = System.currentTimeMillis();
        if (metadata.get("modifiedTime") != null) {
            item.modifiedTime = DateTime.parseRfc3339((String) metadata.get("modifiedTime")).getValue();
        }
        item.trashed = Boolean.TRUE.equals(metadata.get("trashed"));
        if (!FOLDER.equals(item.mimeType)) {
            setContent(item, content == null ? new byte[0] : content);
        }
        files.put(item.id, item);
        recordChange(item);
        return item;
    }

    private void update(Item item, Map<String, Object> metadata, byte[] content,
                        String contentType) throws DriveError {
        // Drive moves a file through the addParents and removeParents query parameters of
        // files.update. Those are never read here, so a file stays under the parents it was
        // created with.
        if (metadata.containsKey("parents") || metadata.containsKey("id")) {
            throw new DriveError(403, "fieldNotWritable",
                    "The resource body includes fields which are not directly writable.");
        }
        if (content != null && FOLDER.equals(item.mimeType)) {
            throw new DriveError(400, "badRequest", "A folder has no content.");
        }
        if (metadata.get("name") != null) {
            item.name = (String) metadata.get("name");
        }
        if (metadata.get("mimeType") != null && !FOLDER.equals(item.mimeType)) {
            item.mimeType = (String) metadata.get("mimeType");
        }
        if (metadata.get("trashed") != null) {
            item.trashed = (Boolean) metadata.get("trashed");
        }
        if (content != null) {
            setContent(item, content);
            item.modifiedTime = System.currentTimeMillis();
        }
        if (metadata.get("modifiedTime") != null) {
            item.modifiedTime = DateTime.parseRfc3339((String) metadata.get("modifiedTime")).getValue();
        }
        item.version++;
        recordChange(item);
    }

    private void setContent(Item item, byte[] content) {
        item.content = content;
        item.headRevisionId = newId(51);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            item.md5 = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void recordChange(Item item) {
        changes.add(new String[]{item.id, new DateTime(System.currentTimeMillis()).toStringRfc3339()});
    }

    private Map<String, Object> toJson(Item item) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("kind", "drive#file");
        json.put("id", item.id);
        json.put("name", item.name);
        json.put("mimeType", item.mimeType);
        json.put("parents", new ArrayList<>(item.parents));
        json.put("trashed", item.trashed);
        json.put("createdTime", new DateTime(item.createdTime).toStringRfc3339());
        json.put("modifiedTime", new DateTime(item.modifiedTime).toStringRfc3339());
        json.put("version", String.valueOf(item.version));
        if (!FOLDER.equals(item.mimeType)) {
            json.put("headRevisionId", item.headRevisionId);
            json.put("md5Checksum", item.md5);
            json.put("size", String.valueOf(item.content.length));
        }
        return json;
    }

    private Map<String, Object> list(Map<String, String> query) throws DriveError {
        List<Object[]> terms = parseQ(query.get("q"));
        List<Object> matches = new ArrayList<>();
        for (Item item : files.values()) {
            if (!item.id.equals(rootId) && matches(item, terms)) {
                matches.add(toJson(item));
            }
        }
        return page(matches, query, "files", "drive#fileList");
    }

    private Map<String, Object> page(List<Object> all, Map<String, String> query, String key,
                                     String kind) throws DriveError {
        int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        int from = 0;
        if (query.get("pageToken") != null) {
            try {
                from = Integer.parseInt(query.get("pageToken"));
            } catch (NumberFormatException e) {
                from = -1;
            }
            if (from < 0 || from > all.size()) {
                throw new DriveError(400, "invalid", "Invalid Value: pageToken");
            }
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("kind", kind);
        int to = Math.min(all.size(), from + Math.max(1, size));
        if (to < all.size()) {
            json.put("nextPageToken", String.valueOf(to));
        }
        json.put("incompleteSearch", false);
        json.put(key, new ArrayList<>(all.subList(from, to)));
        return json;
    }

    private void sendMedia(HttpExchange ex, Item item) throws IOException, DriveError {
        if (FOLDER.equals(item.mimeType)) {
            throw new DriveError(403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
        }
        byte[] content = item.content;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Content-Type", item.mimeType);
        if (range == null) {
            sendBytes(ex, 200, content, 0, content.length);
            return;
        }
        // Only the bytes=first- and bytes=first-last forms match. A suffix range bytes=-N, or a
        // list of several ranges, both allowed by the HTTP range rules, gets 400 here.
        Matcher m = RANGE.matcher(range.trim());
        if (!m.matches()) {
            throw new DriveError(400, "badRequest", "Bad Range header: " + range);
        }
        long first = Long.parseLong(m.group(1));
        long last = m.group(2).isEmpty() ? content.length - 1 : Long.parseLong(m.group(2));
        if (first >= content.length || last < first) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
            sendError(ex, 416, "requestedRangeNotSatisfiable", "Request range not satisfiable");
            return;
        }
        last = Math.min(last, content.length - 1);
        ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
        sendBytes(ex, 206, content, (int) first, (int) (last - first + 1));
    }

    private void receiveChunk(HttpExchange ex, String uploadId, byte[] body)
            throws IOException, DriveError {
        Upload upload = uploads.get(uploadId);
        if (upload == null) {
            throw new DriveError(404, "notFound", "No upload session: " + uploadId);
        }
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        if (range != null) {
            Matcher m = CONTENT_RANGE.matcher(range.trim());
            if (!m.matches()) {
                throw new DriveError(400, "badRequest", "Bad Content-Range: " + range);
            }
            if (!m.group(3).equals("*")) {
                upload.total = Long.parseLong(m.group(3));
            }
            // A chunk that starts where the received bytes end is appended; a resent one is not.
            if (m.group(1) != null && Long.parseLong(m.group(1)) == upload.data.size()) {
                upload.data.write(body);
            }
        } else {
            upload.data.write(body);
            upload.total = upload.data.size();
        }
        if (upload.total < 0 || upload.data.size() < upload.total) {
            if (upload.data.size() > 0) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
            }
            ex.sendResponseHeaders(308, -1);
            return;
        }
        uploads.remove(uploadId);
        byte[] content = upload.data.toByteArray();
        Item item;
        if (upload.fileId == null) {
            item = create(upload.metadata, content, upload.contentType);
        } else {
            item = find(upload.fileId);
            update(item, upload.metadata, content, upload.contentType);
        }
        sendJson(ex, 200, filter(toJson(item), upload.fields, "kind,id,name,mimeType"));
    }

    // ---- changes

    private Map<String, Object> listChanges(Map<String, String> query) throws DriveError {
        String token = query.get("pageToken");
        int from;
        try {
            from = Integer.parseInt(token) - 1;
        } catch (NumberFormatException e) {
            from = -1;
        }
        if (from < 0 || from > changes.size()) {
            throw new DriveError(400, "invalid", "Invalid Value: pageToken");
        }
        int size = query.containsKey("pageSize") ? Math.max(1, Integer.parseInt(query.get("pageSize"))) : 100;
        // Each file is reported once, at its latest change, with its current state.
        Map<String, Integer> latest = new HashMap<>();
        for (int i = 0; i < changes.size(); i++) {
            latest.put(changes.get(i)[0], i);
        }
        List<Object> page = new ArrayList<>();
        int i = from;
        for (; i < changes.size() && page.size() < size; i++) {
            String[] change = changes.get(i);
            if (latest.get(change[0]) != i) {
                continue;
            }
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("kind", "drive#change");
            json.put("changeType", "file");
            json.put("time", change[1]);
            // Drive reports removed as true for a file that was deleted or is no longer visible to
            // the caller. Nothing can be deleted here, so every change carries false and the
            // file's current resource.
            json.put("removed", false);
            json.put("fileId", change[0]);
            json.put("file", toJson(files.get(change[0])));
            page.add(json);
        }
        boolean more = false;
        for (int j = i; j < changes.size(); j++) {
            more |= latest.get(changes.get(j)[0]) == j;
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("kind", "drive#changeList");
        if (more) {
            json.put("nextPageToken", String.valueOf(i + 1));
        } else {
            json.put("newStartPageToken", String.valueOf(changes.size() + 1));
        }
        json.put("changes", page);
        return json;
    }

    // ---- q: clauses joined by "and": '<id>' in parents, <field> = / != <value>

    private List<Object[]> parseQ(String q) throws DriveError {
        List<Object[]> terms = new ArrayList<>();
        if (q == null || q.trim().isEmpty()) {
            return terms;
        }
        List<String> tokens = new ArrayList<>();
        for (int i = 0; i < q.length(); ) {
            char c = q.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder s = new StringBuilder("'");
                for (i++; i < q.length() && q.charAt(i) != '\''; i++) {
                    if (q.charAt(i) == '\\' && i + 1 < q.length()) {
                        i++;
                    }
                    s.append(q.charAt(i));
                }
                if (i++ >= q.length()) {
                    throw new DriveError(400, "invalid", "Invalid Value: q");
                }
                tokens.add(s.toString());
            } else if (c == '!' || c == '=') {
                boolean not = c == '!' && i + 1 < q.length() && q.charAt(i + 1) == '=';
                tokens.add(not ? "!=" : "=");
                i += not ? 2 : 1;
            } else {
                int start = i;
                while (i < q.length() && (Character.isLetterOrDigit(q.charAt(i)) || q.charAt(i) == '_')) {
                    i++;
                }
                if (start == i) {
                    throw new DriveError(400, "invalid", "Invalid Value: q");
                }
                tokens.add(q.substring(start, i));
            }
        }
        for (int i = 0; i < tokens.size(); i += 4) {
            if (i + 2 >= tokens.size() || (i + 3 < tokens.size() && !tokens.get(i + 3).equalsIgnoreCase("and"))) {
                throw new DriveError(400, "invalid", "Invalid Value: q");
            }
            String a = tokens.get(i), op = tokens.get(i + 1), b = tokens.get(i + 2);
            if (a.startsWith("'") && op.equals("in") && b.equals("parents")) {
                terms.add(new Object[]{"parents", "in", a.substring(1)});
            } else if ((op.equals("=") || op.equals("!=")) && !a.startsWith("'")
                    && (a.equals("name") || a.equals("mimeType")) && b.startsWith("'")) {
                terms.add(new Object[]{a, op, b.substring(1)});
            } else if ((op.equals("=") || op.equals("!=")) && a.equals("trashed")
                    && (b.equals("true") || b.equals("false"))) {
                terms.add(new Object[]{a, op, Boolean.valueOf(b)});
            } else {
                // Any other query Drive understands, such as one using or, not, contains,
                // parentheses or fields like modifiedTime, is rejected here with 400 instead of
                // being searched.
                throw new DriveError(400, "invalid", "Invalid Value: q");
            }
        }
        return terms;
    }

    private boolean matches(Item item, List<Object[]> terms) {
        for (Object[] term : terms) {
            Object value = term[2];
            boolean match;
            switch ((String) term[0]) {
                case "parents":
                    match = item.parents.contains(value.equals("root") ? rootId : value);
                    break;
                case "name":
                    match = item.name.equals(value);
                    break;
                case "mimeType":
                    match = item.mimeType.equals(value);
                    break;
                default:
                    match = value.equals(item.trashed);
                    break;
            }
            if (match == term[1].equals("!=")) {
                return false;
            }
        }
        return true;
    }

    // ---- fields: "a, b(c, d(e))" trims an answer to those members

    private static Object filter(Object value, String fields, String defaultFields) {
        String spec = fields != null ? fields : defaultFields;
        if (spec == null || spec.trim().equals("*")) {
            return value;
        }
        int[] pos = {0};
        return apply(value, parseFields(spec.replace(" ", ""), pos));
    }

    private static Map<String, Map<String, Object>> parseFields(String spec, int[] pos) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        while (pos[0] < spec.length() && spec.charAt(pos[0]) != ')') {
            int start = pos[0];
            while (pos[0] < spec.length() && ",()".indexOf(spec.charAt(pos[0])) < 0) {
                pos[0]++;
            }
            String name = spec.substring(start, pos[0]);
            Map<String, Object> sub = null;
            if (pos[0] < spec.length() && spec.charAt(pos[0]) == '(') {
                pos[0]++;
                sub = new LinkedHashMap<>(parseFields(spec, pos));
                pos[0]++;
            }
            // "a/b" is the same as "a(b)".
            String[] path = name.split("/");
            Map<String, Map<String, Object>> level = result;
            for (int i = 0; i < path.length - 1; i++) {
                Map<String, Object> next = level.get(path[i]);
                if (next == null) {
                    next = new LinkedHashMap<>();
                    level.put(path[i], next);
                }
                @SuppressWarnings("unchecked")
                Map<String, Map<String, Object>> cast = (Map) next;
                level = cast;
            }
            level.put(path[path.length - 1], sub);
            if (pos[0] < spec.length() && spec.charAt(pos[0]) == ',') {
                pos[0]++;
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object apply(Object value, Map<String, ?> spec) {
        if (spec == null || spec.isEmpty() || spec.containsKey("*")) {
            return value;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) value) {
                out.add(apply(o, spec));
            }
            return out;
        }
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
            if (spec.containsKey(e.getKey())) {
                out.put(e.getKey(), apply(e.getValue(), (Map<String, ?>) spec.get(e.getKey())));
            }
        }
        return out;
    }

    // ---- HTTP plumbing

    private String newId(int length) {
        StringBuilder id = new StringBuilder("1");
        while (id.length() < length) {
            id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static Map<String, Object> parseJson(byte[] body) throws IOException {
        if (body.length == 0) {
            return new HashMap<>();
        }
        return JSON.fromString(new String(body, StandardCharsets.UTF_8), GenericJson.class);
    }

    private static void sendJson(HttpExchange ex, int code, Object json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        byte[] bytes = JSON.toString(json).getBytes(StandardCharsets.UTF_8);
        sendBytes(ex, code, bytes, 0, bytes.length);
    }

    private static void sendBytes(HttpExchange ex, int code, byte[] bytes, int offset, int length)
            throws IOException {
        ex.sendResponseHeaders(code, length == 0 ? -1 : length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes, offset, length);
        }
    }

    private static void sendError(HttpExchange ex, int code, String reason, String message)
            throws IOException {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("domain", "global");
        detail.put("reason", reason);
        detail.put("message", message);
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        error.put("errors", Collections.singletonList(detail));
        sendJson(ex, code, Collections.singletonMap("error", error));
    }
}
