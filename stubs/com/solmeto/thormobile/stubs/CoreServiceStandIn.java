/*
 * Stand-in for the core service: a small HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 and
 * a free port, serving every path the clients in coreservice/* call. Point the app at it with the
 * System property coreservice.url = url(). Tests start it with start(dataDir) and end it with
 * stop().
 *
 * It answers from files the starter writes into its data folder; a missing file counts as empty:
 *   policy.json              one GroupPolicy (app JSON, GsonSerializer date format). GetPolicy
 *                            answers 204 (no body, read by the app as "up to date") when the file
 *                            is absent or when LatestPolicyId and LatestPolicyTimestamp equal its
 *                            id and lastModifiedDate; otherwise the policy.
 *   detections.json          JSON array of VectorNInfo, answered by VectorN/GetDetections.
 *   malicious-domains.txt    one "domain threatType" per line (blank lines skipped). A domain
 *                            report is infected when the asked domain or one of its parent domains
 *                            is listed (case-insensitive). The DLG filter file is the Bloom filter
 *                            that domain.dlg.filter.Filter reads (error rate 0.001), built from
 *                            these domains in lower case; its MD5 in base64 is the checksum.
 *   antivirus-commands.json  JSON array of InfectionInfo. Antivirus/GetPendingCommands answers
 *                            the ones still pending: a command stops being pending once the app,
 *                            after being served it, reports its infectionGuid with a different
 *                            resolution (kept while the stand-in runs).
 *   server-messages.json     JSON array of ServerMessage. ServerMessages/GetPendingCommands answers
 *                            those whose messageId is not in received-resolved-messages.jsonl.
 *
 * Everything it receives is appended to the data folder, one JSON text per line, as sent:
 *   received-logs.jsonl               LogFile bodies of LoggingAndroid/UploadLogs
 *   received-locations.jsonl          DeviceLocation bodies of Location/UpdateLocation
 *   received-notifications.jsonl      ClientInfoNotification bodies of ReportNotification
 *   received-infections.jsonl         each InfectionInfo of Antivirus/ReportOrUpdateStatistics;
 *                                     Antivirus/GetExclusions answers the guids whose last
 *                                     record here has resolution 1200 (Excluded)
 *   received-malicious-domains.jsonl  ProxyAndTrafficActionInfo bodies of LogMaliciousDomain
 *   received-analyzed-domains.jsonl   ProxyAndTrafficActionInfo bodies of AnalyzeInfectedDomain
 *                                     (answered with the domain report)
 *   received-resolved-messages.jsonl  each ServerMessage of ServerMessages/SendResolvedMessages
 *   received-licensing.jsonl          {"method","path","query","licenseInfo","body"} of every
 *                                     Licensing request
 *
 * Licensing always refuses: every /api/Licensing/ path answers HTTP 400 with
 * {"ErrorCode":401,...} for trials and {"ErrorCode":101,...} for everything else. It never grants
 * a licence. Unknown paths answer 404.
 */
package com.solmeto.thormobile.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.solmeto.thormobile.domain.antivirus.InfectionInfo;
import com.solmeto.thormobile.domain.dlg.DomainReportInfo;
import com.solmeto.thormobile.domain.dlg.DownloadInfo;
import com.solmeto.thormobile.domain.dlg.ProxyAndTrafficActionInfo;
import com.solmeto.thormobile.domain.dlg.filter.Filter;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.servermessages.ServerMessage;
import com.solmeto.thormobile.domain.vectorn.VectorNInfo;
import com.solmeto.thormobile.helpers.GsonSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class CoreServiceStandIn {
    private static final float FILTER_ERROR_RATE = 0.001f;
    private static final String FILTER_PATH = "/api/DarkLayerGuard/DownloadFilter";
    private static final int EXCLUDED = 1200;

    private final File mDataDir;
    private final HttpServer mServer;
    /**
     * Commands served by GetPendingCommands: infectionGuid to the commanded resolution.
     */
    private final Map<String, Integer> mServedCommands = new HashMap<>();
    private final Set<String> mDoneCommands = new HashSet<>();

    private CoreServiceStandIn(File dataDir, HttpServer server) {
        mDataDir = dataDir;
        mServer = server;
    }

    public static CoreServiceStandIn start(File dataDir) {
        try {
            dataDir.mkdirs();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            CoreServiceStandIn standIn = new CoreServiceStandIn(dataDir, server);
            server.createContext("/", standIn::handle);
            server.start();
            return standIn;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Requests are handled one at a time, so the data files are never written concurrently.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

            if (path.startsWith("/api/Licensing/")) {
                refuseLicensing(exchange, method, path, query, body);
                return;
            }

            switch (method + " " + path) {
                case "GET /api/android/PolicyAndroid/GetPolicy":
                    GroupPolicy policy = readObject("policy.json", GroupPolicy.class);
                    if (policy == null || isAskedPolicy(policy, query)) {
                        send(exchange, 204, null);
                    } else {
                        send(exchange, 200, GsonSerializer.serialize(policy, GroupPolicy.class));
                    }
                    break;
                case "GET /api/DarkLayerGuard/GetFilterDowloadInfo":
                    DownloadInfo downloadInfo = new DownloadInfo();
                    downloadInfo.url = url() + FILTER_PATH;
                    downloadInfo.checksum = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(buildFilter()));
                    send(exchange, 200, GsonSerializer.serialize(downloadInfo, DownloadInfo.class));
                    break;
                case "GET " + FILTER_PATH:
                    byte[] filter = buildFilter();
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    exchange.sendResponseHeaders(200, filter.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(filter);
                    }
                    break;
                case "POST /api/DarkLayerGuard/GetDomainReportInfo":
                    send(exchange, 200, domainReport(body));
                    break;
                case "POST /api/DarkLayerGuard/AnalyzeInfectedDomain":
                    record("received-analyzed-domains.jsonl", body);
                    send(exchange, 200, domainReport(body));
                    break;
                case "POST /api/DarkLayerGuard/LogMaliciousDomain":
                    record("received-malicious-domains.jsonl", body);
                    send(exchange, 200, null);
                    break;
                case "GET /api/VectorN/GetDetections":
                    send(exchange, 200, GsonSerializer.serialize(readList("detections.json", VectorNInfo[].class)));
                    break;
                case "POST /api/Antivirus/ReportOrUpdateStatistics":
                    for (JsonElement element : JsonParser.parseString(body).getAsJsonArray()) {
                        InfectionInfo info = GsonSerializer.deserialize(element.toString(), InfectionInfo.class);
                        Integer commanded = mServedCommands.get(info.infectionGuid);
                        if (commanded != null && commanded != info.resolution) {
                            mDoneCommands.add(info.infectionGuid);
                        }
                        record("received-infections.jsonl", element.toString());
                    }
                    send(exchange, 200, null);
                    break;
                case "GET /api/Antivirus/GetPendingCommands":
                    List<InfectionInfo> pending = new ArrayList<>();
                    for (InfectionInfo command : readList("antivirus-commands.json", InfectionInfo[].class)) {
                        if (!mDoneCommands.contains(command.infectionGuid)) {
                            mServedCommands.put(command.infectionGuid, command.resolution);
                            pending.add(command);
                        }
                    }
                    send(exchange, 200, GsonSerializer.serialize(pending));
                    break;
                case "GET /api/Antivirus/GetExclusions":
                    Map<String, InfectionInfo> lastReports = new LinkedHashMap<>();
                    for (String line : readLines("received-infections.jsonl")) {
                        InfectionInfo info = GsonSerializer.deserialize(line, InfectionInfo.class);
                        lastReports.remove(info.infectionGuid);
                        lastReports.put(info.infectionGuid, info);
                    }
                    List<InfectionInfo> exclusions = new ArrayList<>();
                    for (InfectionInfo info : lastReports.values()) {
                        if (info.resolution == EXCLUDED) {
                            exclusions.add(info);
                        }
                    }
                    send(exchange, 200, GsonSerializer.serialize(exclusions));
                    break;
                case "POST /api/android/LoggingAndroid/UploadLogs":
                    record("received-logs.jsonl", body);
                    send(exchange, 200, null);
                    break;
                case "PUT /api/mobile/Location/UpdateLocation":
                    record("received-locations.jsonl", body);
                    send(exchange, 200, null);
                    break;
                case "POST /api/ClientInfoNotifications/ReportNotification":
                    record("received-notifications.jsonl", body);
                    send(exchange, 200, null);
                    break;
                case "GET /api/ServerMessages/GetPendingCommands":
                    Set<String> resolved = new HashSet<>();
                    for (String line : readLines("received-resolved-messages.jsonl")) {
                        resolved.add(GsonSerializer.deserialize(line, ServerMessage.class).messageId);
                    }
                    List<ServerMessage> messages = new ArrayList<>();
                    for (ServerMessage message : readList("server-messages.json", ServerMessage[].class)) {
                        if (!resolved.contains(message.messageId)) {
                            messages.add(message);
                        }
                    }
                    send(exchange, 200, GsonSerializer.serialize(messages));
                    break;
                case "POST /api/ServerMessages/SendResolvedMessages":
                    for (JsonElement element : JsonParser.parseString(body).getAsJsonArray()) {
                        record("received-resolved-messages.jsonl", element.toString());
                    }
                    send(exchange, 200, null);
                    break;
                default:
                    send(exchange, 404, error(404, "No such endpoint: " + method + " " + path));
            }
        } catch (Exception e) {
            send(exchange, 500, error(500, e.toString()));
        } finally {
            exchange.close();
        }
    }

    private void refuseLicensing(HttpExchange exchange, String method, String path, Map<String, String> query, String body) throws IOException {
        JsonObject request = new JsonObject();
        request.addProperty("method", method);
        request.addProperty("path", path);
        JsonObject queryJson = new JsonObject();
        query.forEach(queryJson::addProperty);
        request.add("query", queryJson);
        request.add("licenseInfo", jsonOrText(exchange.getRequestHeaders().getFirst("licenseInfo")));
        request.add("body", jsonOrText(body.isEmpty() ? null : body));
        record("received-licensing.jsonl", request.toString());

        if (path.contains("Trial")) {
            send(exchange, 400, error(401, "A trial cannot be activated on this device."));
        } else {
            send(exchange, 400, error(101, "The license key is not valid."));
        }
    }

    /**
     * True when the query names this policy's id and lastModifiedDate (UTC text, as
     * DateFormatter.formatUTC writes it).
     */
    private static boolean isAskedPolicy(GroupPolicy policy, Map<String, String> query) throws Exception {
        String id = query.get("LatestPolicyId");
        String timestamp = query.get("LatestPolicyTimestamp");
        if (id == null || timestamp == null || id.equals("null") || timestamp.equals("null") || policy.lastModifiedDate == null) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return Integer.parseInt(id) == policy.id && format.parse(timestamp).getTime() == policy.lastModifiedDate.getTime();
    }

    private String domainReport(String body) throws IOException {
        ProxyAndTrafficActionInfo actionInfo = GsonSerializer.deserialize(body, ProxyAndTrafficActionInfo.class);
        Map<String, String> domains = readMaliciousDomains();

        DomainReportInfo report = new DomainReportInfo();
        report.domain = actionInfo.url;
        String candidate = actionInfo.url.toLowerCase(Locale.US);
        while (!report.isInfected) {
            if (domains.containsKey(candidate)) {
                report.isInfected = true;
                report.isMalwareFound = true;
                report.threatType = domains.get(candidate);
            } else if (candidate.indexOf('.') >= 0) {
                candidate = candidate.substring(candidate.indexOf('.') + 1);
            } else {
                break;
            }
        }
        return GsonSerializer.serialize(report, DomainReportInfo.class);
    }

    /**
     * Lower-cased domain to its threat type (null when the line gives none), in file order.
     */
    private Map<String, String> readMaliciousDomains() throws IOException {
        Map<String, String> domains = new LinkedHashMap<>();
        for (String line : readLines("malicious-domains.txt")) {
            String[] parts = line.trim().split("\\s+", 2);
            domains.put(parts[0].toLowerCase(Locale.US), parts.length > 1 ? parts[1] : null);
        }
        return domains;
    }

    /**
     * Sized and filled the way Filter reads it: the bit count is bestM for the domain count, the
     * hash count is the one Filter derives from that bit count, and bit (h % 8) of byte (h / 8)
     * is set for every hash h.
     */
    private byte[] buildFilter() throws IOException {
        Set<String> domains = readMaliciousDomains().keySet();
        byte[] bytes = new byte[filterFunction("bestM", Math.max(domains.size(), 1), FILTER_ERROR_RATE) / 8];
        int length = bytes.length * 8;
        int hashCount = filterFunction("bestK", filterFunction("capacityFromM", length, FILTER_ERROR_RATE), FILTER_ERROR_RATE);
        for (String domain : domains) {
            int hash1 = filterFunction("hashString32", domain);
            int hash2 = filterFunction("hashString", domain);
            for (int i = 0; i < hashCount; i++) {
                int computedHash = Math.abs((hash1 + i * hash2) % length);
                bytes[computedHash / 8] |= (byte) (1 << (computedHash % 8));
            }
        }
        return bytes;
    }

    /**
     * Calls one of Filter's own private static sizing and hash functions, so the filter is built
     * with exactly the functions the app reads it with.
     */
    private static int filterFunction(String name, Object... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = args[i] instanceof String ? String.class : args[i] instanceof Float ? float.class : int.class;
            }
            Method method = Filter.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return (Integer) method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private <T> T readObject(String name, Class<T> type) throws IOException {
        File file = new File(mDataDir, name);
        return file.exists() ? GsonSerializer.deserialize(Files.readAllBytes(file.toPath()), type) : null;
    }

    private <T> List<T> readList(String name, Class<T[]> type) throws IOException {
        T[] items = readObject(name, type);
        List<T> list = new ArrayList<>();
        if (items != null) {
            for (T item : items) {
                list.add(item);
            }
        }
        return list;
    }

    private List<String> readLines(String name) throws IOException {
        File file = new File(mDataDir, name);
        List<String> lines = new ArrayList<>();
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    /**
     * Appends the JSON text, made compact, as one line.
     */
    private void record(String name, String json) throws IOException {
        String line = JsonParser.parseString(json).toString() + "\n";
        try (FileOutputStream out = new FileOutputStream(new File(mDataDir, name), true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonElement jsonOrText(String text) {
        if (text == null) {
            return null;
        }
        try {
            return JsonParser.parseString(text);
        } catch (Exception e) {
            return new JsonPrimitive(text);
        }
    }

    private static String error(int errorCode, String errorMessage) {
        JsonObject error = new JsonObject();
        error.addProperty("ErrorCode", errorCode);
        error.addProperty("ErrorMessage", errorMessage);
        return error.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int index = pair.indexOf('=');
                String key = index >= 0 ? pair.substring(0, index) : pair;
                String value = index >= 0 ? pair.substring(index + 1) : "";
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /**
     * A null body sends the status with no body at all.
     */
    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
