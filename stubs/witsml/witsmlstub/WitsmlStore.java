/*
 * Each WMLS_GetFromStore call is answered by reading the data file again, so edits to the data
 * files show on the next request and the store is never written to.
 */
package witsmlstub;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for a WITSML 1.4.1.1 store, for tests only: a plain JDK HTTP server on localhost that
 * answers the SOAP call WMLS_GetFromStore for wells, wellbores and logs, which is all that
 * WitsmlHandler asks of a store.
 *
 * The objects come from the WITSML documents wells.xml, wellbores.xml and logs.xml in a data folder
 * (stubs/witsml/data). A query selects the objects whose attributes (uid, uidWell, uidWellbore) and
 * simple child elements (name ...) equal the non-empty values in the query template; empty values
 * select nothing and only ask for the element. OptionsIn returnElements=id-only|header-only|data-only|all
 * decides what is returned. For a log, the logData of the query names the curves wanted (mnemonicList):
 * the data come back with the index column and those curves only, rows with none of their values are
 * dropped, and a startIndex/endIndex in the query limits the rows to that index range. The kind of
 * object is read from the root of QueryIn; WMLtypeIn is not checked.
 *
 * With a user name set, requests must carry that user's HTTP Basic authorisation, or get status 401.
 */
public final class WitsmlStore implements AutoCloseable {

    static final String WITSML_NS = "http://www.witsml.org/schemas/1series";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String MESSAGE_NS = "http://www.witsml.org/message/120";

    private final Path dataDir;
    private final String username;
    private final String password;
    private final HttpServer server;
    private final List<String> queries = new ArrayList<>();

    /** A store on a free localhost port; username null means no login is asked for. */
    public WitsmlStore(Path dataDir, String username, String password) throws IOException {
        this.dataDir = dataDir;
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** stubs/witsml/data, found from the working folder or one of its parents. */
    public static Path defaultDataDir() {
        for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
            Path data = p.resolve("stubs/witsml/data");
            if (Files.isDirectory(data)) {
                return data;
            }
        }
        throw new IllegalStateException("stubs/witsml/data not found above " + Paths.get("").toAbsolutePath());
    }

    /** The URL to put into the web-service registry. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** The QueryIn documents received so far. */
    public synchronized List<String> queries() {
        return new ArrayList<>(queries);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (username != null && !authorised(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"witsml\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            int result;
            String xmlOut = "";
            String message = "";
            try {
                Document soap = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Element call = child(soap.getDocumentElement(), "Body");
                call = call == null ? null : child(call, "WMLS_GetFromStore");
                // A WITSML store also answers calls such as WMLS_GetVersion, WMLS_GetCap and
                // WMLS_AddToStore. Here any SOAP body other than WMLS_GetFromStore gets a bare
                // HTTP 400.
                if (call == null) {
                    ex.sendResponseHeaders(400, -1);
                    return;
                }
                String queryIn = text(child(call, "QueryIn"));
                String options = text(child(call, "OptionsIn"));
                synchronized (this) {
                    queries.add(queryIn);
                }
                xmlOut = getFromStore(parse(queryIn), returnElements(options));
                result = 1;
            } catch (StoreError e) {
                result = e.code;
                message = e.getMessage();
            }
            byte[] body = response(result, xmlOut, message).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private boolean authorised(String header) {
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        return expected.equals(header);
    }

    private static String returnElements(String options) {
        for (String option : options.split(";")) {
            String[] kv = option.trim().split("=", 2);
            if (kv.length == 2 && kv[0].trim().equals("returnElements")) {
                return kv[1].trim();
            }
        }
        return "requested";
    }

    /** The WITSML document answering the query (a plural root holding the selected objects). */
    String getFromStore(Document query, String returnElements) throws StoreError {
        Element root = query.getDocumentElement();
        String plural = root.getLocalName();
        String single = switch (plural) {
            case "wells" -> "well";
            case "wellbores" -> "wellbore";
            case "logs" -> "log";
            default -> throw new StoreError(-487, "Object type not supported: " + plural);
        };
        Document data;
        try {
            data = parse(Files.readString(dataDir.resolve(plural + ".xml")));
        } catch (IOException e) {
            throw new StoreError(-1001, "Cannot read store data: " + e);
        }
        Document out = newDocument();
        Element outRoot = out.createElementNS(WITSML_NS, plural);
        outRoot.setAttribute("version", "1.4.1.1");
        out.appendChild(outRoot);
        for (Element template : children(root, single)) {
            for (Element object : children(data.getDocumentElement(), single)) {
                if (matches(template, object)) {
                    Element copy = (Element) out.importNode(object, true);
                    select(copy, template, returnElements);
                    outRoot.appendChild(copy);
                }
            }
        }
        return serialise(out);
    }

    /** Non-empty attributes and simple child values of the template must equal the object's. */
    private static boolean matches(Element template, Element object) {
        NamedNodeMap attrs = template.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (a.getNamespaceURI() != null || a.getValue().isEmpty()) {
                continue;
            }
            if (!a.getValue().equals(object.getAttribute(a.getName()))) {
                return false;
            }
        }
        for (Element c : children(template, null)) {
            String name = c.getLocalName();
            if (name.equals("logData") || name.equals("startIndex") || name.equals("endIndex")
                    || !children(c, null).isEmpty() || text(c).isEmpty()) {
                continue;
            }
            Element value = child(object, name);
            if (value == null || !text(c).equals(text(value))) {
                return false;
            }
        }
        return true;
    }

    /** Cuts the copy of an object down to what the query asks for. */
    private static void select(Element object, Element template, String returnElements) throws StoreError {
        switch (returnElements) {
            case "id-only" -> keepOnly(object, "name", "nameWell", "nameWellbore");
            case "header-only" -> removeAll(object, "logData");
            case "data-only" -> {
                keepOnly(object, "logData");
                filterLogData(object, template);
            }
            case "all" -> filterLogData(object, template);
            case "requested" -> {
                List<String> wanted = new ArrayList<>();
                for (Element c : children(template, null)) {
                    wanted.add(c.getLocalName());
                }
                keepOnly(object, wanted.toArray(new String[0]));
                filterLogData(object, template);
            }
            default -> throw new StoreError(-402, "Unknown returnElements: " + returnElements);
        }
    }

    /** The log's data with the index column and the queried curves only, within the queried range. */
    private static void filterLogData(Element log, Element template) {
        Element logData = child(log, "logData");
        if (logData == null) {
            return;
        }
        Element queryData = child(template, "logData");
        String queried = queryData == null ? "" : text(child(queryData, "mnemonicList"));
        String[] mnemonics = text(child(logData, "mnemonicList")).split(",");
        String[] units = text(child(logData, "unitList")).split(",", -1);
        List<Integer> columns = new ArrayList<>();
        columns.add(0);
        if (queried.isEmpty()) {
            for (int i = 1; i < mnemonics.length; i++) {
                columns.add(i);
            }
        } else {
            for (String m : queried.split(",")) {
                for (int i = 1; i < mnemonics.length; i++) {
                    if (mnemonics[i].trim().equals(m.trim()) && !columns.contains(i)) {
                        columns.add(i);
                    }
                }
            }
        }
        Double start = number(child(template, "startIndex"));
        Double end = number(child(template, "endIndex"));
        Document doc = log.getOwnerDocument();
        Element out = doc.createElementNS(WITSML_NS, "logData");
        out.appendChild(element(doc, "mnemonicList", pick(mnemonics, columns)));
        if (child(logData, "unitList") != null) {
            out.appendChild(element(doc, "unitList", pick(units, columns)));
        }
        for (Element row : children(logData, "data")) {
            String[] cells = text(row).split(",", -1);
            // Only numeric indexes are handled here: each row's first cell and the startIndex and
            // endIndex of the query are read as numbers. WITSML logs may also be indexed by
            // date-time through startDateTimeIndex and endDateTimeIndex.
            double index = Double.parseDouble(cells[0].trim());
            if ((start != null && index < start) || (end != null && index > end)) {
                continue;
            }
            boolean hasValue = false;
            for (int k = 1; k < columns.size(); k++) {
                hasValue |= columns.get(k) < cells.length && !cells[columns.get(k)].isBlank();
            }
            if (hasValue || columns.size() == 1) {
                out.appendChild(element(doc, "data", pick(cells, columns)));
            }
        }
        log.replaceChild(out, logData);
    }

    private static String pick(String[] cells, List<Integer> columns) {
        List<String> picked = new ArrayList<>();
        for (int c : columns) {
            picked.add(c < cells.length ? cells[c].trim() : "");
        }
        return String.join(",", picked);
    }

    private static Double number(Element e) {
        return e == null || text(e).isEmpty() ? null : Double.valueOf(text(e));
    }

    private static void keepOnly(Element object, String... names) {
        for (Element c : children(object, null)) {
            if (!List.of(names).contains(c.getLocalName())) {
                object.removeChild(c);
            }
        }
    }

    private static void removeAll(Element object, String name) {
        for (Element c : children(object, name)) {
            object.removeChild(c);
        }
    }

    private static String response(int result, String xmlOut, String message) {
        Document doc = newDocument();
        Element env = doc.createElementNS(SOAP_NS, "soap:Envelope");
        doc.appendChild(env);
        Element body = doc.createElementNS(SOAP_NS, "soap:Body");
        env.appendChild(body);
        Element resp = doc.createElementNS(MESSAGE_NS, "ns:WMLS_GetFromStoreResponse");
        body.appendChild(resp);
        // the response parts are unqualified, as in the WITSML store WSDL
        resp.appendChild(element(doc, null, "Result", Integer.toString(result)));
        resp.appendChild(element(doc, null, "XMLout", xmlOut));
        resp.appendChild(element(doc, null, "SuppMsgOut", message));
        return serialise(doc);
    }

    private static Element element(Document doc, String name, String text) {
        return element(doc, WITSML_NS, name, text);
    }

    private static Element element(Document doc, String ns, String name, String text) {
        Element e = doc.createElementNS(ns, name);
        e.setTextContent(text);
        return e;
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && (localName == null || localName.equals(e.getLocalName()))) {
                list.add(e);
            }
        }
        return list;
    }

    private static Element child(Element parent, String localName) {
        List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }

    private static Document parse(String xml) throws StoreError {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            return b.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new StoreError(-409, "QueryIn is not valid XML: " + e.getMessage());
        }
    }

    private static Document newDocument() {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String serialise(Document doc) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A WITSML error: the negative result code of the call. */
    static final class StoreError extends Exception {
        final int code;

        StoreError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
