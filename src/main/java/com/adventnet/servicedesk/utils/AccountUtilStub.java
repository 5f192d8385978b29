/*
 * Declares, with no implementation, the contract for account and site operations, together with
 * shared constants that callers and implementations read directly. Most methods take Long account,
 * site or user ids and return raw Map, Vector, ArrayList, Set or DataObject values, so callers
 * must cast the entries themselves. All but nine methods declare throws Exception, so callers must
 * handle or propagate it. The nine that do not are appendAccountCriteriaForResouce,
 * getMSPOrganization, getMSPDefaultSite, both getAccountsAsJSON overloads,
 * updateAccountInactiveCriteria, isUserAuthorizedForAccount, getAccountIDFromThread and
 * setThreadLocalAccount.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.mvc.ActionForm;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field here is implicitly public static final and every method implicitly public abstract,
 * so the written modifiers add nothing; an implementing class must supply all declared methods.
 */
public interface AccountUtilStub {
	public static final String MSP_DEFAULT_SITE_NAME = "Common Site";
	public static final String ACCOUNT_LOGO_EXTENSION = "gif";
	/**
	 * ALL_ACCOUNTS and ALL_ACCOUNTS_LONG hold the same zero value as a String and as a Long, so
	 * code comparing ids should use the constant whose type matches the id it holds; a String
	 * never equals a Long.
	 */
	public static final String ALL_ACCOUNTS = "0";
	public static final Long ALL_ACCOUNTS_LONG = 0L;
	public static final int EMPTY_SITE_CONFIG = 0;
	public static final String BYPASS_ACCOUNT_INACTIVE_HANDLING = "BypassAccInactive";
	/**
	 * ACCOUNT_CRITERIA through COUNTRY_CRITERIA are seven consecutive codes, 600 to 606; any new
	 * code added here must avoid this range to stay distinct.
	 */
	public static final int ACCOUNT_CRITERIA = 600;
	public static final int INDUSTRY_CRITERIA = 601;
	public static final int TIMEZONE_CRITERIA = 602;
	public static final int SUBACCOUNT_CRITERIA = 603;
	public static final int TECH_CRITERIA = 604;
	public static final int PRODUCT_CRITERIA = 605;
	public static final int COUNTRY_CRITERIA = 606;
	
	public boolean isUserPermittedForAccount(Long userId, String accountName) throws Exception;
	/**
	 * The four getSitesForAccount overloads differ only by an optional Long user id and an
	 * optional onScoping flag, so passing a null Long where the user id is expected still picks
	 * the two-Long overload at compile time.
	 */
	public Map getSitesForAccount(Long accountID) throws Exception;
	public Map getSitesForAccount(Long accountID, boolean onScoping) throws Exception;
	public Map getSitesForAccount(Long accountID,Long userId) throws Exception;
	public Map getSitesForAccount(Long accountID, Long userId, boolean onScoping) throws Exception;
	public Map getSitesForAccounts(Long[] accountList,Long userId, boolean onScoping) throws Exception;
	/**
	 * This overload adds an int sitemapType to the three-argument form;
	 * getUserSitesCriteriaForScoping has the same pair of overloads.
	 */
	public Map getSitesForAccounts(Long[] accountList,Long userId, boolean onScoping,int sitemapType) throws Exception;
	public void deleteAccount(Long accountid,Long loginid) throws Exception;
	public String getAccountName(Long accountId) throws Exception;
	public String getAccountNameFromSite(Long siteId) throws Exception;
	public DataObject addAccountInfo(ActionForm sdForm, Long userId) throws Exception;
	public DataObject getAccountDetails(Long accountId) throws Exception;
	public DataObject updateAccountInfo(ActionForm sdForm, DataObject accDO, HttpServletRequest request) throws Exception;
	public void loadImage(File imageFile, String accountID, HttpServletRequest request) throws Exception;
	/**
	 * Two lookups of a default site exist side by side, one named as reading from the database;
	 * createDefaultSiteForAccount returns the new site id as a Long.
	 */
	public Long getDefaultSiteForAccount(Long accountId) throws Exception;
	public Long getDefaultSiteForAccountFromDB(Long accountId) throws Exception;
	public Long createDefaultSiteForAccount(Long accountId) throws Exception;
	public Long createDefaultSiteForAccount(Long accountId,String siteName) throws Exception;
	public void changeSite(String reqIds, String siteId) throws Exception;
	public Map getAllAccounts() throws Exception;
	public Map getAllAccounts(boolean onScoping) throws Exception;
	public Long getCustomerIdForRequiredAccount(Long accountId) throws Exception;
	public Long getDefaultRoIdForCustomer(Long customerIDForRequiredAcc) throws Exception;
	/**
	 * The _ReadOnly variants share names with the plain ones but not always return types:
	 * getUserAccounts returns ArrayList while getUserAccounts_ReadOnly returns Set, so the two
	 * cannot be swapped without changing the caller.
	 */
	public Map getAllAccounts_ReadOnly() throws Exception;
	public Map getAllAccounts(Long userId) throws Exception;
	public Map getAllAccounts_ReadOnly(Long userId) throws Exception;
	public Map getAllAccounts(Long userId,int accountsType) throws Exception;
	public ArrayList getUserAccounts(Long userId) throws Exception;
	public Set getUserAccounts_ReadOnly(Long userId) throws Exception;
	public ArrayList getUserAccountNames(Long userId) throws Exception;
	public Long getAccountForSite(Long siteID) throws Exception;
	public Long getAccountForDeletedSite(Long siteID) throws Exception;
	public Map getSitesForAllAccounts(Long userId, boolean onScoping) throws Exception;
	public Map getSitesForAllAccounts(boolean onScoping) throws Exception;
	public Long getRequesterAccount(Long requesterID) throws Exception;
	public Map getAccountsForSites(Long[] siteList) throws Exception;
	public Long getSiteId(String sitename, String accountname) throws Exception;
	public Vector getSiteVectorWithAccountName(Vector siteIds) throws Exception;
	public Map getSiteHashWithAccountName(Map siteHash) throws Exception;
	public String getRequesterAccountName(Long requesterID) throws Exception;
	
	/**
	 * The boolean and Integer arguments are positional, so callers must pass them in the declared
	 * order: flag, type, moduleType, then isCache.
	 */
	public Map getSiteAccountList(Long[] siteId, boolean flag, Integer type, String moduleType, boolean isCache) throws Exception; //No I18N
	public LinkedHashMap getAccountDetailsinMapForRequest(Long accountId) throws Exception;
	public Map getSiteIDWithAccountSiteName() throws Exception;
	public DerivedColumn getAccountTechsDerivedCol(Long[] userId,Long id,boolean isRequest,boolean isScoping) throws Exception;
	public Map<Long, String> getAccountTechs(Long[] userId, Long accountID) throws Exception;
	public Map<Long, String> getAccountTechs(Long[] userId, Long accountID, boolean isRequest) throws Exception;
	public List<Long> getAccountTechIds(Long[] userID, Long accID) throws Exception;
	public Criteria getUserSitesCriteriaForScoping(Long userId, String tablName) throws Exception;
	public Criteria getUserSitesCriteriaForScoping(Long userId, String tablName,int sitemapType) throws Exception;
	
	
	public Vector getAllSiteDetails() throws Exception;
	public Long createSite(String siteName, Long accountId) throws Exception;
	public Long getMSPAccountId(String accountName) throws Exception;
	public Long getMSPAccountIdLowerCase(String lowerCasename) throws Exception;
	/**
	 * Takes a SelectQuery but returns the narrower SelectQueryImpl, and declares no checked
	 * exception.
	 */
	public SelectQueryImpl appendAccountCriteriaForResouce(Long accountId, SelectQuery selectQuery);
	public Long getMSPOrganization();
	public Long getMSPDefaultSite();
	public ArrayList getAccountsForTemplates(Long userId, String tableName) throws Exception;
	public Map getUsergroupsForAccounts(Long[] accountIDs) throws Exception;
	public SelectQuery appendAccountInAnnouncementList(SelectQuery selectQuery,HttpServletRequest request) throws Exception;
	public Map getSiteNames(Long[] accId,boolean loadInactive) throws Exception;
	public String getAccountNameFromDO(DataObject dObj) throws Exception;
	public Long getOrCreateAccount(String accountName) throws Exception;
	public Vector getUserSites(Long requesterID) throws Exception;
	public Long getDefaultTemplateForAccount(Long accountId) throws Exception;
	public Long getAccountForSupportEmailId(String recipient) throws Exception;	
	public String getAccountBasedUrlForAccountID(Long accountID) throws Exception;
	public String getAccountBasedUrlForUserId(Long userId,boolean textReq) throws Exception;
	public String getLoginUrlForAccount(Long accountId) throws Exception;
	public Long getAccountIdForLoginName( String loginName, String accountLoginUrl) throws Exception;
	public HashMap getAdvisoryForAccount(Long userId) throws Exception; 
	/**
	 * getThreadLocalAccount returns a Long and may throw, while the related getAccountIDFromThread
	 * returns a String and setThreadLocalAccount takes a Long; code that compares these values
	 * must convert between the two types.
	 */
	public Long getThreadLocalAccount() throws Exception; 
	
	public JSONObject getAccountJSON(Long accountID) throws Exception;
	public JSONArray getSiteJSONForAccount(Long accountID) throws Exception; 
	public JSONArray getSiteJSONForAccount(Long accountID, boolean loadInactive) throws Exception;
	/**
	 * The two getAccountsAsJSON overloads both take booleans and differ only in how many, so a
	 * call with one argument and a call with two reach different implementations.
	 */
	public JSONArray getAccountsAsJSON( boolean isApiRequest);
	public JSONArray getAccountsAsJSON( boolean isNonTechsOnly, boolean isQueryNeeded);
	public boolean isUserPermittedForChangeTemplate(Long userId, String tableName) throws Exception;	
	public Hashtable getAccManagersForAccount(Long accountId) throws Exception;
	
	public void updateAccountInactiveCriteria(Query sq); 
	public Map getSiteAccountMap() throws Exception;
	public Long getPointOfContactForAccount(Long accountId) throws Exception;
	public boolean isMSPOrganization(Long accountId) throws Exception;
	public Vector getAccAddFieldForBR() throws Exception;
	
	/** Sub account related methods **/
	public boolean isSubAccount(Long accountId) throws Exception ;
	public Long getRequesterSubAccount(Long userId)throws Exception;
	public boolean isTechRestrictedForAccount(Long accountId ,Long technicianId) throws Exception;
	public boolean isUserAuthorizedForAccount(String accountId);
	public String getSubAccountName(Long resourceId) throws Exception;
	public String getAccountIDFromThread();
	public HashMap getSalesRepAccounts(Long userId) throws Exception;
	public Long getSalesRepForAccountId(Long accountId) throws Exception;
	public void setThreadLocalAccount(Long accountId);
	public Long getAccountForLoginUrl(String loginUrl) throws Exception;
	
	public String getCustomLogoUrl(HttpServletRequest request,HttpServletResponse response,Cookie cookie,Cookie logoCookie,String type)throws Exception;
	/**
	 * Takes the table name and an Object array of account ids, so the element type of the ids is
	 * not enforced at compile time.
	 */
	public Criteria getAGCriteriaForAccs(String Tablename,Object[] accIds) throws Exception;
	public void loadAccIdsOfAccGroups(APIRequest apiRequest) throws Exception;
	
}
