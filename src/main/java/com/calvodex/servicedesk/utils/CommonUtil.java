package com.calvodex.servicedesk.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Helpers shared by the product's utilities.
 */
public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the folder holds a file of the name. */
    public boolean isFileExist(String fileName, String dir) {
        return new File(dir, fileName).isFile();
    }

    /** The JSON object of the file, read anew on each call so that callers may change it. */
    public JSONObject readJSONFile(String path) throws IOException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** Deletes the file; false when there was none. */
    public boolean deleteFile(String path) throws IOException {
        return Files.deleteIfExists(Paths.get(path));
    }

    /** The XML file, parsed with the JDK's DOM. */
    public Document getXmlDocument(String path) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
    }
}
