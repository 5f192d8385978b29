package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers of the older API.
 */
public class SDPAPIUtil {

    private static final SDPAPIUtil INSTANCE = new SDPAPIUtil();

    public static SDPAPIUtil getInstance() {
        return INSTANCE;
    }

    /** The executor classes by module, from the properties file of conf; entity names the module asked about. */
    public Map<Object, Object> getModuleClassNamesMap(String entity, String propertiesFile) throws Exception {
        Properties executors = new Properties();
        try (InputStream in = new FileInputStream(SDDataManager.getInstance().getRootDir() + "conf/" + propertiesFile)) {
            executors.load(in);
        }
        return executors;
    }

    /** Sends the file as a download named <fileName>.<type in lower case>, with the content type of that extension. */
    public void sendAttachement(String path, HttpServletRequest request, HttpServletResponse response, String fileName, String type) throws Exception {
        String name = fileName + "." + type.toLowerCase(Locale.ROOT);
        File file = new File(path);
        String contentType = URLConnection.guessContentTypeFromName(name);
        response.setContentType(contentType != null ? contentType : "application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
        response.setContentLengthLong(file.length());
        try (OutputStream out = response.getOutputStream()) {
            Files.copy(file.toPath(), out);
        }
    }
}
