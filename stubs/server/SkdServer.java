/*
 * Stand-in СКД server for the ticket-control terminal: the authorisation, session and terminal
 * SOAP 1.1 services and the token service, which cannot be had here. Plain JDK; works from its own
 * data file (skd-data.properties beside it). Start: java stubs/server/SkdServer.java [port] [data file]
 *
 *   POST .../auth      getAuthToken
 *   POST .../session   getSessionId
 *   POST .../terminal  getSKDTerminalInfo, checkTicket, checkTicketAndRegisterIn/Out,
 *                      getCheckablePerformancesInfo, getTicketsOnPerformance, complaintTicket
 *   GET  /token/{device name}   the device's token as plain text, 404 for an unknown device
 *   GET  /store/{path}          the update store: that file under store/ beside the data file, else 404
 */
package skd.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SkdServer {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    record Performance(long id, String name, String hall, String dateTime, boolean checkable) {}

    static final class Ticket {
        int id;
        String barcode, section, line, place, state, spectator, document;
        long performance;
        boolean pushkin, inside;
        String lastPassage, lastDirection;
    }

    /** A fault reply: the service's error code and its text. */
    static final class Fault extends Exception {
        final String code;

        Fault(String code, String text) {
            super(text);
            this.code = code;
        }
    }

    final Properties data = new Properties();
    final Map<String, String> devices = new HashMap<>();
    final Map<Long, Performance> performances = new LinkedHashMap<>();
    final Map<String, Ticket> tickets = new LinkedHashMap<>();
    final Map<String, String> authTokens = new ConcurrentHashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final List<Integer> complaints = new ArrayList<>();
    final Path store;
    private HttpServer http;

    SkdServer(Path dataFile) throws IOException {
        store = dataFile.toAbsolutePath().resolveSibling("store").normalize();
        try (Reader in = new InputStreamReader(Files.newInputStream(dataFile), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        for (String key : data.stringPropertyNames()) {
            String[] v = data.getProperty(key).split("\\|", -1);
            if (key.startsWith("device.")) {
                devices.put(key.substring(7), v[0]);
            } else if (key.startsWith("performance.")) {
                long id = Long.parseLong(key.substring(12));
                performances.put(id, new Performance(id, v[0], v[1], v[2], Boolean.parseBoolean(v[3])));
            } else if (key.startsWith("ticket.")) {
                Ticket t = new Ticket();
                t.id = Integer.parseInt(key.substring(7));
                t.barcode = v[0];
                t.performance = Long.parseLong(v[1]);
                t.section = v[2];
                t.line = v[3];
                t.place = v[4];
                t.state = v[5];
                t.pushkin = Boolean.parseBoolean(v[6]);
                t.spectator = v[7];
                t.document = v[8];
                tickets.put(t.barcode, t);
            }
        }
    }

    public static SkdServer start(int port, Path dataFile) throws IOException {
        SkdServer skd = new SkdServer(dataFile);
        skd.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        skd.http.createContext("/", skd::handle);
        skd.http.start();
        return skd;
    }

    /** Stops answering; its passages and sessions are gone with it. */
    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/server/skd-data.properties");
        start(port, dataFile);
        System.out.println("СКД stand-in server on http://localhost:" + port + "/ with " + dataFile);
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/token/")) {
                String token = devices.get(path.substring(7));
                reply(ex, token == null ? 404 : 200, "text/plain", token == null ? "" : token);
                return;
            }
            if (path.startsWith("/store/")) {
                Path file = store.resolve(path.substring(7)).normalize();
                boolean found = file.startsWith(store) && Files.isRegularFile(file);
                reply(ex, found ? 200 : 404, "application/octet-stream", found ? Files.readAllBytes(file) : new byte[0]);
                return;
            }
            Element call = firstElement(body(ex));
            Map<String, String> args = new HashMap<>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) args.put(n.getLocalName(), n.getTextContent());
            }
            String method = call.getLocalName(), ns = call.getNamespaceURI();
            String result;
            try {
                synchronized (this) {
                    if (path.endsWith("/auth")) result = auth(method, args);
                    else if (path.endsWith("/session")) result = session(method, args);
                    else if (path.endsWith("/terminal")) result = terminal(method, args);
                    else throw new Fault("SERVICE_FAILURE", "Unknown service " + path);
                }
            } catch (Fault f) {
                reply(ex, 500, "text/xml; charset=utf-8", envelope("<S:Fault><faultcode>S:Server</faultcode><faultstring>" + esc(f.getMessage())
                        + "</faultstring><detail><ns:fault xmlns:ns=\"" + ns + "\"><error><code>" + f.code + "</code></error></ns:fault></detail></S:Fault>"));
                return;
            }
            reply(ex, 200, "text/xml; charset=utf-8", envelope("<ns:" + method + "Response xmlns:ns=\"" + ns + "\">" + result + "</ns:" + method + "Response>"));
        } catch (Exception e) {
            reply(ex, 400, "text/plain", String.valueOf(e));
        }
    }

    String auth(String method, Map<String, String> a) throws Fault {
        if (!method.equals("getAuthToken")) throw new Fault("SERVICE_FAILURE", "Unknown method " + method);
        if (!data.getProperty("system").equals(a.get("system"))) throw new Fault("WRONG_SYSTEM", "Unknown system");
        String password = data.getProperty("password"), format = a.get("userPasswordFormat");
        if ("SHA256".equals(format)) password = sha256(password);
        else if (!"PLAIN".equals(format)) throw new Fault("WRONG_USER_PASSWORD_FORMAT", "Unknown password format");
        if (!data.getProperty("user").equals(a.get("user")) || !password.equalsIgnoreCase(a.get("userPassword"))) {
            throw new Fault("WRONG_USER_OR_PASSWORD", "Wrong user or password");
        }
        String device = a.get("device");
        if (device == null || !a.getOrDefault("deviceUniqueToken", "").equals(devices.get(device))) {
            throw new Fault("WRONG_DEVICE_NAME_OR_TOKEN", "Unknown device or token");
        }
        if (!data.getProperty("application").equals(a.get("application"))) throw new Fault("WRONG_APPLICATION", "Unknown application");
        String token = UUID.randomUUID().toString();
        authTokens.put(token, device);
        return "<return>" + token + "</return>";
    }

    String session(String method, Map<String, String> a) throws Fault {
        if (!method.equals("getSessionId")) throw new Fault("SERVICE_FAILURE", "Unknown method " + method);
        String device = authTokens.get(a.getOrDefault("authToken", ""));
        if (device == null) throw new Fault("WRONG_AUTH_TOKEN", "Unknown auth token");
        String session = UUID.randomUUID().toString();
        sessions.put(session, device);
        return "<return>" + session + "</return>";
    }

    String terminal(String method, Map<String, String> a) throws Fault {
        if (!sessions.containsKey(a.getOrDefault("sessionId", ""))) throw new Fault("EXTERNAL_SESSION_NOT_FOUND", "Session not found");
        switch (method) {
            case "getSKDTerminalInfo":
                return "<return>" + terminalInfo() + "</return>";
            case "checkTicket":
            case "checkTicketAndRegisterIn":
            case "checkTicketAndRegisterOut":
                return "<return>" + check(method, a.getOrDefault("barCode", "").trim()) + "</return>";
            case "getCheckablePerformancesInfo": {
                StringBuilder sb = new StringBuilder();
                for (Performance p : performances.values()) {
                    if (p.checkable()) sb.append("<return>").append(performance(p)).append("</return>");
                }
                return sb.toString();
            }
            case "getTicketsOnPerformance": {
                long id = Long.parseLong(a.getOrDefault("performanceId", "0"));
                StringBuilder sb = new StringBuilder();
                for (Ticket t : tickets.values()) {
                    if (t.performance != id) continue;
                    sb.append("<return>").append(el("id", t.id)).append(el("barcode", t.barcode)).append(el("state", t.state))
                            .append(el("line", t.line)).append(el("passed", t.inside)).append(el("place", t.place))
                            .append(el("sectionName", t.section)).append("</return>");
                }
                return sb.toString();
            }
            case "complaintTicket": {
                int id = Integer.parseInt(a.getOrDefault("ticketId", "0"));
                if (tickets.values().stream().noneMatch(t -> t.id == id)) throw new Fault("SERVICE_FAILURE", "Ticket " + id + " not found");
                complaints.add(id);
                System.out.println("Complaint on ticket " + id);
                return "";
            }
            default:
                throw new Fault("SERVICE_FAILURE", "Unknown method " + method);
        }
    }

    /** The check's code; IN and OUT change the ticket's passage state, checkTicket changes nothing. */
    String check(String method, String barcode) {
        Ticket t = tickets.get(barcode);
        if (t == null) return el("code", "TICKET_NOT_FOUND");
        Performance p = performances.get(t.performance);
        if (p == null) return el("code", "PERFORMANCES_NOT_FOUND");
        String code;
        if (!p.checkable()) code = "TICKET_PERFORMANCE_MISMATCH";
        else if (!t.state.equals("OK")) code = t.state;
        else if (method.equals("checkTicket")) code = "OK";
        else {
            boolean in = method.equals("checkTicketAndRegisterIn");
            if (t.inside == in) {
                code = "PASSAGE_IMPOSSIBLE";
            } else {
                code = "OK";
                t.inside = in;
                t.lastPassage = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
                t.lastDirection = in ? "IN" : "OUT";
            }
        }
        StringBuilder info = new StringBuilder().append(el("id", t.id)).append(el("line", t.line));
        if (t.lastPassage != null) {
            info.append("<passageInfo>").append(el("dateTime", t.lastPassage)).append(el("direction", t.lastDirection))
                    .append("<skdTerminalInfo>").append(terminalInfo()).append("</skdTerminalInfo></passageInfo>");
        }
        info.append("<performanceInfo>").append(performance(p)).append("</performanceInfo>");
        info.append(el("place", t.place)).append(el("sectionName", t.section)).append(el("specialPayment", t.pushkin))
                .append(el("spectatorName", t.spectator)).append(el("spectatorDocumentNumber", t.document));
        return el("code", code) + "<ticketInfo>" + info + "</ticketInfo>";
    }

    String terminalInfo() {
        return el("buildingName", data.getProperty("terminal.building")) + el("name", data.getProperty("terminal.name"))
                + el("number", data.getProperty("terminal.number"));
    }

    static String performance(Performance p) {
        return el("dateTime", p.dateTime()) + el("hallName", p.hall()) + el("id", p.id()) + el("name", p.name());
    }

    static String el(String name, Object value) {
        return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"" + ENV + "\"><S:Body>" + body + "</S:Body></S:Envelope>";
    }

    static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first element inside the SOAP Body. */
    static Element body(HttpExchange ex) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element envelope = f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
        return (Element) envelope.getElementsByTagNameNS(ENV, "Body").item(0);
    }

    static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        throw new IllegalArgumentException("Empty SOAP body");
    }

    static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
