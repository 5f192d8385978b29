package com.calvodex.servicedesk.ssl.util.common;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * TLS failures and the trust stores of the product's modules: the certificates an administrator
 * accepted for a module's server, one store per helpdesk and module.
 */
public class PKIXPathUtil {

    /** The folder of the helpdesks' trust-store folders. */
    public static final String CUSTOM_TRUSTSTORE_PATH = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "truststore";

    private static final PKIXPathUtil INSTANCE = new PKIXPathUtil();
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    public enum ErrorCode {
        PKIX_FAILED, UNKNOWN_SSL_ERROR, UNKNOWN_ERROR
    }

    public static PKIXPathUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the exception, or one of its causes, is the failure of the code: a certificate path
     * that does not validate (PKIX_FAILED), another TLS failure (UNKNOWN_SSL_ERROR), or any TLS
     * failure (UNKNOWN_ERROR); with checkCause false only the exception itself.
     */
    public boolean detectSSLHandshakeErrorFIPS(ErrorCode code, boolean checkCause, Exception exception) {
        for (Throwable t = exception; t != null; t = checkCause ? t.getCause() : null) {
            boolean pkix = t instanceof CertPathValidatorException || t.getClass().getName().endsWith("SunCertPathBuilderException");
            if (code == ErrorCode.PKIX_FAILED ? pkix : code == ErrorCode.UNKNOWN_SSL_ERROR ? t instanceof SSLException && !pkix : t instanceof SSLException || pkix) {
                return true;
            }
        }
        return false;
    }

    public boolean isCustomTrustStoreConfigured(String module) {
        return storeFile(module).exists();
    }

    public void removeCustomTrustStore(String module, JSONObject auditDetails) {
        storeFile(module).delete();
    }

    /** Adds the certificates that the server presents to the module's trust store. */
    public void importServerCertificate(String module, String host, int port) throws Exception {
        X509Certificate[][] chain = new X509Certificate[1][];
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] certificates, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] certificates, String authType) {
                chain[0] = certificates;
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port)) {
            socket.startHandshake();
        }
        if (chain[0] == null) {
            throw new SSLHandshakeException("No certificate from " + host + ":" + port);
        }
        File file = storeFile(module);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = file.exists() ? new FileInputStream(file) : null) {
            store.load(in, STORE_PASSWORD);
        }
        for (X509Certificate certificate : chain[0]) {
            store.setCertificateEntry(host + "-" + certificate.getSerialNumber(), certificate);
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, STORE_PASSWORD);
        }
    }

    /** A socket factory that trusts the certificates of the module's trust store. */
    public SSLSocketFactory getSSLSocketFactory(String module) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(storeFile(module))) {
            store.load(in, STORE_PASSWORD);
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagerFactory.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    private File storeFile(String module) {
        Long helpdesk = MDHThreadLocal.getHelpdesk() != null ? MDHThreadLocal.getHelpdesk() : MDHSettings.getInstance().getDefaultHelpdeskId();
        return new File(CUSTOM_TRUSTSTORE_PATH + File.separator + helpdesk, module + ".p12");
    }
}
