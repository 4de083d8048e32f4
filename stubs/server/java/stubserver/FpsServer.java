// Stand-in for the FPS search server and its FIO file service, written from the app's calls
// (com.nortatec.android.fpslibrary.FPS and com.nortatec.android.fiolibrary.FIO) and from how the app
// uses the answers. It is not the real service. SOAP 1.1 over HTTP on 127.0.0.1, paths /fps/fps.asmx and
// /fio/fio.asmx; every answer is computed from the request and the plain files of the data folder
// (layout in ../../data/README.md), and every change is written back there.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class FpsServer {

    public static final String FPS_NS = "http://nortatec.com/FPS/FPSService";
    public static final String FIO_NS = "http://nortatec.com/FIO/FIOService";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

    private final Path data;
    private HttpServer http;

    public FpsServer(Path dataDir) {
        data = dataDir.toAbsolutePath().normalize();
    }

    public FpsServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public int getPort() { return http.getAddress().getPort(); }
    public String getFpsUrl() { return "http://127.0.0.1:" + getPort() + "/fps/fps.asmx"; }
    public String getFioUrl() { return "http://127.0.0.1:" + getPort() + "/fio/fio.asmx"; }
    public Path getDataDir() { return data; }

    public void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    /** What is kept with a search reference (hits, pending, reviewStatus, reviewComment, ...), or null. */
    public synchronized Properties getReference(String referenceId) throws IOException {
        return loadRef(referenceId);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: FpsServer PORT DATA_FOLDER");
            System.exit(2);
        }
        FpsServer server = new FpsServer(Paths.get(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("FPS: " + server.getFpsUrl());
        System.out.println("FIO: " + server.getFioUrl());
        System.out.println("data: " + server.getDataDir());
    }

    //region HTTP and SOAP

    private static final class Fault extends Exception {
        final String code;
        Fault(String code, String message) { super(message); this.code = code; }
    }

    /** The child elements of a ...Response element, in the order they are put. */
    private static final class Answer {
        private final StringBuilder xml = new StringBuilder();

        Answer put(String name, Object value) {
            xml.append('<').append(name).append('>').append(esc(String.valueOf(value))).append("</").append(name).append('>');
            return this;
        }

        Answer list(String name, String item, List<?> values) {
            xml.append('<').append(name).append('>');
            for (Object value : values) put(item, value);
            xml.append("</").append(name).append('>');
            return this;
        }

        Answer result(String error) {
            return put("Success", error.isEmpty()).put("ErrorStr", error);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String xml;
        try {
            String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            String ns = path.equals("/fps/fps.asmx") ? FPS_NS : path.equals("/fio/fio.asmx") ? FIO_NS : null;
            if (ns == null || !"POST".equals(ex.getRequestMethod())) {
                send(ex, ns == null ? 404 : 405, "text/plain; charset=utf-8", ns == null ? "Not found" : "POST only");
                return;
            }
            Element call = parse(ex.getRequestBody());
            String method = call.getLocalName();
            if (!ns.equals(call.getNamespaceURI())) {
                throw new Fault("soap:Client", "Unknown namespace for " + method + ": " + call.getNamespaceURI());
            }
            Map<String, String> params = new LinkedHashMap<>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    Element e = (Element) n;
                    boolean nil = "true".equals(e.getAttributeNS(XSI_NS, "nil"));
                    params.put(e.getLocalName(), nil ? "" : e.getTextContent());
                }
            }
            Answer answer;
            synchronized (this) {
                answer = ns.equals(FPS_NS) ? fps(method, params) : fio(method, params);
            }
            xml = envelope("<" + method + "Response xmlns=\"" + ns + "\">" + answer.xml + "</" + method + "Response>");
        } catch (Fault f) {
            status = 500;
            xml = fault(f.code, f.getMessage());
        } catch (Exception e) {
            status = 500;
            xml = fault("soap:Server", e.toString());
        }
        send(ex, status, "text/xml; charset=utf-8", xml);
    }

    private static Element parse(InputStream in) throws Fault {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            Element envelope = builder.parse(in).getDocumentElement();
            Element body = firstChild(envelope);
            while (body != null && !("Body".equals(body.getLocalName()) && SOAP_NS.equals(body.getNamespaceURI()))) {
                body = nextSibling(body);
            }
            if (!"Envelope".equals(envelope.getLocalName()) || !SOAP_NS.equals(envelope.getNamespaceURI()) || body == null) {
                throw new Fault("soap:Client", "Malformed request: no SOAP 1.1 Envelope/Body");
            }
            Element call = firstChild(body);
            if (call == null) throw new Fault("soap:Client", "Malformed request: empty Body");
            return call;
        } catch (Fault f) {
            throw f;
        } catch (Exception e) {
            throw new Fault("soap:Client", "Malformed request: " + e.getMessage());
        }
    }

    private static Element firstChild(Node parent) {
        Node n = parent.getFirstChild();
        while (n != null && !(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }

    private static Element nextSibling(Node node) {
        Node n = node.getNextSibling();
        while (n != null && !(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\" xmlns:xsi=\"" + XSI_NS
                + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static String fault(String code, String message) {
        return envelope("<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + esc(String.valueOf(message))
                + "</faultstring></soap:Fault>");
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
    }

    private static String str(Map<String, String> p, String name) {
        return p.getOrDefault(name, "");
    }

    private static int num(Map<String, String> p, String name) throws Fault {
        String s = str(p, name).trim();
        try {
            return s.isEmpty() ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Fault("soap:Client", "Malformed request: " + name + " is not an int: " + s);
        }
    }

    private static byte[] bytes(Map<String, String> p, String name) throws Fault {
        try {
            return Base64.getMimeDecoder().decode(str(p, name).trim());
        } catch (IllegalArgumentException e) {
            throw new Fault("soap:Client", "Malformed request: " + name + " is not base64");
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    //endregion

    //region FIO: files under data/files (Local and not Local name the same folder)

    private Answer fio(String method, Map<String, String> p) throws Fault, IOException {
        String name = str(p, "N");
        Path file = dataFile(name);
        String error = file == null ? "Invalid file name: '" + name + "'" : "";
        switch (method) {
            case "X": case "XLocal":
                return new Answer().put("F", error.isEmpty() && Files.isRegularFile(file)).put("E", error);
            case "R": case "RLocal":
                if (error.isEmpty() && !Files.isRegularFile(file)) error = "File not found: " + name;
                return new Answer().put("C", error.isEmpty() ? b64(Files.readAllBytes(file)) : "").put("E", error);
            case "W": case "WLocal":
                byte[] content = bytes(p, "C");
                if (error.isEmpty()) {
                    Files.createDirectories(file.getParent());
                    Files.write(file, content);
                }
                return new Answer().put("E", error);
            default:
                throw new Fault("soap:Client", "Unknown method: " + method);
        }
    }

    /** The file a FIO name stands for, or null when the name is empty or reaches outside data/files. */
    private Path dataFile(String name) {
        Path root = data.resolve("files");
        if (name.isEmpty() || name.contains("..") || name.contains(":") || name.startsWith("/") || name.startsWith("\\")) return null;
        try {
            Path file = root.resolve(name.replace('\\', '/')).normalize();
            return file.startsWith(root) && !file.equals(root) ? file : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    //endregion

    //region FPS

    private Answer fps(String method, Map<String, String> p) throws Fault, IOException {
        switch (method) {
            case "DeviceRegistration": return deviceRegistration(p);
            case "DeviceRegistrationResults": return deviceRegistrationResults(str(p, "DeviceId"), null);
            case "DeviceRegistrationResultsEx": return deviceRegistrationResults(str(p, "DeviceId"), str(p, "Machine"));
            case "UserLogon": return userLogon(str(p, "UserName"), str(p, "Password"));
            case "ChangePassword": return changePassword(str(p, "UserName"), str(p, "Password"), str(p, "NewPassword"));
            case "UserEnroll": return userEnroll(str(p, "UserName"), num(p, "FingerPosition"), bytes(p, "FingerWSQ"));
            case "UserEnrollCheck": return userEnrollCheck(str(p, "UserName"), num(p, "FingerPosition"));
            case "UserVerify": return userVerify(str(p, "UserName"), num(p, "FingerPosition"), bytes(p, "FingerWSQ"));
            case "UserVerifyCheck": return userVerifyCheck(num(p, "MessageId"));
            case "SearchWSQ": return search(p, false);
            case "SearchQueueWSQ": return search(p, true);
            case "SearchActivate": return searchActivate(str(p, "ReferenceId"));
            case "SearchResults": return searchResults(str(p, "ReferenceId"));
            case "SearchResultsMulti": return searchResultsMulti(str(p, "ReferenceId"));
            case "SearchResultDataReturn": return searchResultData(str(p, "ReferenceId"), num(p, "HitId"));
            case "SearchResultThumbnailReturn": return searchResultThumbnail(str(p, "ReferenceId"), num(p, "HitId"));
            case "SearchResultTypes": return searchResultTypes();
            case "ReviewStatusList": return reviewStatusList();
            case "ReviewStatusSet": return reviewStatusSet(str(p, "ReferenceId"), num(p, "Val"));
            case "ReviewCommentSet": return reviewCommentSet(str(p, "ReferenceId"), str(p, "Comment"));
            default: throw new Fault("soap:Client", "Unknown method: " + method);
        }
    }

    // devices.tsv: DeviceId, Machine (empty = any machine), approved|pending, MachineType, DeviceType, UserName

    /** The device row for a DeviceId (and, when machine is not null, that Machine), or null. */
    private String[] device(List<String[]> devices, String deviceId, String machine) {
        for (String[] row : devices) {
            if (row[0].equalsIgnoreCase(deviceId) && (machine == null || row[1].isEmpty() || row[1].equalsIgnoreCase(machine))) return row;
        }
        return null;
    }

    private Answer deviceRegistration(Map<String, String> p) throws IOException {
        String deviceId = str(p, "DeviceId").trim(), machine = str(p, "Machine").trim();
        String error = deviceId.isEmpty() ? "DeviceId is required." : "";
        if (error.isEmpty()) {
            List<String[]> devices = readTsv("devices.tsv", 6);
            String[] row = device(devices, deviceId, machine);
            if (row == null) {
                devices.add(new String[] {deviceId, machine, "pending", "", "", ""});
                row = devices.get(devices.size() - 1);
            }
            row[3] = str(p, "MachineType");
            row[4] = str(p, "DeviceType");
            row[5] = str(p, "UserName");
            writeTsv("devices.tsv", devices);
        }
        return new Answer().result(error);
    }

    private Answer deviceRegistrationResults(String deviceId, String machine) throws IOException {
        String[] row = device(readTsv("devices.tsv", 6), deviceId, machine);
        String error = row != null ? "" : "Device not registered: " + deviceId + (machine == null ? "" : " on machine " + machine);
        return new Answer().put("RegistrationPending", row != null && !row[2].equalsIgnoreCase("approved")).result(error);
    }

    // users.tsv: UserName, Password, ok|expired|expiring. Enrolled fingers: enroll/<user>/finger<pos>.wsq

    private String[] user(List<String[]> users, String name) {
        for (String[] row : users) {
            if (row[0].equalsIgnoreCase(name)) return row;
        }
        return null;
    }

    private Answer userLogon(String name, String password) throws IOException {
        String[] row = user(readTsv("users.tsv", 3), name);
        String error = "", warning = "";
        if (row == null || !row[1].equals(password)) {
            error = "Invalid user name or password.";
        } else if (row[2].equalsIgnoreCase("expired")) {
            error = "The password has expired.  ";
        } else if (row[2].equalsIgnoreCase("expiring")) {
            warning = "The password will expire soon.";
        }
        return new Answer().put("Warning", !warning.isEmpty()).put("WarningMsg", warning).result(error);
    }

    private Answer changePassword(String name, String password, String newPassword) throws IOException {
        List<String[]> users = readTsv("users.tsv", 3);
        String[] row = user(users, name);
        String error = "";
        if (row == null || !row[1].equals(password)) {
            error = "Invalid user name or password.";
        } else if (newPassword.isEmpty() || newPassword.matches("(?s).*[\\t\\r\\n].*")) {
            error = "The new password may not be empty or hold tabs or line breaks.";
        } else if (newPassword.equals(password)) {
            error = "The new password must differ from the old one.";
        } else {
            row[1] = newPassword;
            row[2] = "ok";
            writeTsv("users.tsv", users);
        }
        return new Answer().result(error);
    }

    /** Checks the user and the finger position; returns an error or "". */
    private String userFingerError(String name, int position) throws IOException {
        if (user(readTsv("users.tsv", 3), name) == null) return "Unknown user: " + name;
        return position >= 1 && position <= 10 ? "" : "Invalid finger position: " + position;
    }

    private Path enrolled(String name, int position) {
        return data.resolve("enroll").resolve(name.toLowerCase(Locale.ROOT)).resolve("finger" + position + ".wsq");
    }

    private Answer userEnroll(String name, int position, byte[] wsq) throws IOException {
        String error = userFingerError(name, position);
        if (error.isEmpty() && wsq.length == 0) error = "No finger data.";
        if (error.isEmpty()) {
            Files.createDirectories(enrolled(name, position).getParent());
            Files.write(enrolled(name, position), wsq);
        }
        return new Answer().result(error);
    }

    private Answer userEnrollCheck(String name, int position) throws IOException {
        String error = userFingerError(name, position);
        return new Answer().put("Found", error.isEmpty() && Files.isRegularFile(enrolled(name, position))).result(error);
    }

    // verify.tsv: MessageId, UserName, FingerPosition, true|false

    private Answer userVerify(String name, int position, byte[] wsq) throws IOException {
        String error = userFingerError(name, position);
        int messageId = 0;
        if (error.isEmpty()) {
            Path finger = enrolled(name, position);
            boolean verified = wsq.length > 0 && Files.isRegularFile(finger) && Arrays.equals(Files.readAllBytes(finger), wsq);
            List<String[]> checks = readTsv("verify.tsv", 4);
            messageId = checks.size() + 1;
            checks.add(new String[] {String.valueOf(messageId), name, String.valueOf(position), String.valueOf(verified)});
            writeTsv("verify.tsv", checks);
        }
        return new Answer().put("MessageId", messageId).result(error);
    }

    private Answer userVerifyCheck(int messageId) throws IOException {
        for (String[] row : readTsv("verify.tsv", 4)) {
            if (row[0].equals(String.valueOf(messageId))) {
                return new Answer().put("Pending", false).put("Verified", Boolean.parseBoolean(row[3])).result("");
            }
        }
        return new Answer().put("Pending", false).put("Verified", false).result("Unknown MessageId: " + messageId);
    }

    // Search. resulttypes.tsv: Name[, error that result type reports]. records/<id>/: types.txt (result type names),
    // data.tsv (Prompt, Value; "\n" in a value is a line break), finger<pos>.wsq, photo.jpg|photo.png.
    // refs/<ReferenceId>.properties: pending, hits.<i> (record ids of result type i), user/machine/device, review*.

    private Answer search(Map<String, String> p, boolean queued) throws Fault, IOException {
        Map<Integer, byte[]> probes = new LinkedHashMap<>();
        for (String finger : new String[] {"Finger1", "Finger2"}) {
            byte[] wsq = bytes(p, finger);
            if (wsq.length > 0) probes.put(num(p, finger + "Position"), wsq);
        }
        if (probes.isEmpty()) return new Answer().put("ReferenceId", "").result("No finger data in the search request.");

        Properties ref = new Properties();
        List<String[]> types = readTsv("resulttypes.tsv", 2);
        for (int i = 0; i < types.size(); i++) {
            List<String> hits = new ArrayList<>();
            for (String record : recordIds()) {
                Path dir = data.resolve("records").resolve(record);
                if (!types.get(i)[1].isEmpty() || !readLines(dir.resolve("types.txt")).contains(types.get(i)[0])) continue;
                for (Map.Entry<Integer, byte[]> probe : probes.entrySet()) {
                    Path finger = dir.resolve("finger" + probe.getKey() + ".wsq");
                    if (Files.isRegularFile(finger) && Arrays.equals(Files.readAllBytes(finger), probe.getValue())) {
                        hits.add(record);
                        break;
                    }
                }
            }
            ref.setProperty("hits." + i, String.join(",", hits));
        }
        ref.setProperty("pending", String.valueOf(queued));
        ref.setProperty("fingers", probes.keySet().stream().map(String::valueOf).collect(Collectors.joining(",")));
        for (String key : new String[] {"UserName", "Machine", "Device"}) ref.setProperty(key, str(p, key));
        ref.setProperty("reviewStatus", "");
        ref.setProperty("reviewComment", "");

        Files.createDirectories(data.resolve("refs"));
        int n = 1;
        while (Files.exists(refFile("REF" + n))) n++;
        storeRef("REF" + n, ref);
        return new Answer().put("ReferenceId", "REF" + n).result("");
    }

    private Answer searchActivate(String referenceId) throws IOException {
        Properties ref = loadRef(referenceId);
        if (ref != null) {
            ref.setProperty("pending", "false");
            storeRef(referenceId, ref);
        }
        return new Answer().result(ref == null ? unknownRef(referenceId) : "");
    }

    private Answer searchResults(String referenceId) throws IOException {
        Properties ref = loadRef(referenceId);
        return new Answer().put("SearchPending", ref != null && pending(ref))
                .put("NumberOfHits", ref == null ? 0 : hitList(ref).size()).result(ref == null ? unknownRef(referenceId) : "");
    }

    private Answer searchResultsMulti(String referenceId) throws IOException {
        Properties ref = loadRef(referenceId);
        List<String[]> types = ref == null ? List.of() : readTsv("resulttypes.tsv", 2);
        List<String> names = new ArrayList<>(), errors = new ArrayList<>();
        List<Boolean> pending = new ArrayList<>(), success = new ArrayList<>();
        List<Integer> hits = new ArrayList<>();
        for (int i = 0; i < types.size(); i++) {
            names.add(types.get(i)[0]);
            pending.add(types.get(i)[1].isEmpty() && pending(ref));
            hits.add(hits(ref, i).size());
            success.add(types.get(i)[1].isEmpty());
            errors.add(types.get(i)[1]);
        }
        return new Answer().put("ResultTypeNum", types.size()).list("ResultType", "string", names)
                .list("SearchPending", "boolean", pending).list("NumberOfHits", "int", hits)
                .list("ResultTypeSuccess", "boolean", success).list("ResultTypeErrorStr", "string", errors)
                .result(ref == null ? unknownRef(referenceId) : "");
    }

    /** Why hit hitId (1..total) of a reference can't be answered, or "". */
    private String hitError(Properties ref, String referenceId, int hitId) {
        if (ref == null) return unknownRef(referenceId);
        if (pending(ref)) return "The search " + referenceId + " is still pending.";
        int total = hitList(ref).size();
        return hitId >= 1 && hitId <= total ? "" : "No hit " + hitId + " for " + referenceId + " (" + total + " hits).";
    }

    private Answer searchResultData(String referenceId, int hitId) throws IOException {
        Properties ref = loadRef(referenceId);
        String error = hitError(ref, referenceId, hitId);
        List<String> prompts = new ArrayList<>(), values = new ArrayList<>();
        if (error.isEmpty()) {
            Path dir = data.resolve("records").resolve(hitList(ref).get(hitId - 1));
            for (String[] row : readTsv(dir.resolve("data.tsv"), 2)) {
                prompts.add(row[0]);
                values.add(row[1].replace("\\n", "\n"));
            }
        }
        return new Answer().put("NumDataItems", prompts.size()).list("DataPrompts", "string", prompts)
                .list("DataVals", "string", values).result(error);
    }

    private Answer searchResultThumbnail(String referenceId, int hitId) throws IOException {
        Properties ref = loadRef(referenceId);
        String error = hitError(ref, referenceId, hitId);
        String image = "";
        if (error.isEmpty()) {
            Path dir = data.resolve("records").resolve(hitList(ref).get(hitId - 1));
            for (String photo : new String[] {"photo.jpg", "photo.png"}) {
                if (image.isEmpty() && Files.isRegularFile(dir.resolve(photo))) image = b64(Files.readAllBytes(dir.resolve(photo)));
            }
        }
        return new Answer().put("Image", image).result(error);
    }

    private Answer searchResultTypes() throws IOException {
        List<String> names = readTsv("resulttypes.tsv", 2).stream().map(row -> row[0]).collect(Collectors.toList());
        return new Answer().put("ResultTypeNum", names.size()).list("ResultType", "string", names).result("");
    }

    // reviewstatus.tsv: Val, Description

    private Answer reviewStatusList() throws IOException {
        List<Integer> vals = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        for (String[] row : readTsv("reviewstatus.tsv", 2)) {
            vals.add(Integer.parseInt(row[0].trim()));
            descriptions.add(row[1]);
        }
        return new Answer().list("Vals", "int", vals).list("Descriptions", "string", descriptions).result("");
    }

    private Answer reviewStatusSet(String referenceId, int val) throws IOException {
        Properties ref = loadRef(referenceId);
        String error = ref == null ? unknownRef(referenceId) : "Unknown review status: " + val;
        for (String[] row : readTsv("reviewstatus.tsv", 2)) {
            if (ref != null && row[0].trim().equals(String.valueOf(val))) error = "";
        }
        if (error.isEmpty()) {
            ref.setProperty("reviewStatus", String.valueOf(val));
            storeRef(referenceId, ref);
        }
        return new Answer().result(error);
    }

    private Answer reviewCommentSet(String referenceId, String comment) throws IOException {
        Properties ref = loadRef(referenceId);
        if (ref != null) {
            ref.setProperty("reviewComment", comment);
            storeRef(referenceId, ref);
        }
        return new Answer().result(ref == null ? unknownRef(referenceId) : "");
    }

    private static String unknownRef(String referenceId) {
        return "Unknown ReferenceId: " + referenceId;
    }

    private static boolean pending(Properties ref) {
        return Boolean.parseBoolean(ref.getProperty("pending"));
    }

    private static List<String> hits(Properties ref, int type) {
        String ids = ref.getProperty("hits." + type, "");
        return ids.isEmpty() ? List.of() : Arrays.asList(ids.split(","));
    }

    /** All hits of a reference, result type after result type: HitId n is element n - 1. */
    private static List<String> hitList(Properties ref) {
        List<String> all = new ArrayList<>();
        for (int i = 0; ref.containsKey("hits." + i); i++) all.addAll(hits(ref, i));
        return all;
    }

    private List<String> recordIds() throws IOException {
        Path dir = data.resolve("records");
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> list = Files.list(dir)) {
            return list.filter(Files::isDirectory).map(d -> d.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    private Path refFile(String referenceId) {
        return data.resolve("refs").resolve(referenceId + ".properties");
    }

    private Properties loadRef(String referenceId) throws IOException {
        if (!referenceId.matches("REF\\d+") || !Files.isRegularFile(refFile(referenceId))) return null;
        Properties ref = new Properties();
        try (Reader in = Files.newBufferedReader(refFile(referenceId))) {
            ref.load(in);
        }
        return ref;
    }

    private void storeRef(String referenceId, Properties ref) throws IOException {
        try (Writer out = Files.newBufferedWriter(refFile(referenceId))) {
            ref.store(out, "search reference " + referenceId);
        }
    }

    //endregion

    //region plain text files

    private List<String> readLines(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return new ArrayList<>();
        return Files.readAllLines(file).stream().map(line -> line.replace("\r", ""))
                .filter(line -> !line.isBlank() && !line.startsWith("#")).collect(Collectors.toList());
    }

    /** The rows of a tab separated file (blank lines and # comments skipped), each padded to at least columns cells. */
    private List<String[]> readTsv(String file, int columns) throws IOException {
        return readTsv(data.resolve(file), columns);
    }

    private List<String[]> readTsv(Path file, int columns) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : readLines(file)) {
            String[] cells = line.split("\t", -1);
            if (cells.length < columns) {
                int n = cells.length;
                cells = Arrays.copyOf(cells, columns);
                Arrays.fill(cells, n, columns, "");
            }
            rows.add(cells);
        }
        return rows;
    }

    private void writeTsv(String file, List<String[]> rows) throws IOException {
        Files.write(data.resolve(file), rows.stream().map(row -> String.join("\t", row)).collect(Collectors.toList()));
    }

    //endregion
}
