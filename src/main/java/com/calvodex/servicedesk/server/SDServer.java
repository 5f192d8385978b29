package com.calvodex.servicedesk.server;

import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Starts the help desk: an embedded Tomcat serving webapps/ROOT of the server home (system
 * property server.dir) on the address and port of conf/servicedesk.properties.
 */
public class SDServer {

    public static void main(String[] args) throws Exception {
        start().getServer().await();
    }

    public static Tomcat start() throws Exception {
        File serverHome = new File(System.getProperty("server.dir", "..")).getCanonicalFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(serverHome, "work").getPath());
        tomcat.getConnector().setProperty("address", PersistenceInitializer.getConfigurationValue("http.address"));
        tomcat.getConnector().setPort(Integer.parseInt(PersistenceInitializer.getConfigurationValue("http.port")));
        // The API takes its input_data from the form body of PUT and DELETE calls too.
        tomcat.getConnector().setParseBodyMethods("POST,PUT,DELETE");
        tomcat.setAddDefaultWebXmlToWebapp(false);
        Context context = tomcat.addWebapp("", new File(serverHome, "webapps/ROOT").getPath());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        tomcat.start();
        return tomcat;
    }
}
