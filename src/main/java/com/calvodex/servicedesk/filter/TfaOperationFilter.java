/*
 * Servlet filter that decides per request whether the inherited IDS filtering runs or the request
 * goes straight down the chain. Requests whose URL action rule carries an ids-url-id attribute are
 * handed to the parent filter only when the TFA-for-admin check for the current thread's user id
 * passes. For SAML sessions calling the two-factor REST path, the login name, domain name and
 * login id are copied into TFA-specific session attributes once per session. Every other request,
 * and any case the parent does not take, ends at the plain chain call.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.wsmfw.ids.core.client.filters.IDSFilter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public  class TfaOperationFilter extends IDSFilter 
{
	
	private static final String IDS_URL_ID = "ids-url-id";
	private static final  String TRUE="true";
	private static final String SAML = "saml";
	
	 private static final Logger LOGGER = Logger.getLogger(TfaOperationFilter.class.getPackage().getName());

	public TfaOperationFilter() {
		super();
	}
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException 
	{
                      HttpServletRequest request = (HttpServletRequest) servletRequest;
                      // The request must already be a SecurityRequestWrapper here; any other
                      // request type throws ClassCastException.
                      ActionRule actionRule = ((SecurityRequestWrapper) request).getURLActionRule();
		if (actionRule != null && actionRule.getCustomAttribute(IDS_URL_ID) != null) 
		{
                            LOGGER.log(Level.INFO, "TfaOperationFilter Parent called");
                            if (MFAConfigurationUtil.isTFAForAdminConfigurationEnabled(MDHThreadLocal.getUserId()))
                            {
				super.doFilter(request, servletResponse, filterChain);
				// Returning keeps the request from reaching the chain call below a second time
				// from this method.
				return;
                               }
		}
                      else if (TRUE.equalsIgnoreCase((String)request.getSession().getAttribute(SAML)) && actionRule != null && actionRule.getPath().equals("/RestAPI/WC/TwoFactorAction"))
                      {
                          if(MFAConfigurationUtil.isTFAForAdminConfigurationEnabled())
                          {
                              try {
                                  HttpSession session = request.getSession();
                                  // Only the first qualifying request in a session sets these
                                  // attributes, and later ones keep the saved values; an exception
                                  // while copying is printed and the request still continues down
                                  // the chain.
                                  if(!(session.getAttribute("TFA_LOGIN_NAME") != null)) 
                                  {
                                      session.setAttribute("TFA_LOGIN_NAME", session.getAttribute("loginName"));
                                      // An empty or missing domain name is stored as "-".
                                      session.setAttribute("TFA_DOMAIN_NAME", (session.getAttribute("domainName") == null || session.getAttribute("domainName").equals(""))?"-":session.getAttribute("domainName"));
                                      session.setAttribute("ADS_SESSION_LOGIN_ID", ServiceDeskUtil.getInstance().getLoginId());
                                  }
                              
                              } catch (Exception e) {
                                  e.printStackTrace();

                              }
                            }
                        }
                      
		// Reached when the TFA check fails, when the SAML branch finishes, or when neither branch
		// applies.
		filterChain.doFilter(request, servletResponse);
	}
    
}
