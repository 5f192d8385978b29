/*
 * Runs the OAuth authorization-code flow for three callers: mail server settings, an
 * on-premise-to-cloud migration and an analytics integration. A GET carrying a module parameter
 * builds an OauthState, keeps it in the session and redirects the browser to the provider's
 * authorization URL. The provider's callback carries the code and the same state, whose module
 * value routes it. Mail callbacks arrive through doPost, and the others arrive through doGet with
 * a code parameter. Each callback exchanges the code for tokens, stores them and writes a short
 * script that reports to window.opener and closes the popup. The session attribute names written
 * by each start method must match the ones its callback reads.
 */
package com.calvodex.servicedesk.authentication.oauth.servlet;

import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthOpOdMigUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthState;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.sync.SyncOperations;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.Scope;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class OauthServlet extends HttpServlet {

	private Logger logger = Logger.getLogger(OauthServlet.class.getName());

	/**
	 * The module parameter picks which flow to start. Without it, a code parameter marks a
	 * provider callback. A state without a code means no authorization code came back, so the
	 * popup re-enables the opener's inputs and closes. Anything else goes to the error page.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String module = request.getParameter("module");
		if ("mail".equals(module)) {
			doGetForMail(request, response);
		}
		else if("opodmigration".equals(module)) {
			doGetForOpODMig(request, response);
		}
		else if("aainteg".equals(module)) {
			doGetForAA(request, response);
		}
		else if (request.getParameter("code") != null )  {
			try {
				// The module is read from the returned state. "aainteg" goes to doPostForAA, and
				// every other value goes to the migration handler.
				if("aainteg".equals(OauthState.parse(request.getParameter("state")).getParams().get("module"))){
					doPostForAA(request, response);
				}else{
					doPostForOpOdMig(request, response);
				}
			}
			catch (Exception e) {
				// Any failure, including a state that cannot be parsed, is logged at INFO and the
				// response is written by AuthenticationUtil.
				logger.log(Level.INFO, "Error occurred while fetching oauth details {0}", e.getMessage());
				AuthenticationUtil.writeResponse(response, e);
			}
		} else if(request.getParameter("state") != null){
			response.setContentType("text/html");
			response.getWriter().write("<script>window.opener.enableInputs();window.close();</script>");
		} else {
			response.sendRedirect("/jsp/AuthError.jsp");
		}
	}

	/**
	 * Starts the mail OAuth flow for one direction (incoming or outgoing) and one mail type, then
	 * redirects to the provider.
	 */
	@SuppressWarnings("unchecked")
	void doGetForMail(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The caller's MSP account map is saved so that the finally block can put it back after
		// this method swaps it.
		HashMap mspThreadLocal = MSPThreadLocal.get();
		try {
			String isIncomingStr = request.getParameter("isIncoming");
			boolean isIncoming = "true".equals(isIncomingStr);
			String esmOperation = "false";
			Long accountId = null;
			// Under an MSP license, the thread-local becomes a map from key "1" to the requested
			// account. The credential and client lookups below then run for that account. A
			// non-numeric accountId throws and ends in the catch's error redirect.
			if(ServiceDeskUtil.isMSPLicense() && request.getParameter("accountId") != null) {
				accountId = Long.valueOf(request.getParameter("accountId"));
				HashMap accMap = new HashMap();
				accMap.put("1", accountId.toString());
				MSPThreadLocal.set(accMap);
			}
			// In an ESM directory, incoming mail is refused. Outgoing mail is marked as an ESM
			// operation, and that mark is carried in the state as esmOperation so the callback can
			// set it again.
			if (MDHThreadLocal.isESMDirectory()) {
				if (isIncoming) {
					logger.log(Level.INFO, "UnAuthorized User");
					response.sendRedirect("/jsp/AuthError.jsp");
					return;
				}
				MailUtilities.setEsmMailOperation();
				esmOperation = "true";
			}
			String mailType = request.getParameter("mailType");
			// Both parameters are required. Any isIncoming value other than "true" is treated as
			// outgoing.
			if (mailType == null || isIncomingStr == null) {
				response.sendRedirect("/jsp/AuthError.jsp");
				return;
			}

			OauthMailUtil oauthMailUtil = OauthMailUtil.getInstance();
			Object oauthCredId = oauthMailUtil.getOauthCredId(isIncoming, mailType);

			// These values travel to the provider and come back in the callback's state parameter.
			// doPostForMail reads mailType, isIncoming, credId, esmOperation and accountId from
			// there.
			HashMap<String, String> oauthStateProps = new HashMap<>();
			oauthStateProps.put("module", "mail");
			oauthStateProps.put("mailType", mailType);
			oauthStateProps.put("isIncoming", String.valueOf(isIncoming));
			oauthStateProps.put("credId", oauthCredId.toString());
			oauthStateProps.put("esmOperation", esmOperation);

			// An accountId of 0 is left out of the state, so the callback keeps the default
			// account map.
			if(ServiceDeskUtil.isMSPLicense() && accountId != null && !accountId.equals(0l)) {
				oauthStateProps.put("accountId", accountId.toString());
			}

			OauthState state = new OauthState(oauthStateProps);
			// Incoming and outgoing flows use separate keys, so both can be started in one session
			// without replacing each other. doPostForMail reads back the key for its direction.
			request.getSession().setAttribute(isIncoming ? "IncOauthState" : "OutOauthState", state);

			JSONObject oauthJson = oauthMailUtil.getOauthClientJson(oauthCredId);

			String authUrlString = oauthJson.getString("authurl");

			Properties customProperties = new Properties();
			customProperties.setProperty("access_type", "offline");
			// An authorization URL containing "google" gets prompt=consent, and any other gets
			// prompt=select_account. access_type=offline is the Google parameter that requests a
			// refresh token.
			if (authUrlString.contains("google")) {
				customProperties.setProperty("prompt", "consent");
			}
			else {
				customProperties.setProperty("prompt", "select_account");
			}
			
			URI authUri = oauthMailUtil.getAuthUri(state, customProperties);
			response.sendRedirect(authUri.toString());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while performing do get call of mail", e);
			response.sendRedirect("/AuthError.jsp?ErrorMsg=sdp.vulnerability.error.unknownexception.msg");
		} finally {
			MailUtilities.resetEsmMailOperation();
			if(ServiceDeskUtil.isMSPLicense()) {
				MSPThreadLocal.set(mspThreadLocal);
			}
		}
	}

	/**
	 * Starts the migration flow. The bridge is loaded by class name through reflection and
	 * supplies the credential id.
	 */
	void doGetForOpODMig(HttpServletRequest request, HttpServletResponse response) throws  IOException {
		try{
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			String oauthCredId = sdpBridge.getOauthCredentialIDForOpOdMigration();

			HashMap<String, String> oauthStateProps = new HashMap<>();
			oauthStateProps.put("module", "opodmigration");
			oauthStateProps.put("credId", oauthCredId);

			OauthState state = new OauthState(oauthStateProps);
			// The key "oauthState" is shared with doGetForAA, so starting either flow replaces the
			// other's pending state in the same session.
			request.getSession().setAttribute("oauthState", state);

			Properties customProperties = new Properties();
			customProperties.setProperty("access_type", "offline");
			customProperties.setProperty("prompt", "consent");

			JSONObject oauthJson = OauthUtil.getInstance().getOauthClientJson(oauthCredId);
			// The stored scope is comma-separated and is split into separate values, so "a,b"
			// becomes two scopes.
			Scope scope = new Scope(oauthJson.getString("scope").split(","));

			URI authUri = OauthOpOdMigUtil.getInstance().getAuthUri(oauthJson, scope, state, customProperties);
			response.sendRedirect(authUri.toString());
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Error occurred while generating auth uri {0}", e.getMessage());
			response.sendRedirect("/AuthError.jsp?ErrorMsg=sdp.vulnerability.error.unknownexception.msg");
		}
	}

	/**
	 * Starts the analytics flow. The client id and secret arrive RSA-encrypted inside the
	 * OauthJSON parameter and are decrypted before the authorization URL is built.
	 */
	void doGetForAA(HttpServletRequest request, HttpServletResponse response) throws  IOException{
		try{
			HashMap<String, String> oauthStateProps = new HashMap<>();
			oauthStateProps.put("module", "aainteg");
			// The mode survives the round trip in the state, and doPostForAA passes it to
			// saveConfigDetailsCache.
			oauthStateProps.put("mode", request.getParameter("mode"));
			JSONObject oauthJSON = new JSONObject(request.getParameter("OauthJSON"));
			oauthJSON.put("clientid", SecurityUtil.getInstance().decryptDataWithRSA(oauthJSON.getString("clientid")));
			oauthJSON.put("clientsecret", SecurityUtil.getInstance().decryptDataWithRSA(oauthJSON.getString("clientsecret")));

			OauthState state = new OauthState(oauthStateProps);
			// The client and its secret stay in the session's state, out of the state sent to the provider.
			state.getParams().put("OAuthJSON", oauthJSON.toString());
			// doPostForAA reads the client JSON back from this session copy, not from the state
			// returned by the provider.
			request.getSession().setAttribute("oauthState", state);

			Properties customProperties = new Properties();
			customProperties.setProperty("access_type", "offline");
			customProperties.setProperty("prompt", "consent");
			
			// Unlike the migration flow, the whole scope string is passed as a single Scope value
			// without splitting.
			URI authUri = OauthUtil.getInstance().getAuthUri(oauthJSON, new Scope(oauthJSON.getString("scope")), state, customProperties);
			response.sendRedirect(authUri.toString());
			ZRLogger.log(java.util.logging.Level.INFO, "Redirected to Oauth Auth URI ...");
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Error occurred while generating auth uri ", e);
			response.sendRedirect("/AuthError.jsp?ErrorMsg=sdp.vulnerability.error.unknownexception.msg");
		}
	}

	/**
	 * Only the mail module is handled here; a POST for any other module writes nothing. The state
	 * is parsed before the try, so anything the parse throws leaves this method instead of
	 * reaching writeResponse.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String state = request.getParameter("state");
		if(state == null) {
			response.sendRedirect("/jsp/AuthError.jsp");
			return;
		}
		Map<String, String> stateParams = OauthState.parse(state).getParams();
		String module = stateParams.get("module");
		try {
			if("mail".equals(module)) {
				doPostForMail(request, response);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred in do post call of mail", e);
			AuthenticationUtil.writeResponse(response, e);
		}
	}

	/**
	 * Finishes the mail flow: checks the returned code against the session state, gets tokens,
	 * checks the mailbox, stores the tokens, and reports the result to the opener.
	 */
	@SuppressWarnings("unchecked")
	void doPostForMail(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("text/html");
		SDResourceBundle bnd = new SDResourceBundle(request);
		String html = "<script>";
		String type, message;
		boolean isIncoming = false;
		boolean esmOperation = false;
		HashMap mspThreadLocal = MSPThreadLocal.get();
		try {
			OauthMailUtil oauthMailUtil = OauthMailUtil.getInstance();
			Map<String, String> stateParams = OauthState.parse(request.getParameter("state")).getParams();
			isIncoming = "true".equals(stateParams.get("isIncoming"));
			esmOperation = "true".equals(stateParams.get("esmOperation"));
			// The ESM flag is set only for outgoing mail, matching doGetForMail, which refuses
			// incoming mail in an ESM directory.
			if (!isIncoming && esmOperation) {
				MailUtilities.setEsmMailOperation();
			}
			String mailType = stateParams.get("mailType");

			// The session state is read from the key for this direction and passed to
			// parseCodeResponse together with every returned request parameter.
			OauthState oauthSessionState = (OauthState) request.getSession().getAttribute(isIncoming ? "IncOauthState" : "OutOauthState");
			AuthorizationCode authorizationCode = oauthMailUtil.parseCodeResponse(request.getParameterMap(), oauthSessionState);

			String credId = stateParams.get("credId");
			Long accId = null;

			// The account from the state is used as the thread-local account for the client JSON,
			// proxy, trust store and token exchange.
			if(ServiceDeskUtil.isMSPLicense() && stateParams.containsKey("accountId")) {
				String accountIdStr = stateParams.get("accountId");
				accId = Long.parseLong(accountIdStr);
				HashMap accMap = new HashMap();
				accMap.put("1", accId.toString());
				MSPThreadLocal.set(accMap);
			}

			JSONObject oauthJson = OauthMailUtil.getInstance().getOauthClientJson(credId);
			Proxy proxy = MailUtilities.getProxy(isIncoming, mailType, MailAuthType.OAUTH);
			String moduleName = MailUtilities.getInstance().getCustomTrustStoreModuleName(isIncoming ? "incoming" : "outgoing", mailType, MailAuthType.OAUTH);
			OauthTokens tokens = oauthMailUtil.obtainTokensFromCode(oauthJson, authorizationCode, proxy, false, moduleName);

			// The caller's account map is restored before validation and storage, so those steps
			// run under the original map.
			if(ServiceDeskUtil.isMSPLicense()) {
				MSPThreadLocal.set(mspThreadLocal);
			}

			// Validation runs before storage. A mailbox mismatch raises a MailException with
			// MAILBOX_MISMATCH, so no tokens are stored in that case.
			oauthMailUtil.validateAccessTokenForConfiguredMailbox(isIncoming, mailType, oauthJson, tokens);
			oauthMailUtil.ensureAndStoreTokens(oauthJson, tokens);

			// Incoming mail runs a connectivity check, and its type and message are shown to the
			// user. Outgoing mail reports success directly.
			if (isIncoming) {
				JSONObject jsonObject = MailUtilities.getInstance().checkIncomingConnectivity(request, mailType);
				type = jsonObject.getString("type");
				message = jsonObject.getString("message");
			} else {
				type = "success";
				message = bnd.getString("sdp.admin.email.addmailsettings.success");
			}

			if(ServiceDeskUtil.isMSPLicense()) {
				MSPThreadLocal.set(mspThreadLocal);
			}
		}
		catch (MailException me) {
			logger.log(Level.SEVERE, "Exception while performing do post call of mail", me);
			// Error code 418: the email in the access token doesn't match the configured mailbox
			if (me.getErrorCode() == OauthMailUtil.MAILBOX_MISMATCH) {
				String emailFromAccessToken = me.getMessage().split(";;")[0];
				type = "failure";
				message = bnd.getString("mail.oauth.error.email.mismatch", new Object[]{ emailFromAccessToken });
			} else {
				type = "failure";
				message = me.getMessage();
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while performing do post call of mail", e);
			// String.valueOf turns a null message into "null", so the contains checks below don't
			// throw.
			String error = String.valueOf(e.getMessage());
			if (e instanceof NullPointerException && error.contains("Refresh Token Not Found")) {
				type = "failure";
				message = bnd.getString("auth.oauth.error.refreshtoken.absent") + "\n" + bnd.getString("auth.oauth.error.refreshtoken.absent.info");
			}
			else if (error.contains("Unexpected state value")) {
				type = "failure";
				message = bnd.getString("auth.oauth.error.state.invalid");
			}
			else if (Pattern.compile("scope .* doesn't exist").matcher(error).find()) {
				type = "failure";
				message = bnd.getString("auth.oauth.error.scope.invalid")+ "\n" + bnd.getString("auth.oauth.error.scope.invalid.info");
			}
			else {
				type = "failure";
				message = e.getMessage();
			}
		}
		finally {
			MailUtilities.resetEsmMailOperation();
			if(ServiceDeskUtil.isMSPLicense()) {
				MSPThreadLocal.set(mspThreadLocal);
			}
		}

		// The message is HTML-encoded first and newlines are turned into <br> afterwards, so the
		// inserted tags are not escaped. It is then JS-encoded for the single-quoted string, so
		// "a\nb" becomes "a<br>b".
		message = XSSEncoder.getInstance().encodeJS(XSSEncoder.getInstance().encodeHTML(message).replace("\n", "<br>"));
		html += "var winOpener = window.opener;";
		// Failures stay on screen until dismissed, while a success hides after a timeout.
		html += "winOpener.showalert('" + type + "', '" + message + "', '" + ("failure".equals(type) ? "isAutoHide=false" : "timeout=5") + "');";
		html += "window.close();";
		// The counts come from request attributes. A missing errorMailsCount is shown as "-".
		if (isIncoming) {
			html += "winOpener.updatePendingCount('" + XSSEncoder.getInstance().encodeHTML((String) request.getAttribute("pendingMailCount")) + "');";
			html += "winOpener.updateErrorMailCount('" + (request.getAttribute("errorMailsCount") == null ? "-" : XSSEncoder.getInstance().encodeHTML((String) request.getAttribute("errorMailsCount"))) + "');";
		}
		html += "</script>";
		response.getWriter().write(html);
	}

	/**
	 * Finishes the migration flow the same way as the mail callback but without account, ESM or
	 * proxy handling. The script tag carries the request's CSP nonce.
	 */
	void doPostForOpOdMig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("text/html");
		SDResourceBundle bnd = new SDResourceBundle(request);
		String html = "<script nonce=\"" + SecurityUtil.getInstance().getCSPNonce(request) + "\">";
		String type, message;
		try {
			OauthOpOdMigUtil oauthOpOdMigUtil = OauthOpOdMigUtil.getInstance();
			Map<String, String> stateParams = OauthState.parse(request.getParameter("state")).getParams();

			OauthState oauthSessionState = (OauthState) request.getSession().getAttribute("oauthState");
			AuthorizationCode authorizationCode = oauthOpOdMigUtil.parseCodeResponse(request.getParameterMap(), oauthSessionState);

			String credId = stateParams.get("credId");

			// The client JSON is looked up through OauthMailUtil with the credId returned in the
			// state.
			JSONObject oauthJson = OauthMailUtil.getInstance().getOauthClientJson(credId);
			OauthTokens tokens = oauthOpOdMigUtil.obtainTokensFromCode(oauthJson, authorizationCode);

			oauthOpOdMigUtil.ensureAndStoreTokens(oauthJson, tokens);
			type = "success";
			message = bnd.getString("admin.optood.oauthsettings.success");
		}
		catch (Exception e) {
			String error = String.valueOf(e.getMessage());
			if (e instanceof NullPointerException && error.contains("Refresh Token Not Found")) {
				type = "failure";
				message = bnd.getString("auth.oauth.error.refreshtoken.absent") + "<br>" + bnd.getString("auth.oauth.error.refreshtoken.absent.info");
			}
			else if(error.contains("Unexpected state value")) {
				type = "failure";
				message = bnd.getString("auth.oauth.error.state.invalid");
			}
			else if (Pattern.compile("scope .* doesn't exist").matcher(error).find()) {
				type = "failure";
				message = bnd.getString("auth.oauth.error.scope.invalid")+ "<br>" + bnd.getString("auth.oauth.error.scope.invalid.info");
			}
			/*Catch errors related to security,connection and proxy*/
			else if (Pattern.compile(".*PKIX.*").matcher(error).find() || Pattern.compile("(?i).*security.*").matcher(error).find()) {
				type = "failure";
				message = bnd.getString("admin.optood.errormsg4");
			}
			else if (Pattern.compile("(?i).*HostException.*").matcher(e.toString()).find() || Pattern.compile("(?i).*Missing JSON object member.*").matcher(error).find() || Pattern.compile("(?i).*Connection.*").matcher(error).find() || Pattern.compile("(?i).*Unexpected end of file .*").matcher(error).find() || Pattern.compile("(?i).*proxy.*").matcher(error).find()) {
				type = "failure";
				message = bnd.getString("admin.optood.errormsg3");
			}
			else {
				type = "failure";
				message = bnd.getString("sdp.vulnerability.error.unknownexception.msg");
				logger.log(java.util.logging.Level.INFO, "Error occurred while storing access token {0}", e.getMessage());
			}
		}

		// Newlines become <br>, and the text is JS-encoded for the single-quoted argument.
		message = XSSEncoder.getInstance().encodeJS(message.replace("\n", "<br>"));
		html += "window.opener.showalert('" + type + "', '" + message + "', '" + ("failure".equals(type) ? "isAutoHide=false" : "timeout=5") + "');";
		// The opener moves on to the data-move step only after success.
		if("success".equals(type)) {
			html += "window.opener.showMoveData();";
		}
		html += "window.close();";
		html += "</script>";
		response.getWriter().write(html);
	}

	/**
	 * Finishes the analytics flow. The popup shows no result; failures are recorded through
	 * updateAASyncStatus, and the opener is always sent to the configuration page.
	 */
	void doPostForAA(HttpServletRequest request, HttpServletResponse response) throws  Exception {
		response.setContentType("text/html");
		SDResourceBundle bnd = new SDResourceBundle(request);
		String analyticsProductName = bnd.getString("sdp.admin.zreports.zropreport.productname");
		boolean isZrop = true;
		String html = "<script nonce=\"" + SecurityUtil.getInstance().getCSPNonce(request) + "\">";
		try {
			OauthUtil oauthUtil = OauthUtil.getInstance();

			Map<String, String> stateParams = OauthState.parse(request.getParameter("state")).getParams();

			OauthState oauthSessionState = (OauthState) request.getSession().getAttribute("oauthState");
			AuthorizationCode authorizationCode = oauthUtil.parseCodeResponse(request.getParameterMap(), oauthSessionState);

			// The client JSON is the decrypted copy that doGetForAA stored in the session state.
			JSONObject oauthJson = new JSONObject(oauthSessionState.getParams().get("OAuthJSON"));

			isZrop = ((String) oauthJson.get("scope")).contains("ZROP");
			if (!isZrop) {
				analyticsProductName = bnd.getString("sdp.admin.zreports.productname");
			}

			OauthTokens tokens = null;
			Proxy proxy = null;
			// A proxy is used only when host and port are non-empty and the configuration enables
			// a proxy for the client's URL.
			final HashMap<String,String> httpProxy = HttpClientUtil.fetchProxyDetails();
			if( httpProxy != null && !httpProxy.get("proxyHost").isEmpty() && !httpProxy.get("proxyPort").isEmpty() && ConfigurationInterface.getInstance().isProxyEnable(oauthJson.getString("URL"))){
				if(!httpProxy.get("proxyUsername").isEmpty() && !httpProxy.get("proxyPassword").isEmpty()){
					// Authenticator.setDefault is JVM-wide, so these proxy credentials apply to
					// every connection that asks the default authenticator, not just this
					// exchange.
					Authenticator.setDefault(
							new Authenticator() {
								@Override
								protected PasswordAuthentication getPasswordAuthentication() {
									return new PasswordAuthentication(
											httpProxy.get("proxyUsername"), (httpProxy.get("proxyPassword")).toCharArray());
								}
							}
					);
				}
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpProxy.get("proxyHost"), Integer.parseInt(httpProxy.get("proxyPort"))));
			}
			// After an SSL handshake failure, a certificate is created for the cached URL and the
			// exchange is retried once with the same proxy.
			try{
				tokens = oauthUtil.obtainTokensFromCode(oauthJson, authorizationCode,proxy,false,"aplusInteg");
			} catch (SSLHandshakeException e) {
				String zropUrl = ConfigurationInterface.getInstance().getZropUrlByCache();
				IntegCommonUtil.getInstance().createSSLCertificate(request, zropUrl);
				tokens = oauthUtil.obtainTokensFromCode(oauthJson, authorizationCode,proxy,false,"aplusInteg");
			} catch (Exception e) {
				// A failure detected as a PKIX error also gets a certificate and one retry, but
				// that retry passes no proxy. Any other failure is rethrown to the outer catch.
				if(PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.PKIX_FAILED, true, e)) {
					String zropUrl = ConfigurationInterface.getInstance().getZropUrlByCache();
					IntegCommonUtil.getInstance().createSSLCertificate(request, zropUrl);
					tokens = oauthUtil.obtainTokensFromCode(oauthJson, authorizationCode, null, false, "aplusInteg");
				} else {
					throw e;
				}
			}
			ZRLogger.log(java.util.logging.Level.INFO,"Inside OauthServlet Refresh Token Generated successfully. ");

			String mode = stateParams.get("mode");
			// The mode from the returned state decides how the tokens are saved.
			ConfigurationInterface.getInstance().saveConfigDetailsCache(mode, tokens);
		} catch (SSLHandshakeException exception) {
			String message = IntegCommonUtil.getInstance().contructSSLMessage(request);
			SyncOperations.getInstance().updateAASyncStatus("Failed", message);
		} catch (Exception e) {
			if(PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR, false, e)) {
				String message = IntegCommonUtil.getInstance().contructSSLMessage(request);
				SyncOperations.getInstance().updateAASyncStatus("Failed", message);
			} else {
				ZRLogger.log(java.util.logging.Level.INFO, "Exception while Generating oauth Tokens: ", e);
				// Failures that are not SSL-related are recorded as invalid credentials, with
				// fixed labels filling the message.
				String message = bnd.getString("sdp.admin.zreports.invalid.credentials", new Object[]{"Advanced Analytics", "Email Id", "ClientID, ClientSecret"});
				SyncOperations.getInstance().updateAASyncStatus("Failed", message);
			}
		}
		// The opener is redirected whatever the outcome; the result is read from the saved sync
		// status.
		html += "window.opener.location = '/SetUpWizard.do?forwardTo=zrconfig';";
		html += "window.close();";
		html += "</script>";
		response.getWriter().write(html);
	}
}
