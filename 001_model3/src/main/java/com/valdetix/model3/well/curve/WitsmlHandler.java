package com.valdetix.model3.well.curve;

import com.hashmapinc.tempus.WitsmlObjects.Util.WitsmlMarshal;
import com.hashmapinc.tempus.WitsmlObjects.v1411.CsLogCurveInfo;
import com.hashmapinc.tempus.WitsmlObjects.v1411.CsLogData;
import com.hashmapinc.tempus.WitsmlObjects.v1411.ObjLog;
import com.hashmapinc.tempus.WitsmlObjects.v1411.ObjLogs;
import com.hashmapinc.tempus.WitsmlObjects.v1411.ObjWell;
import com.hashmapinc.tempus.WitsmlObjects.v1411.ObjWellbore;
import com.hashmapinc.tempus.WitsmlObjects.v1411.ObjWellbores;
import com.hashmapinc.tempus.WitsmlObjects.v1411.ObjWells;
import com.valdetix.model3.external.SimpleLoginCredentials;
import com.valdetix.model3.external.WebServiceDescription;
import com.valdetix.model3.external.WebServiceType;
import com.valdetix.model3.well.SectionType;
import com.valdetix.util.depth.DepthUnits;
import com.valdetix.util.depth.DepthUtils;

import javax.xml.bind.JAXBException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class WitsmlHandler {
    private static final Logger LOGGER = Logger.getLogger(WitsmlHandler.class.getName());
    
    
    private static final String NAMESPACE ="xmlns=\"http://www.witsml.org/schemas/1series\" version=\"1.4.1.1\"";
    
    private final WebServiceDescription serviceDescription;
    /**
     * Null until setCredentials is called; each later request reads the current value, so
     * replacing it changes the login used by every following call.
     */
    private SimpleLoginCredentials credentials;
    
    
    /**
     * The description and its URL must be non-null, or construction fails at once; a service type
     * other than WITSML only logs a warning and the handler is still built.
     */
    public WitsmlHandler(WebServiceDescription serviceDescription) {
        this.serviceDescription = Objects.requireNonNull(serviceDescription);
        
        if (serviceDescription.URL() == null) {
            throw new IllegalArgumentException("Will not be able to connect to WITSML server with null URL");
        }
                
        if (serviceDescription.type() != WebServiceType.WITSML) {
            LOGGER.warning("Attempt to create WITSML connection using service description with type "+serviceDescription.type() + ", this is unlikely to succeed");
        }
    }
    
    public void setCredentials(SimpleLoginCredentials credentials) {
        this.credentials = credentials;
    }
    
    public boolean hasCredentials() {
        return credentials != null;
    }
    
    
    public WebServiceDescription getServiceDescription() {
        return serviceDescription;
    }
    
    /**
     * Returns the XMLout payload of the first WMLS_GetFromStoreResponse found, or null if the
     * reply has none; a Result other than 1, or an empty XMLout, throws WitsmlException.
     * returnElements is passed unchanged in OptionsIn, so "id-only", "header-only" and "data-only"
     * set how much the store returns.
     */
    private String getResponse(String query, String returnElements) throws WitsmlException {
        // Kept outside the try so that a failure after the status line has been read still reports
        // the HTTP code and message in the WitsmlException.
        int responseCode = 0;
        String responseMessage = null;
        
        try {
            URL url = new URL(serviceDescription.URL());
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            // Redirects are not followed, so a 3xx status reaches the response handling below
            // instead of the POST being repeated to another address.
            connection.setInstanceFollowRedirects(false);

            // The Authorization header is sent only when the service asks for credentials and some
            // have been set; in any other case the request goes out without it.
            if (serviceDescription.requiresCredentials() && credentials != null) {
                String auth = credentials.username() + ":" + credentials.password();
                byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.UTF_8));
                String authHeaderValue = "Basic " + new String(encodedAuth);
                connection.setRequestProperty("Authorization", authHeaderValue);
            }

            connection.setRequestProperty("Content-Type", "application/xml");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");

            // WMLtypeIn names the data object, the singular of the query's root: wells gives well
            String objectType = StringUtils.removeEnd(StringUtils.substringAfter(query, "<").split("[\\s/>]", 2)[0], "s");
            // The query has to travel as escaped text inside the QueryIn string element, not as
            // nested XML. The object type is taken before this step because, once escaped, the
            // leading "<" no longer exists to search for.
            query = StringEscapeUtils.escapeXml11(query);
            
            String SOAPquery= "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://www.witsml.org/message/120\">\n" +
                              "  <soapenv:Header/>\n" +
                              "  <soapenv:Body>\n" +
                              "     <ns:WMLS_GetFromStore soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                              "       <WMLtypeIn xsi:type=\"xsd:string\">" + objectType + "</WMLtypeIn>\n" +
                              "       <QueryIn xsi:type=\"xsd:string\">\n" +
                              query + "</QueryIn>" +
                              "<OptionsIn xsi:type=\"xsd:string\">returnElements=" + returnElements + "</OptionsIn>" +
                              "        <CapabilitiesIn xsi:type=\"xsd:string\"></CapabilitiesIn>\n" +
                              "      </ns:WMLS_GetFromStore>\n" +
                              "   </soapenv:Body>\n" +
                              " </soapenv:Envelope>\n";


            LOGGER.log(Level.FINE, "SOAP Query: {0}", SOAPquery);

            try(OutputStream os = connection.getOutputStream()) {
                os.write(SOAPquery.getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
            // For a 4xx or 5xx status, HttpURLConnection.getInputStream below throws IOException;
            // the code and message read here are then carried in the WitsmlException.
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            LOGGER.log(Level.INFO, "WITSML Response: {0}/{1}", new String[]{""+responseCode, responseMessage});

            String responseString;
            // BOMInputStream drops a leading byte-order mark, so the parser sees the XML prolog as
            // the first content.
            try(BufferedReader input = new BufferedReader(new InputStreamReader(new BOMInputStream(connection.getInputStream()), StandardCharsets.UTF_8))) {

                SAXBuilder builder = new SAXBuilder();
                // SOAP messages carry no DTD, so refuse one to avoid external entity expansion
                builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document document = builder.build(input);
                Element root = document.getRootElement();
                List<Element> responseList = root.getChildren();

                responseString = null;
                // Outer loop runs over the envelope's children (Header, Body) and the inner loop
                // over their children; if no element has the response name, responseString stays
                // null and null is returned.
                for (Element el: responseList) {
                    for (Element child: el.getChildren()) {

                        // The store response sits one level below the SOAP envelope's children
                        if (child.getName().equals("WMLS_GetFromStoreResponse")) {
                            int result = Integer.parseInt(child.getChildTextNormalize("Result"));
                            // In WITSML a Result of 1 means the query succeeded; zero or negative
                            // values are server errors and are passed on in the exception message.
                            if (result == 1) {
                                responseString = child.getChildTextNormalize("XMLout");
                                if (responseString == null || responseString.isBlank()) {
                                    throw new WitsmlException(connection.getResponseCode(), connection.getResponseMessage(),"WITSML server returned empty response");
                                }
                            } else {
                                throw new WitsmlException(connection.getResponseCode(), connection.getResponseMessage(),"WITSML query returned result code "+result);
                            }
                        }
                    }
                }
            }

            connection.disconnect();
            return responseString;
        } catch (IOException|JDOMException ex) {
            throw new WitsmlException(responseCode, responseMessage, ex);
        }
    }
    
    
    
    /**
     * Wraps one well from an id-only reply. The constructor is private, so instances only come
     * from getWitsmlWells and always carry a server-side uid for the next query down.
     */
    public static class WitsmlWellObj {
        private final ObjWell well;

        private WitsmlWellObj(ObjWell well) {
            this.well = well;
        }
        
        @Override
        public String toString() {
            return well.getName();
        }
        
        public String getUid() {
            return well.getUid();
        }
        
        /**
         * True if any one of the three keys matches: the code must equal the well's API number
         * exactly, while both names are compared case-insensitively with the well name.
         * StringUtils treats two nulls as equal, so a null wellCode matches a well that has no API
         * number.
         */
        public boolean matchesWellHeader(String wellCode, String wellName, String wellAltName) {
            return StringUtils.equals(wellCode, well.getNumAPI()) ||
                   StringUtils.equalsIgnoreCase(wellName, well.getName()) ||
                   StringUtils.equalsIgnoreCase(wellAltName, well.getName());
        }
    }
    
    /**
     * Network and server failures throw WitsmlException, but a reply that cannot be unmarshalled
     * is only logged, and the list built up to that point (possibly empty) is returned.
     */
    public List<WitsmlWellObj> getWitsmlWells() throws WitsmlException {
        String response = getResponse(allWellsQuery(), "id-only");
        List<WitsmlWellObj> wells = new LinkedList<>();
        
        try {
            ObjWells obj1411 = WitsmlMarshal.deserialize(response, ObjWells.class);
            for (ObjWell objWell: obj1411.getWell()) {
                LOGGER.log(Level.FINE,"Well name in log read is: {0}, uid: {1}, Country: {2}", new Object[]{objWell.getName(), objWell.getUid(), objWell.getCountry()});
                wells.add(new WitsmlWellObj(objWell));
            }
        } catch (JAXBException ex) {
            LOGGER.log(Level.WARNING, null, ex);
        }
        
        return wells; 
    }
    
    
    /**
     * The wrapped wellbore has package access so that getWitsmlLogs can read its uidWell and uid
     * to build the log query.
     */
    public static class WitsmlWellboreObj {
        final ObjWellbore wellbore;

        private WitsmlWellboreObj(ObjWellbore wellbore) {
            this.wellbore = wellbore;
        }
        
        @Override
        public String toString() {
            return wellbore.getName();
        }
        
        public String getUid() {
            return wellbore.getUid();
        }
        
        /**
         * Matches on name only, ignoring case; unlike the well version there is no code to
         * compare.
         */
        public boolean matchesWellHeader(String wellName, String wellAltName) {
            return StringUtils.equalsIgnoreCase(wellName, wellbore.getName()) ||
                   StringUtils.equalsIgnoreCase(wellAltName, wellbore.getName());
        }
    }
    /**
     * Lists the wellbores whose uidWell equals the given well's uid, using the same error handling
     * as getWitsmlWells.
     */
    public List<WitsmlWellboreObj> getWitsmlWellbores(WitsmlWellObj witsmlWell) throws WitsmlException {
        String response = getResponse(allWellBoresQuery(witsmlWell.well.getUid()), "id-only");
        List<WitsmlWellboreObj> wellbores = new LinkedList<>();
        
        try {
            ObjWellbores obj1411 = WitsmlMarshal.deserialize(response, ObjWellbores.class);
            for (ObjWellbore objWellbore: obj1411.getWellbore()) {
                LOGGER.log(Level.FINE,"Well bore name in log read is: {0}, uid: {1}", new Object[]{objWellbore.getName(), objWellbore.getUid()});
                wellbores.add(new WitsmlWellboreObj(objWellbore));
            }
        } catch (JAXBException ex) {
            LOGGER.log(Level.WARNING, null, ex);
        }
        
        return wellbores; 
    }
    
    
    /**
     * Wraps a log header obtained with header-only, so it holds curve metadata but no data rows.
     */
    public static class WitsmlLogObj {
        private final ObjLog log;

        private WitsmlLogObj(ObjLog log) {
            this.log = log;
        }

        @Override
        public String toString() {
            return log.getName();
        }
        
        public String getUid() {
            return log.getUid();
        }
        
        public String getWellboreUid() {
            return log.getUidWellbore();
        }
        
        public String getWellUid() {
            return log.getUidWell();
        }
        
        /**
         * Missing alias and description become empty strings and missing min or max index become
         * null, so WitsmlLogCurveInfo.getMnemWithAlias can call isEmpty on the alias.
         */
        public List<WitsmlLogCurveInfo> getLogCurveInfo() {
            return log.getLogCurveInfo().stream()
                      .map(i -> new WitsmlLogCurveInfo(i.getMnemonic().getValue(),
                                                       i.getMnemAlias() == null ? "" : i.getMnemAlias().getValue(),
                                                       i.getUnit(),
                                                       i.getMinIndex() == null ? null : i.getMinIndex().getValue(), 
                                                       i.getMaxIndex() == null ? null : i.getMaxIndex().getValue(),
                                                       i.getCurveDescription() == null ? "" : i.getCurveDescription(),
                                                       i.getTypeLogData()))
                      .toList();
        }
    }
    
    public record WitsmlLogCurveInfo(String mnemonic, String mnemonicAlias, String unit, Double min, Double max, String descr, String type) {
        public String getMnemWithAlias() {
            // Joins mnemonic and alias with a slash: mnemonic "GR" with alias "GAMMA" gives
            // "GR/GAMMA", and an empty alias gives just "GR". The alias must not be null.
            return (mnemonic != null ? mnemonic() : "") + (!mnemonicAlias.isEmpty() ? "/" + mnemonicAlias() : "");
        }
    }
    
    /**
     * Requests header-only data for every log in the wellbore; the inner loop over curve info only
     * writes FINE log lines, and each ObjLog is wrapped unchanged.
     */
    public List<WitsmlLogObj>  getWitsmlLogs(WitsmlWellboreObj witsmlWellbore) throws WitsmlException {
        String response = getResponse(allLogsQuery(witsmlWellbore.wellbore.getUidWell(), witsmlWellbore.wellbore.getUid()), "header-only");
        List<WitsmlLogObj> logs = new LinkedList<>();
        
        try {
            ObjLogs obj1411 = WitsmlMarshal.deserialize(response, ObjLogs.class);
            for (ObjLog objLog: obj1411.getLog()) {
            
                LOGGER.log(Level.FINE,"Log read is: {0}, uid: {1}", new Object[]{objLog.getName(), objLog.getUid()});
                for (CsLogCurveInfo csLogCurveInfo: objLog.getLogCurveInfo()) {
                    LOGGER.log(Level.FINE,"\tMnemonic: " + (csLogCurveInfo.getMnemonic() == null ? "NULL" : csLogCurveInfo.getMnemonic().getValue()) +
                                                 "\tUnits: " + csLogCurveInfo.getUnit() +
                                                 "\tMin: " + (csLogCurveInfo.getMinIndex() == null ? "" : csLogCurveInfo.getMinIndex().getValue()) +
                                                 "\tMax: " + (csLogCurveInfo.getMaxIndex() == null ? "" : csLogCurveInfo.getMaxIndex().getValue())  +
                                                 "\tDesc: " + csLogCurveInfo.getCurveDescription() +
                                                 "\tType: " + csLogCurveInfo.getTypeLogData());

                }
                logs.add(new WitsmlLogObj(objLog));
            }
        } catch (JAXBException ex) {
            LOGGER.log(Level.WARNING, null, ex);
        }
        
        return logs; 
    }
    
    /**
     * The list must not be empty, since the well, wellbore and log uids come from its first
     * element, so every header is expected to belong to the same log. The caller's list is sorted
     * in place by abr, with null abr values first.
     */
    public List<Curve> getCurves(List<WitsmlCurveHeader> witsmlCurveHeaders) throws WitsmlException {
        witsmlCurveHeaders.sort(Comparator.comparing(
                WitsmlCurveHeader::abr,
                Comparator.nullsFirst(Comparator.naturalOrder())));
        // Produces the comma list sent in mnemonicList, for example "GR,RHOB" for headers with
        // those two mnemonics.
        String mnemonics = witsmlCurveHeaders.stream()
                .map(WitsmlCurveHeader::mnemonic)
                .collect(Collectors.joining(","));
        
        
        String response = getResponse(logCurvesQuery(witsmlCurveHeaders.get(0).well_UID(), witsmlCurveHeaders.get(0).wellBore_UID(), witsmlCurveHeaders.get(0).log_UID(), mnemonics), "data-only");
        
        
        Map<String, List<Curve.CurveValue>> traces = parseLogsResponse(response);

        List<Curve> curves = new LinkedList<>();

        
        // Every mnemonic in the reply must match a header's mnemonic, or orElseThrow raises
        // NoSuchElementException; only the mnemonics in the reply become curves, in map order and
        // not in sort order.
        for (Map.Entry<String, List<Curve.CurveValue>> trace: traces.entrySet()) {
            String mnemonic = trace.getKey();
            WitsmlCurveHeader header = witsmlCurveHeaders.stream()
                    .filter(ch -> ch.mnemonic().equals(mnemonic))
                    .findFirst().orElseThrow();
            var curveValues = trace.getValue();
            // Only depths are converted, from the header's units to metres with the WELL section
            // type; data values are kept as they are, and curves already in metres keep their
            // parsed list.
            if (header.units() != DepthUnits.M) {
                curveValues = curveValues.stream()
                        .map(cv -> new Curve.CurveValue(DepthUtils.convToM(cv.depth(), header.units(), SectionType.WELL), cv.value()))
                        .toList();
            }
            
            curves.add(new Curve(header.curveID(), curveValues, header.abr(), mnemonic, null, null, null));
        }

        return curves;
    }
    
    /**
     * A reply that cannot be unmarshalled is reported with status 200, since by this point the
     * HTTP exchange itself succeeded.
     */
    private Map<String, List<Curve.CurveValue>> parseLogsResponse(String response) throws WitsmlException {
        ObjLogs objLogs;
        try {
            objLogs = WitsmlMarshal.deserialize(response, ObjLogs.class);            
        } catch (JAXBException ex) {
            throw new WitsmlException(200, null, ex);
        }
        
        Map<String, List<Curve.CurveValue>> traces = new HashMap<>();
        
        // Only the first logData block of each log is parsed, and each log overwrites the previous
        // result, so the returned map reflects the last log that has data. It is empty when no log
        // carries logData.
        for (ObjLog objLog: objLogs.getLog()) {
            for (CsLogData csLogData: objLog.getLogData()) {
                traces = parseTraces(csLogData, objLog.getNullValue());
                break;
            }
        }
        
        return traces;
    }
    
    /**
     * @param nullValue A string that represents a 'NULL' value
     */
    private Map<String, List<Curve.CurveValue>> parseTraces(CsLogData csLogData, String nullValue) {
        // The first mnemonic is the index column, so for n mnemonics there are n-1 value lists,
        // and traces[i-1] holds the values of data column i.
        LOGGER.log(Level.FINE, "Log mnemonic list is: " + csLogData.getMnemonicList());

        String[] mnemonics = csLogData.getMnemonicList().split(",");
        List<Curve.CurveValue>[] traces = new List[mnemonics.length-1];
        for (int i=0; i<traces.length; i++) {
            traces[i] = new LinkedList<>();
        }

        for (String logString : csLogData.getData()) {
            // A limit of -1 keeps trailing empty fields, so every column keeps its position.
            // Example with nullValue "-999.25": the row "1000.5,45.2,,-999.25" adds (1000.5, 45.2)
            // to traces[0] and skips columns 2 and 3.
            String[] arr = logString.split(",", -1);

            double depth;
            try {
                depth = Double.parseDouble(arr[0]);
            } catch (NumberFormatException pe) {
                System.out.println("Error parsing depth: " + pe);
                continue;
            }

            for (int i = 1; i < arr.length; i++) {
                try {
                    String valueString = arr[i];
                    if (valueString.isBlank() || StringUtils.equals(nullValue, valueString)) {
                        continue;
                    }
                    double value = Double.parseDouble(valueString);
                    traces[i - 1].add(new Curve.CurveValue(depth, value));
                } catch (NumberFormatException pe) {
                    LOGGER.log(Level.FINE,"Error parsing value at depth " + depth + " : " + pe.getMessage());
                }
            }
        }
        // Maps each data mnemonic to its list with values in row order; if a mnemonic appears
        // twice, the later column replaces the earlier one, and a list holding only the index
        // mnemonic gives an empty map.
        Map<String, List<Curve.CurveValue>> traceMap = new HashMap<>();
        for (int i = 1; i < mnemonics.length; i++) {
            traceMap.put(mnemonics[i], traces[i - 1]);
        }

        return traceMap;
    }
    
    
    
    /**
     * Empty elements in a WITSML query ask the store to fill in those fields, so this returns
     * every well together with its name and country.
     */
    public static String allWellsQuery() {
        return "<wells xmlns=\"http://www.witsml.org/schemas/1series\" version=\"1.4.1.1\">    <well>\n" +
               "        <name/>\n" +
               "        <country/>\n" +
               "    </well>\n" +
               "</wells>\n";
    }
    
    /**
     * Selects one well by its uid attribute.
     */
    private static String allWellInfoQuery(String wellUid) {
        return "<wells xmlns=\"http://www.witsml.org/schemas/1series\" version=\"1.4.1.1\">"+
                " <well uid=\"" + wellUid + "\"/> </wells>";
    }
    
    
    private static String allWellBoresQuery() {
        return 		"<wells xmlns=\"http://www.witsml.org/schemas/1series\" version=\"1.4.1.1\">    <wellbore uidWell=\"\" uid=\"\">\n"+
                        "    </wellbore>\n"+
                        "</wellbores>\n";
    }
        
    /**
     * Filters the wellbores by their parent well's uid.
     */
    private static String allWellBoresQuery(String wellUid) {
        return "<wellbores xmlns=\"http://www.witsml.org/schemas/1series\" version=\"1.4.1.1\">"+
                    " <wellbore uidWell=\""+wellUid+"\" /></wellbores>";
    }

    
    /**
     * Filters logs by both parent uids; the empty log element asks for whatever the returnElements
     * option allows.
     */
    private static String allLogsQuery(String uidWell, String uidWellbore) {
        return "<logs xmlns=\"http://www.witsml.org/schemas/1series\" version=\"1.4.1.1\">"+
               " <log uidWell=\""+uidWell+"\" uidWellbore=\""+uidWellbore+"\"></log></logs>";
   }
    
    /**
     * Selects one log, and the mnemonicList inside logData limits the returned data columns to the
     * listed curves, which the store places after the index column.
     */
    private static String logCurvesQuery(String uidWell, String uidWellbore, String uidLog, String curveMnemonics) {
        return "<logs xmlns=\"http://www.witsml.org/schemas/1series\" version=\"1.4.1.1\">"+
              " <log uidWell=\""+uidWell+"\" uidWellbore=\""+uidWellbore+"\" uid=\""+uidLog+"\">" +
              "<logData><mnemonicList>" + curveMnemonics + "</mnemonicList></logData></log></logs>";
   }
}
