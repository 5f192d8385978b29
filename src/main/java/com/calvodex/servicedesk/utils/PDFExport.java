/*
 * Converts office files to HTML previews and renders pages or inline HTML to PDF or screenshots by
 * running an external export program found under the install root's custom/pdffolder directory.
 * Each job is sent as one JSON argument, and whatever the process writes to stderr comes back as a
 * string; an empty string means success to every caller here. The PDF path runs from HandlePdfCall
 * to GetCookies and ExportAsPDF, then through updatePdfprop to build the job and excutePdf to run
 * it, and ends in sendResponse, which streams the file and deletes it. Temporary HTML, PDF and
 * preview files are written into that same folder and removed once used.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.server.utils.SDInstallUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PDFExport {
    /**
     * Shared by every method to report failures from the export program and the server-side steps
     * around it.
     */
    private final Logger pdf_LOGGER = Logger.getLogger(PDFExport.class.getName());

    /**
     * Takes the text after the last dot, so "report.final.xlsx" gives "xlsx" and "README" gives ""
     * and is rejected; the match is case-sensitive, so "DOCX" is rejected too.
     */
    public boolean isAllowedExtension(FileResponse fileResponse){
        List<String> allowedFileExtension = new ArrayList<>();
        allowedFileExtension.add("docx");
        allowedFileExtension.add("xlsx");
        allowedFileExtension.add("xls");
        allowedFileExtension.add("csv");
        String origFileName = fileResponse.getFileName();
        int extensionPosition = origFileName.lastIndexOf('.');
        String fileExtension = extensionPosition < 0 ? "" : origFileName.substring(extensionPosition+1);
        if(allowedFileExtension.contains(fileExtension)){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Returns null when curr_file does not exist; otherwise the program writes an HTML file next
     * to the input with the same base name, so "/tmp/a.xlsx" becomes "/tmp/a.html".
     */
    public BufferedInputStream convertToHtml(FileResponse fileResponse,File curr_file) throws Exception {
        String origFileName = fileResponse.getFileName();
        int extensionPosition = origFileName.lastIndexOf('.');
        String fileExtension = extensionPosition < 0 ? "" : origFileName.substring(extensionPosition+1);
        BufferedInputStream htmlStream = null;
        if(curr_file.exists()){
            String fileName = curr_file.getName();
            String filePath = curr_file.getPath();

            // The "preview" flag marks this job as a conversion rather than a PDF render; the
            // extension comes from the original upload name, not from the stored file.
            JSONObject meta = new JSONObject().put("preview",true).put("fileName",fileName).put("filePath",filePath).put("fileExtension",fileExtension);
            meta.put("build_info",new JSONObject().put("buildno", SDDataManager.getInstance().getBuildNumber()).put("IS_SDP",ServiceDeskUtil.getInstance().isServiceDeskBuild()));
            String response = excutePdf(meta); //no i18n
            String extension = ".html";
            filePath = filePath.substring(0,filePath.lastIndexOf('.'));
            String output_Path = filePath + extension;
            File outputFile = new File(output_Path);
            fileResponse.setFileLength((int)outputFile.length());
            // Any stderr output counts as failure, even when it is not JSON.
            if(!response.isEmpty()){
                pdf_LOGGER.log(Level.SEVERE,"Unable to Convert to Html");
               String error_Message = "Unable to Convert to Html"; //no i18n
                try{
                    // The error message is only logged; the JSON parse is best effort, and callers
                    // always get the same error code.
                    JSONObject err_resp = new JSONObject(response);
                    error_Message = err_resp.getJSONObject("error").getString("message"); //no i18n
                    pdf_LOGGER.log(Level.SEVERE,error_Message);
                }catch (Exception e){}
                throw new SDPAPIException(4001);
            }else{
                htmlStream = new BufferedInputStream(new FileInputStream(outputFile));
                // The HTML file is deleted right after its stream is opened, so it does not stay
                // in the folder.
                outputFile.delete();
            }
        }
        return htmlStream;
    }

    public String excutePdf(JSONObject args) throws Exception {
        return excutePdf(args,-1);
    }

    /**
     * A timeout of -1 means no wait is set; the method blocks while reading stderr until the
     * process closes it.
     */
    public String excutePdf(JSONObject args,int timeout) throws Exception {
        String dir = SDDataManager.getInstance().getRootDir();
        StringBuilder executor = new StringBuilder(dir).append("custom").append(File.separator).append("pdffolder").append(File.separator); //no i18n
        String executor_name = executor.toString() + "pdfexport"; //no i18n

        String os = System.getProperty("os.name"); //no i18n
        // Any OS that is neither Linux nor Windows gets the macOS binary.
        if (os.contains("Linux")) {
            executor_name = executor_name + "-linux"; //no i18n
        } else if (os.contains("Windows")) {
            executor_name = executor_name + "-win"; //no i18n
        } else {
            executor_name = executor_name + "-macos"; //no i18n
        }

        String arg = args.toString();

        // The whole JSON goes to the process as a single argument, and on Windows embedded double
        // quotes must be backslash-escaped to survive command-line parsing.
        if(os.contains("Windows")) // windows based - quotes in the argument are escaped
        {
            arg = StringUtils.replace(arg,"\"","\\\""); //no i18n
        }

        File file = new File(executor_name);
        // The bundled binary may lack the execute bit after install, so it is set before each run.
        file.setExecutable(true);
        args.remove("cookies"); //No I18N
        SecurityUtil.logRemoteCommand("PDF Generator : ", executor_name+args);
        ProcessBuilder procBuilder = new ProcessBuilder(executor_name,arg);
        Process proc = procBuilder.start();
        StringBuilder errorOutput = new StringBuilder();
        try {
            if(timeout != -1) {
                boolean finished = proc.waitFor(timeout, TimeUnit.SECONDS);
                // A timed-out run returns a non-empty string, so callers treat it as a failure.
                if (!finished) {
                    proc.destroy();
                    pdf_LOGGER.log(Level.SEVERE, "Process timed out and was terminated.");
                    return "Process timed out"; //No I18N
                }
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                errorOutput.append(line).append("\n");
            }
            reader.close();
        }catch(Exception e){

        }finally {
            // All three process streams are closed in every case so the pipes they hold are
            // released.
            proc.getInputStream().close();
            proc.getErrorStream().close();
            proc.getOutputStream().close();
        }
        return errorOutput.toString();
    }
    public void intializePdfExport() {
        try{
            // Runs the program in init mode with a 90-second limit.
            String error_output = excutePdf(new JSONObject().put("options",new JSONObject().put("init",true)),90); // Error message if any - To display in server console
            if(!error_output.isEmpty()){
                pdf_LOGGER.log(Level.INFO,error_output);
            }
        } catch (Exception e) {
            pdf_LOGGER.log(Level.SEVERE,"Exception while installing pdf dependencies.",e.getMessage()); //No I18N
        }
    }
    /**
     * Builds the job JSON from the client options; html_file is an out-parameter that receives the
     * temporary HTML path, if one is written, so the caller can delete it.
     */
    public JSONObject updatePdfprop(String outputFile,StringBuilder html_file,JSONObject options, JSONArray cookies) throws Exception {
        JSONObject meta = new JSONObject();
        meta.put("url",options.optString("url")); //no i18n
        meta.put("options",options); //no i18n
        JSONObject main_opt = meta.getJSONObject("options"); //no i18n
        boolean is_screenshot = main_opt.has("screenshot"); //no i18n
        // The output path goes into the "screenshot" block when one is present and into "pdf"
        // otherwise, so the matching block must exist or getJSONObject throws.
        meta.getJSONObject("options").getJSONObject(is_screenshot ? "screenshot" : "pdf").put("path",outputFile); //no i18n
        JSONObject opt =  main_opt.optJSONObject("options"); //no i18n
        JSONObject pdf = main_opt.optJSONObject("pdf"); //no i18n
        String height = main_opt.optString("height"); //no i18n
        String width = main_opt.optString("width"); //no i18n
        long modifiedheight = 0;
        long modifiedwidth = 0;
        // Height and width must be numeric strings and are rounded to whole numbers, so "841.7"
        // becomes 842; a missing value gives "", and parseDouble then throws.
        modifiedheight = Math.round(Double.parseDouble(height)); //no i18n
        main_opt.put("height",modifiedheight); //no i18n
        modifiedwidth = Math.round(Double.parseDouble(width)); //no i18n
        main_opt.put("width",modifiedwidth); //no i18n
        if(pdf != null && pdf.has("scale")){ //no i18n
            pdf.put("scale",Double.parseDouble(pdf.getString("scale"))); //no i18n
        }
        if(opt != null){
            // Any content_path from the client is removed, so the only path the program sees is
            // one this method wrote.
            opt.remove("content_path"); //no i18n
        }
        // Inline content is cleaned, written to a per-user, randomly named file and passed by path
        // instead of inline.
        if(opt != null && opt.has("content")){ //no i18n
            opt.put("html",true);          //no i18n
            html_file.append(SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"pdffolder"+File.separator+"html_" + ServiceDeskUtil.getInstance().getUserId() + "_" + UUID.randomUUID() + ".html");
            String file_contents = StringUtil.getInstance().getCleanHTML(opt.optString("content"));
            opt.remove("content"); //no i18n
            opt.put("content_path",html_file.toString()); //no i18n
            try {
                // A failed write is only printed, and the job still points at the path.
                FileWriter writer = new FileWriter(html_file.toString());
                writer.write(file_contents);
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            // Session cookies are attached only when rendering a URL, not inline content.
            meta.put("cookies",cookies); //no i18n
        }
        return meta;
    }
    public boolean isIntialSetup(){
        // Setup counts as not done until the program has created its stats file in the folder.
        File pcrFile = new File(SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "pdffolder" + File.separator + ".pcr-stats.json");
        return !pcrFile.exists();
    }
    public JSONObject ExportAsPDF(JSONObject options,JSONArray cookie) throws Exception {
        String outputFile = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"pdffolder"+File.separator+ UUID.randomUUID() + ".pdf";
        StringBuilder html_file = new StringBuilder(); //no i18n
        if(options.has("url")){ //no i18n
            String url  = options.getString("url"); //no i18n
            StringBuilder suburl = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()); //no i18n
            suburl.append("://localhost:"); //no i18n
            suburl.append(SDInstallUtil.getWebServerPort());
            if(!url.startsWith("/")) {//no i18n
                url = "/" + url; //no i18n
            }
            suburl.append(url);
            options.put("url",suburl.toString());  //no i18n
        }
        JSONObject arg = updatePdfprop(outputFile,html_file,options,cookie);
        String error_str = excutePdf(arg);
        String html_str = html_file.toString();
        // The temporary HTML is removed whether or not the render succeeded.
        if(!html_str.isEmpty()) {
            CommonUtil.getInstance().deleteFile(html_str);
        }
        if(!error_str.isEmpty()) {
            pdf_LOGGER.log(Level.INFO,error_str);
            JSONObject err = new JSONObject();
            // A JSON error from the program is passed on as "error"; other text leaves it as an
            // empty object.
            if(JSONUtil.isJSONObjectString(error_str)){
                err = new JSONObject(error_str);
            }
            // A partial PDF is removed on failure; on success the returned path belongs to the
            // caller, and sendResponse deletes it.
            CommonUtil.getInstance().deleteFile(outputFile);
            return new JSONObject().put("message", "sdp.vulnerability.error.unknownexception.msg").put("success", false).put("error", err); //no i18n
        }
        return new JSONObject().put("success",true).put("path",outputFile); //no i18n
    }
    /**
     * Copies the caller's session, SSO session and portal identity as localhost cookies so the
     * rendered page loads as the same user; the SSO cookie name comes from a system property.
     */
    public JSONArray GetCookies(HttpServletRequest request) throws Exception {
        JSONArray cookies = new JSONArray();
        cookies.put(new JSONObject().put("name","SDPSESSIONID").put("value",request.getSession().getId()).put("domain","localhost"));
        // A session without the JSESSIONIDSSO attribute makes toString throw, and HandlePdfCall
        // turns that into a bare 500.
        cookies.put(new JSONObject().put("name",System.getProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME")).put("value",request.getSession().getAttribute("JSESSIONIDSSO").toString()).put("domain","localhost"));
        cookies.put(new JSONObject().put("name","PORTALID").put("value", MDHThreadLocal.getHelpdesk().toString()).put("domain","localhost"));
        return cookies;
    }
    public void HandlePdfCall(HttpServletRequest request, HttpServletResponse response){
        try {
            // The "options" request parameter must hold a JSON object; a missing or bad value
            // throws and ends in a 500 with no body.
            JSONObject options = new JSONObject(request.getParameter("options")); //no i18n
            JSONArray cookies = GetCookies(request);
            JSONObject resp = ExportAsPDF(options, cookies);
            if(resp.optBoolean("success")) { // success - gets json with path
                sendResponse(request, response, resp.getString("path")); // Pass the File path to send the response to client
            }else{
                // On failure the result JSON is sent as an attachment with status 500.
                response.setHeader("Content-disposition", "attachment; filename=" + "pdfresposonse.json");
                response.setContentType("application/json"); //no i18n
                response.setCharacterEncoding("UTF-8"); //no i18n
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                PrintWriter out = response.getWriter();
                out.print(resp);
                out.close();
            }
        } catch (Exception e) {
            pdf_LOGGER.log(Level.SEVERE,"Exception while exporting PDF.",e); //NO I18N
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    public void sendResponse(HttpServletRequest request,HttpServletResponse response, String outputFilePath) throws Exception {
        File outputFile = new File(outputFilePath); // From path
        if(outputFile.exists()){
            // The file is sent under its name without ".pdf" and then deleted; a missing file
            // yields a 500.
            SDPAPIUtil.getInstance().sendAttachement(outputFile.getCanonicalPath(), request, response, FilenameUtils.removeExtension(outputFile.getName()),"PDF"); //no i18n
            outputFile.delete();
        }else{
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
