/*
 * Tests SDAuthHandler's password decryption and encryption and its lookup of dynamic roles.
 * Passwords are encrypted with the RSA public key from SecurityUtil, or with encryptPassword, and
 * then read back through the two decryptPassword overloads, one taking a request and one not. Two
 * pieces of state are shared between tests. The helpdesk bound in MDHThreadLocal is cleared after
 * each test. The GlobalConfig PASSWORD_ENCRYPTION flag is switched off only inside a try whose
 * finally sets it back to "true".
 */
package com.calvodex.servicedesk.authentication.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.test.FakeRequest;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SDAuthHandlerTest {

    private final SDAuthHandler handler = new SDAuthHandler();

    /**
     * Role lookup needs a bound helpdesk, and noRolesWithoutAHelpdeskOrForAnUnknownSession expects
     * none at its start, so the binding must not outlive a test whatever order JUnit runs them in.
     */
    @AfterEach
    void unbindHelpdesk() {
        MDHThreadLocal.setHelpdeskId(null);
    }

    /**
     * Writes straight to the PASSWORD_ENCRYPTION row of GlobalConfig, so callers must restore the
     * value themselves, in a finally.
     */
    private static void setPasswordEncryption(String value) throws Exception {
        UpdateQueryImpl update = new UpdateQueryImpl("GlobalConfig");
        update.setUpdateColumn("PARAMVALUE", value);
        update.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "PASSWORD_ENCRYPTION", QueryConstants.EQUAL));
        DataAccess.update(update);
    }

    @Test
    void passwordSentEncryptedWithThePublicKeyIsDecrypted() throws Exception {
        // Encrypts as a client would, with RSA and PKCS#1 v1.5 padding, using the X.509-encoded
        // public key after Base64 decoding. The ciphertext is sent Base64-encoded, and the space
        // and "!" check that the text comes back byte for byte.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        byte[] publicKey = Base64.getDecoder().decode(new SecurityUtil().getPublicKey());
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
        String sent = Base64.getEncoder().encodeToString(cipher.doFinal("Adm!n 123".getBytes(StandardCharsets.UTF_8)));
        assertEquals("Adm!n 123", handler.decryptPassword(sent, new FakeRequest().build()));

        // encryptPassword must change the text, and the request-less overload must reverse it.
        String encrypted = handler.encryptPassword("Adm!n 123");
        assertNotEquals("Adm!n 123", encrypted);
        assertEquals("Adm!n 123", handler.decryptPassword(encrypted));
    }

    @Test
    void maskAfterTwoFactorSuccessAndPasswordsThatCannotOrNeedNotBeDecryptedPassAsGiven() throws Exception {
        // With TFA_SUCCESS in the session, a masked password of ten asterisks comes back as four
        // asterisks rather than being decrypted.
        FakeRequest fake = new FakeRequest();
        fake.session.put("TFA_SUCCESS", Boolean.TRUE);
        assertEquals("****", handler.decryptPassword("**********", fake.build()));
        // Text that is not valid ciphertext is returned unchanged, by both overloads.
        assertEquals("not encrypted", handler.decryptPassword("not encrypted", fake.build()));
        assertEquals("not encrypted", handler.decryptPassword("not encrypted"));
        String encrypted = handler.encryptPassword("secret");
        // With the flag "false", even real ciphertext from encryptPassword is returned as given,
        // not decrypted.
        setPasswordEncryption("false");
        try {
            assertEquals(encrypted, handler.decryptPassword(encrypted, new FakeRequest().build()));
        } finally {
            setPasswordEncryption("true");
        }
    }

    @Test
    void dynamicRolesComeFromTheCredentialOrTheSingleSignOnSession() throws Exception {
        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
        FakeRequest withCredential = new FakeRequest();
        // The credential for account 2 is stored under the attribute name of the Credential class.
        withCredential.session.put("com.adventnet.authentication.Credential", new Credential(2L));
        assertEquals(List.of("SDAdmin", "ViewRequests", "ViewChanges", "ViewProblems", "ViewInventoryWS"), handler.getDynamicRoles(withCredential.build()));

        // nanoTime keeps the SSO ID unique from run to run, so this row cannot clash with rows
        // left by earlier runs.
        String ssoId = "sso-" + System.nanoTime();
        DataObject data = DataAccessUtil.getInstance().constructDataObject();
        // This row maps the SSO ID to account 1; the lookup through JSESSIONIDSSO below resolves
        // to the same five roles as the credential of account 2.
        Row session = new Row("AaaAccHttpSession");
        session.set("SSO_ID", ssoId);
        session.set("ACCOUNT_ID", 1L);
        data.addRow(session);
        DataAccessUtil.getInstance().update(data);
        FakeRequest withSso = new FakeRequest();
        withSso.session.put("JSESSIONIDSSO", ssoId);
        assertEquals(List.of("SDAdmin", "ViewRequests", "ViewChanges", "ViewProblems", "ViewInventoryWS"), handler.getDynamicRoles(withSso.build()));
    }

    @Test
    void noRolesWithoutAHelpdeskOrForAnUnknownSession() {
        FakeRequest withCredential = new FakeRequest();
        withCredential.session.put("com.adventnet.authentication.Credential", new Credential(2L));
        // The same credential that gave roles above gives null here, because no helpdesk is bound
        // yet.
        assertNull(handler.getDynamicRoles(withCredential.build()));
        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
        FakeRequest unknown = new FakeRequest();
        // An SSO ID with no AaaAccHttpSession row yields null, not an empty list.
        unknown.session.put("JSESSIONIDSSO", "no-such-session");
        assertNull(handler.getDynamicRoles(unknown.build()));
    }
}
