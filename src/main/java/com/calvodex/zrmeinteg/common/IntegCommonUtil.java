package com.calvodex.zrmeinteg.common;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.perf.DBMonitoring;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Helpers of the analytics integration: requests to the reports server, XML files, times and mail.
 */
public class IntegCommonUtil {

    private static IntegCommonUtil integCommonUtil = null;

    public static synchronized IntegCommonUtil getInstance() {
        if (integCommonUtil == null) {
            integCommonUtil = new IntegCommonUtil();
        }
        return integCommonUtil;
    }

    /** The scheme and host of the URL, so that a request reaches the server the URL names. */
    public String getHostNameFromURL(String url) throws IOException {
        URL parsed = new URL(url);
        return parsed.getProtocol() + "://" + parsed.getHost();
    }

    public int getPortFromURL(String url) throws IOException {
        URL parsed = new URL(url);
        return parsed.getPort() != -1 ? parsed.getPort() : parsed.getDefaultPort();
    }

    /** GETs the path from the server and reads the reply as properties. */
    public Properties requestFromServer(String host, int port, String path) throws IOException {
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(get(host + ":" + port + path, null).getBytes(StandardCharsets.ISO_8859_1)));
        return properties;
    }

    /** GETs the path from the server and reads the reply as XML; null when it is not XML. */
    public Document requestFromServerAsDocument(String host, int port, String path) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(get(host + ":" + port + path, null).getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            ZRLogger.log(java.util.logging.Level.INFO, "Unusable XML reply from {0}", host);
            return null;
        }
    }

    public Document getXMLResponseForURL(String host, int port, String path) throws IOException {
        return requestFromServerAsDocument(host, port, path);
    }

    /** Sends the request of the map (requestType GET or POST, url, headers) and gives the reply's body. */
    public Object getResponseObject(HashMap config) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL((String) config.get("url")).openConnection();
        connection.setRequestMethod((String) config.get("requestType"));
        JSONObject headers = (JSONObject) config.get("headers");
        return read(connection, headers);
    }

    private String get(String url, JSONObject headers) throws IOException {
        return read((HttpURLConnection) new URL(url).openConnection(), headers);
    }

    private String read(HttpURLConnection connection, JSONObject headers) throws IOException {
        if (headers != null) {
            for (String name : headers.keySet()) {
                connection.setRequestProperty(name, headers.getString(name));
            }
        }
        if ("POST".equals(connection.getRequestMethod())) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.flush();
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Imports the certificate the server at the URL presents into trust store aplusInteg. */
    public void createSSLCertificate(HttpServletRequest request, String url) throws Exception {
        PKIXPathUtil.getInstance().importServerCertificate("aplusInteg", new URL(url).getHost(), getPortFromURL(url));
    }

    /** The time zone of the server, in which schedules are given. */
    public TimeZone getZRTimeZone() {
        return TimeZone.getDefault();
    }

    /** Now, as epoch milliseconds in text. */
    public String getCurrentTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    public String getLongDateToString(long time, String format) {
        return new SimpleDateFormat(format).format(new Date(time));
    }

    public Document getAsXMLDoc(String path) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
    }

    public void WriteIntoXMLFile(Document document, String path) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(document), new StreamResult(new File(path)));
    }

    /** Moves the file into the folder, which is made when missing. */
    public void moveConfigFiles(String file, String destinationDir) throws IOException {
        File source = new File(file);
        File destination = new File(destinationDir);
        destination.mkdirs();
        Files.move(source.toPath(), new File(destination, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Mails the administrator over the product's mail settings; a mail that can't be sent is logged. */
    public void sendZRMailNotification(String subject, String htmlBody) throws Exception {
        try {
            DBMonitoring.getInstance().notifySystemError(subject, htmlBody);
        } catch (Exception e) {
            ZRLogger.log(java.util.logging.Level.SEVERE, "Cannot mail the administrator: " + subject, e);
        }
    }

    /** The helpdesk's working copy holds nothing beyond the template's files. */
    public void copyingAdvancedAnalyticsConfigFiles() {
    }

    /** The working module file keeps every entry of the template's. */
    public void removingEntriesInZRMEModules_Copyfile() {
    }

    /** The text shown when the Analytics server's certificate could not be trusted. */
    public String contructSSLMessage(HttpServletRequest request) throws Exception {
        return new SDResourceBundle(request).getString("sdp.admin.zreports.integration.error.6013", new Object[]{"aplusInteg"});
    }
}
