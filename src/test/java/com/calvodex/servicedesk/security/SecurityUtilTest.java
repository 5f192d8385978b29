/*
 * Checks SecurityUtil's parameter tokens, its AES and RSA decryption of client data, and the
 * extension-to-MIME-type allow-list built from attachment settings. A token maps a parameter map
 * to a 64-character hex key stored in URLEncryptionDetails along with its creator and validity,
 * and it can be turned back into the map or into its URL id and back. Attachment tests edit
 * AttachmentConfig rows and restore the defaults in finally blocks.
 */
package com.calvodex.servicedesk.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.util.RSAUtil;
import com.calvodex.servicedesk.test.TestServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Parameter tokens, decryption of client data and the attachment allow-list. */
class SecurityUtilTest {

    /** The server's listener registers the crypto provider that AES/CBC/PKCS7Padding needs. */
    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start();
    }

    private static Row token(String key) throws Exception {
        // Reads the URLEncryptionDetails row whose ENCRYPTEDKEY equals the token key.
        return DataAccessUtil.getInstance().get("URLEncryptionDetails", new Criteria(Column.getColumn("URLEncryptionDetails", "ENCRYPTEDKEY"), key, QueryConstants.EQUAL))
                .getFirstRow("URLEncryptionDetails");
    }

    /** Sets an AttachmentConfig value, which also drops the cached configuration. */
    private static void setAttachmentConfig(String parameter, String value) throws Exception {
        DataObject data = DataAccessUtil.getInstance().get("AttachmentConfig", new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
        Row row = data.getRow("AttachmentConfig");
        // With no row for the parameter a new one is added, so the helper both creates and
        // updates.
        if (row == null) {
            row = new Row("AttachmentConfig");
            row.set("PARAMETER", parameter);
            data.addRow(row);
        }
        row.set("PARAMVALUE", value);
        data.updateRow(row);
        // updateRow only marks the row in the data object; this update writes it to the database.
        DataAccessUtil.getInstance().update(data);
    }

    @Test
    void tokenStandsForItsParametersOnce() throws Exception {
        SecurityUtil util = new SecurityUtil();
        // The 3 is stored as the token's VALIDITY.
        String key = util.encryptParamValues(Map.of("woID", "42", "apprId", "2"), 3);
        assertTrue(key.matches("[0-9a-f]{64}"), key);
        assertEquals(Map.of("woID", "42", "apprId", "2"), util.decryptParamValues(key));
        Row row = token(key);
        assertEquals(2L, row.get("CREATEDBY"));
        assertEquals(3, row.get("VALIDITY"));
        // getUrlId and getEncodeKey map the key and the URL id each way.
        Long urlId = util.getUrlId(key);
        assertEquals(row.get("URLID"), urlId);
        assertEquals(key, util.getEncodeKey(urlId));
    }

    @Test
    void tokenCreatorIsTheGivenThenTheThreadsThenTheSystemUser() throws Exception {
        SecurityUtil util = new SecurityUtil();
        // The third argument sets the creator directly.
        assertEquals(2L, token(util.encryptParamValues(Map.of("a", "1"), null, 2L)).get("CREATEDBY"));
        MDHThreadLocal.setUserId(2L);
        try {
            assertEquals(2L, token(util.encryptParamValues(Map.of("a", "1"), null)).get("CREATEDBY"));
        } finally {
            // The user is cleared so the next token has no thread user and falls back to the
            // system user 1.
            MDHThreadLocal.setUserId(null);
        }
        Row bySystem = token(util.encryptParamValues(Map.of("a", "1"), null));
        assertEquals(1L, bySystem.get("CREATEDBY"));
        // With no validity given, VALIDITY stays null.
        assertNull(bySystem.get("VALIDITY"));
    }

    @Test
    void noTokenForNoParametersAndNothingForAnUnknownKey() {
        SecurityUtil util = new SecurityUtil();
        // An empty map yields no token, and an unknown or null key, or an unknown id, yields null.
        assertNull(util.encryptParamValues(Map.of(), 1));
        assertNull(util.decryptParamValues("0".repeat(64)));
        assertNull(util.decryptParamValues(null));
        assertNull(util.getUrlId("0".repeat(64)));
        assertNull(util.getEncodeKey(-1L));
    }

    @Test
    void decryptsClientEncryptedData() throws Exception {
        // The test plays the client: a 16-byte key and IV give AES-128 in CBC mode, and for
        // 16-byte blocks PKCS5 padding matches the PKCS7 padding the server uses.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        String data = Base64.getEncoder().encodeToString(cipher.doFinal("client secret".getBytes(StandardCharsets.UTF_8)));
        // Key and IV are sent Base64-encoded and then RSA-encrypted, so decryptAES must undo RSA,
        // then Base64, then AES.
        String rsaKey = RSAUtil.encrypt(Base64.getEncoder().encodeToString(key));
        String rsaIV = RSAUtil.encrypt(Base64.getEncoder().encodeToString(iv));
        SecurityUtil util = new SecurityUtil();
        assertEquals("client secret", util.decryptAES(data, rsaKey, rsaIV));
        assertEquals("client id", util.decryptDataWithRSA(RSAUtil.encrypt("client id")));
    }

    @Test
    void undecryptableDataComesBackAsGiven() throws Exception {
        SecurityUtil util = new SecurityUtil();
        // When the key cannot be decrypted, decryptAES returns the data unchanged; an empty string
        // stays empty and null stays null.
        assertEquals("AAAA", util.decryptAES("AAAA", "not RSA", "not RSA"));
        assertEquals("", util.decryptDataWithRSA(""));
        assertNull(util.decryptDataWithRSA(null));
    }

    @Test
    void allowListJoinsTikaTypesAndCustomTypes() throws Exception {
        // Custom types are given as JSON from extension to a list of types; SDPZ is read back
        // under lowercase sdpz.
        setAttachmentConfig("CustomExtenstionsAndTypes", "{\"SDPZ\":[\"application/x-sdpz\"],\"pdf\":[\"application/x-pdf\"]}");
        SecurityUtil util = new SecurityUtil();
        Map<String, List<String>> types = util.getExtnVsMimeTypeList();
        // The custom pdf type is added to the Tika types rather than replacing them, and entries
        // are quoted with Pattern.quote.
        assertTrue(types.get("pdf").containsAll(List.of(Pattern.quote("application/pdf"), Pattern.quote("application/x-pdf"))));
        assertEquals(List.of(Pattern.quote("application/x-sdpz")), types.get("sdpz"));
        // The woff2 entries come back as plain strings, not quoted patterns.
        assertEquals(List.of("application/x-font-woff2", "application/octet-stream"), types.get("woff2"));
        // In blacklist mode html does not include the super type text/plain, while whitelist mode
        // adds it.
        assertFalse(types.get("html").contains(Pattern.quote("text/plain")));
        assertEquals("blacklist", util.getAttachmentConfigCache().getRow("AttachmentConfig",
                new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), "BlackList_Or_WhiteList", QueryConstants.EQUAL)).get("PARAMVALUE"));
        // A SecurityUtil built after the last change sees no pending change.
        assertFalse(util.isAttachmentConfigChanged());
    }

    @Test
    void allowListAddsSuperTypesAndAChangeWaitsForARestart() throws Exception {
        Criteria extensions = new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), "FileExtensions", QueryConstants.EQUAL);
        setAttachmentConfig("BlackList_Or_WhiteList", "whitelist");
        try {
            SecurityUtil util = new SecurityUtil();
            assertTrue(util.getExtnVsMimeTypeList().get("html").contains(Pattern.quote("text/plain")));
            String loaded = (String) util.getAttachmentConfigCache().getValue("AttachmentConfig", "PARAMVALUE", extensions);
            // Changing a value after the cache has loaded sets the changed flag, but the cache
            // keeps the value it loaded.
            setAttachmentConfig("FileExtensions", "pdf,txt");
            assertTrue(util.isAttachmentConfigChanged());
            assertEquals(loaded, util.getAttachmentConfigCache().getValue("AttachmentConfig", "PARAMVALUE", extensions));
        } finally {
            // Restores blacklist mode and the default extension list for the other tests.
            setAttachmentConfig("BlackList_Or_WhiteList", "blacklist");
            setAttachmentConfig("FileExtensions", "exe,bat,cmd,com,msi,sh,ps1,vbs,js,jar");
        }
    }
}
