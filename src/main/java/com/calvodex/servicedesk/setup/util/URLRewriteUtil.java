/*
 * Builds a case-insensitive map from portal alias names to portal ids by reading rewrite rules
 * from the server's urlrewrite.xml once, when the synchronized getInstance first creates the
 * singleton. getAliasRedirectionURL takes the path segment after "/portal/" as an alias and looks
 * it up in that map, falling back to the thread's current helpdesk id. It stores the chosen id in
 * a PORTALID cookie and returns the rest of the path with any query string. XML and I/O errors
 * while loading are printed, not thrown.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class URLRewriteUtil
{
	private static URLRewriteUtil urlRewriteUtil = null;
	
	private HashMap<String, Long> urlPortalMap = new HashMap<String, Long>();
	
	private URLRewriteUtil()
	{
		fetchInstanceAliasURl();
	}
	
	public static synchronized URLRewriteUtil getInstance()
	{
		if(urlRewriteUtil == null)
		{
			urlRewriteUtil = new URLRewriteUtil();
		}
		return urlRewriteUtil;
	}
	
	private HashMap<String, Long> fetchInstanceAliasURl()
	{
		try
		{
			String filePath = System.getProperty("server.dir")+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"urlrewrite.xml";
			File fileObj = new File(filePath);
			DocumentBuilder db = SecurityUtil.createDocumentBuilder(false, false,null);
			Document doc = db.parse(fileObj);
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("rule");
			urlPortalMap = new HashMap<String, Long>();
			for (int itr = 0; itr < nodeList.getLength(); itr++) 
			{
				Node node = nodeList.item(itr);
				if (node.getNodeType() == Node.ELEMENT_NODE) 
				{
					Element eElement = (Element) node;
					String aliasUrl=eElement.getElementsByTagName("from").item(0).getTextContent();
					// String.split drops trailing empty pieces, so the alias is the last non-empty
					// segment, e.g. "^/portal/sales$" gives "sales$", then "sales".
					aliasUrl =  aliasUrl.split("/")[aliasUrl.split("/").length-1];
					aliasUrl = aliasUrl.replace('$', ' ').trim();
					String instanceAliasUrl=eElement.getElementsByTagName("to").item(0).getTextContent();
					// The id is the value of the last &-separated parameter of the "to" text, so a
					// target ending in "&x=7" maps the alias to 7.
					urlPortalMap.put(aliasUrl.toLowerCase(),Long.parseLong(instanceAliasUrl.split("&")[instanceAliasUrl.split("&").length-1].split("=")[1]));
				}
			}
		}
		catch (SAXException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		return urlPortalMap;
	}
	
	public String getAliasRedirectionURL(String uri, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			// "/a/portal/sales/home.do" becomes "sales/home.do", giving alias "sales" and
			// remaining path "home.do"; without "/portal/" the index throws and the method returns
			// null.
			uri = uri.split("/portal/")[1];
			String aliasName = uri.split("/")[0];
			if (uri.split("/", 2).length > 1)
			{
			    uri = uri.split("/", 2)[1];
			}
			else
			{
			    uri = null;
			}
			long portalId = MDHThreadLocal.getHelpdesk();
			if(urlPortalMap.containsKey(aliasName.toLowerCase()))
			{
				portalId = urlPortalMap.get(aliasName.toLowerCase()).longValue();
			}
			this.changePortal(portalId, response);
			// The query string is appended only when a path remains after the alias; otherwise the
			// result is null.
			return request.getQueryString()!=null && uri!=null ? uri+"?"+request.getQueryString() : (uri);
		}catch(Exception e)
		{
		   e.printStackTrace();
		}
		return null;
	}
	
	private void changePortal(Long portalId, HttpServletResponse response) 
	{
		Cookie c = new Cookie("PORTALID",portalId.toString());
		// Path "/" makes the browser send the cookie with every request on the host.
		c.setPath("/");
		c.setMaxAge(-1);//The Cookie will be deleted when the browser is closed.
		response.addCookie(c);
	}
}
