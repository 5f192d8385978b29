/*
 * Tests export to PDF and file preview. HandlePdfCall is called either directly with a fake
 * request and response, or through the running server's PDFExportServlet with a signed-in HTTP
 * client, and the PDF bytes are searched for text. The content comes either as HTML in the options
 * or as a server URL whose page is rendered, and no temporary HTML or PDF may remain in the
 * exporter folder afterwards. CSV and DOCX conversion for preview and the setup marker are checked
 * as well.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.authentication.util.SDAuthUtil;
import com.calvodex.servicedesk.test.FakeRequest;
import com.calvodex.servicedesk.test.FakeResponse;
import com.calvodex.servicedesk.test.TestServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Export to PDF and preview through the exporter program of custom/pdffolder. */
class PDFExportTest {

    /**
     * The exporter folder under the product root, which leftovers scans after each export.
     */
    private static final File PDF_FOLDER = new File(SDDataManager.getInstance().getRootDir() + "custom/pdffolder");

    @BeforeEach
    void signedIn() {
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(2L);
    }

    /** HandlePdfCall as a signed-in browser calls it. */
    private static FakeResponse export(String options) {
        FakeRequest request = new FakeRequest();
        request.parameters.put("options", options);
        // The session carries a JSESSIONIDSSO value, as a signed-in browser's session does.
        request.session.put("JSESSIONIDSSO", "sso-1");
        FakeResponse response = new FakeResponse();
        // Failures are not thrown to the caller; they come back as the response status and a JSON
        // body, which the tests inspect.
        new PDFExport().HandlePdfCall(request.build(), response.build());
        return response;
    }

    /** What the folder holds beside the exporter and its setup file: temporary HTML and PDF files. */
    private static String[] leftovers() {
        // Only .pdf and .html names count, so the exporter program and its setup file are not
        // reported.
        return PDF_FOLDER.list((dir, name) -> name.endsWith(".pdf") || name.endsWith(".html"));
    }

    @Test
    void exportsHtmlContentAsPdfAttachment() {
        // Height and width are given as strings here and as numbers in another test, and both
        // forms are accepted.
        FakeResponse response = export("{\"height\":\"842\",\"width\":\"595\",\"pdf\":{\"scale\":\"1\"},\"options\":{\"content\":\"<h1>Open requests</h1><p>3 overdue</p>\"}}");
        assertEquals("application/pdf", response.contentType);
        assertTrue(response.headers.get("Content-Disposition").startsWith("attachment; filename="));
        // ISO-8859-1 maps each byte to one char, so the binary PDF decodes without loss and text
        // operands such as (Open requests) can be searched.
        String pdf = response.body.toString(StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("(Open requests)") && pdf.contains("(3 overdue)"), pdf);
        // The temporary HTML and PDF used for the conversion must be gone once the response is
        // complete.
        assertEquals(0, leftovers().length);
    }

    private static HttpRequest post(String url, String form) {
        return HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
    }

    @Test
    void signedInBrowserGetsThePdfOfItsContent() throws Exception {
        String url = TestServer.start();
        // The cookie manager keeps the session cookie from sign-in, so later requests are made as
        // the signed-in user.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        HttpRequest export = post(url + "/servlet/PDFExportServlet", "options=" + URLEncoder.encode("{\"height\":\"842\",\"width\":\"595\",\"pdf\":{},\"options\":{\"content\":\"<p>First line</p><p>Second line</p>\"}}", StandardCharsets.UTF_8));
        // Before sign-in, the same export request is refused with 401.
        assertEquals(401, browser.send(export, HttpResponse.BodyHandlers.discarding()).statusCode());
        // The password goes through the product's encryptPassword and is then URL-encoded for the
        // form post.
        String password = URLEncoder.encode(SDAuthUtil.getSDAuthHandler().encryptPassword("administrator"), StandardCharsets.UTF_8);
        assertEquals(200, browser.send(post(url + "/j_security_check", "j_username=administrator&j_password=" + password), HttpResponse.BodyHandlers.discarding()).statusCode());
        // The same request object is sent again, now carrying the session cookie.
        HttpResponse<String> pdf = browser.send(export, HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(null));
        assertTrue(pdf.body().contains("(First line)") && pdf.body().contains("(Second line)"), pdf.body());
        // The page is first fetched directly to learn its text, which must then appear in the PDF
        // rendered from the same URL.
        String status = browser.send(HttpRequest.newBuilder(URI.create(url + "/SetUpWizard.do?forwardTo=zrconfig")).build(), HttpResponse.BodyHandlers.ofString()).body();
        HttpResponse<String> page = browser.send(post(url + "/servlet/PDFExportServlet", "options=" + URLEncoder.encode("{\"url\":\"/SetUpWizard.do?forwardTo=zrconfig\",\"height\":\"842\",\"width\":\"595\",\"pdf\":{}}", StandardCharsets.UTF_8)), HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
        assertEquals("application/pdf", page.headers().firstValue("Content-Type").orElse(null), page.body());
        // The page answers with JSON that starts with '{', and its stripped text appears as a
        // single text operand in the PDF.
        assertTrue(status.startsWith("{") && page.body().contains("(" + status.strip() + ")"), page.body());
    }

    @Test
    void exportsAPageOfTheServerAndReportsAMissingOne() throws Exception {
        TestServer.start();
        // Rendering a server URL also works from the fake request once the server has started; the
        // memory page yields a line beginning with Process CPU Load.
        FakeResponse page = export("{\"url\":\"/servlet/PerformanceDebug?operation=checkmemory\",\"height\":842,\"width\":595,\"pdf\":{}}");
        assertEquals("application/pdf", page.contentType);
        assertTrue(page.body.toString(StandardCharsets.ISO_8859_1).contains("(Process CPU Load"));

        FakeResponse missing = export("{\"url\":\"/no/such/page\",\"height\":842,\"width\":595,\"pdf\":{}}");
        // A page that answers 404 makes the export fail with 500 and a JSON error whose inner
        // message carries the 404.
        assertEquals(500, missing.status);
        JSONObject body = new JSONObject(missing.bodyText());
        assertEquals("sdp.vulnerability.error.unknownexception.msg", body.getString("message"));
        assertFalse(body.getBoolean("success"));
        assertTrue(body.getJSONObject("error").getJSONObject("error").getString("message").contains("404"));
        assertEquals(0, leftovers().length);
    }

    @Test
    void exportTakesNoFileNamedInTheOptions(@TempDir Path dir) throws Exception {
        Path notes = Files.writeString(dir.resolve("notes.html"), "<p>Kept notes</p>");
        // content_path names a readable file outside the exporter folder; the export answers 500
        // and its text must never reach the body.
        FakeResponse response = export("{\"height\":\"842\",\"width\":\"595\",\"pdf\":{},\"options\":{\"content_path\":\"" + notes + "\"}}");
        assertEquals(500, response.status);
        assertFalse(response.body.toString(StandardCharsets.ISO_8859_1).contains("Kept notes"));
        assertEquals(0, leftovers().length);
    }

    @Test
    void optionsWithoutSizeAnswerAnError() {
        // Options without height and width give status 500.
        assertEquals(500, export("{\"pdf\":{},\"options\":{\"content\":\"<p>First line</p>\"}}").status);
    }

    @Test
    void previewsACsvAsAnHtmlTable(@TempDir Path dir) throws Exception {
        // The quoted field holds a comma, so a correct CSV parse yields two cells, not three.
        Path csv = Files.writeString(dir.resolve("tickets.csv"), "id,subject\n7,\"Printer, 2nd floor\"\n");
        FileResponse file = new FileResponse("attachment");
        file.setFileName("tickets.csv");
        PDFExport export = new PDFExport();
        assertTrue(export.isAllowedExtension(file));
        try (BufferedInputStream html = export.convertToHtml(file, csv.toFile())) {
            String text = new String(html.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text.contains("<td>7</td><td>Printer, 2nd floor</td>"), text);
            // The file's length is updated to that of the generated HTML rather than the CSV's.
            assertEquals(text.length(), file.getFileLength());
        }
        // The HTML is returned as a stream, and no tickets.html is left beside the source.
        assertFalse(Files.exists(dir.resolve("tickets.html")));

        Path docx = Files.writeString(dir.resolve("notes.docx"), "not a zip");
        file.setFileName("notes.docx");
        // A .docx that is not a valid archive fails with error code 4001.
        assertEquals(4001, assertThrows(SDPAPIException.class, () -> export.convertToHtml(file, docx.toFile())).getErrorCode());
        file.setFileName("notes.txt");
        // A txt file is not an allowed preview extension, while csv is.
        assertFalse(export.isAllowedExtension(file));
    }

    @Test
    void setupRecordsItselfBesideTheExporter() throws Exception {
        // Deleting the setup marker makes the next check report an initial setup.
        File stats = new File(PDF_FOLDER, ".pcr-stats.json");
        Files.deleteIfExists(stats.toPath());
        PDFExport export = new PDFExport();
        assertTrue(export.isIntialSetup());
        export.intializePdfExport();
        // After initialization the marker exists, so setup is no longer initial; the marker is
        // removed again afterwards.
        assertFalse(export.isIntialSetup());
        Files.deleteIfExists(stats.toPath());
    }
}
