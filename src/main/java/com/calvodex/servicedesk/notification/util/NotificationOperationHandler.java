/*
 * Reads a notification rules XML once and turns it into a tree of handlers: per watched table, the
 * columns whose change matters, and per column the rows to add to notification tables with where
 * each column value comes from. addNotificationDO takes a DataObject of pending changes, matches
 * its changed rows against those rules, and builds a notification DataObject. When every required
 * value resolves, it persists that object and pushes it. updateUserNotificationsCache then raises
 * each notified user's cached unseen count and sends count and desktop messages over the websocket
 * servlet. The rule maps are filled by the constructor and only read afterwards, and one shared
 * instance is handed out by getInstance.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.notification.persistence.ChangeColumnHandler;
import com.calvodex.servicedesk.notification.persistence.ColumnHandler;
import com.calvodex.servicedesk.notification.persistence.CustomNotificationHandler;
import com.calvodex.servicedesk.notification.persistence.RowHandler;
import com.calvodex.servicedesk.notification.persistence.TableHandler;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NotificationOperationHandler {
	
	private static Logger logger = Logger.getLogger(NotificationOperationHandler.class.getName());
	
	//Contains the list of notification interested tables
	private HashSet<String> tableNames;
	
	/**
	 * Loads the rules eagerly so every later call can read the maps. A failure is only printed.
	 * loadXML creates the maps before reading the file, so a failure leaves them empty or partly
	 * filled rather than null.
	 */
	public NotificationOperationHandler() {
		try {
			loadXML();
		} catch(Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Lazily creates the single shared instance under the class lock, so concurrent first calls
	 * cannot build two instances.
	 */
	public static synchronized NotificationOperationHandler getInstance() {
		if(instance == null) {
			try {
				// A class registered under this key may replace the default; it is cast to this
				// type, so it must be this class or a subclass.
				instance = (NotificationOperationHandler) ServiceDeskUtil.getUtilClassInstance("NOTIF_OPERATION",null); //NO I18N
			}
			catch(Exception e){
				e.printStackTrace();
			}
			// Falls back to the default when the lookup throws or yields null.
			if(instance == null) {
				instance = new NotificationOperationHandler();
			}
		}
		return instance;
	}
	
	/**
	 * Parses the config file at most once; later calls return the cached root element.
	 */
	private Element getRootElement()  throws Exception {
		
		if(rootElement!=null) return rootElement;
		
		FileInputStream fileStream = null;
		
		try {
			StringBuffer filePath = new StringBuffer(SDDataManager.getInstance().getRootDir());
			filePath.append(File.separator);
			filePath.append("conf");
			filePath.append(File.separator);
			filePath.append("NotificationHandler.xml");		
			// The path is the server root directory plus conf and NotificationHandler.xml, joined
			// with the platform separator.
			Document document = CommonUtil.getInstance().getXmlDocument(filePath.toString());
			rootElement = document.getDocumentElement();
			return rootElement;
		}
		finally {
			if(fileStream!=null) fileStream.close();
		}		
	}
	
	/**
	 * Matches the attribute name case-insensitively and returns the first match, or null when the
	 * node has no such attribute.
	 */
	private String getNodeAttributeValue(String attrName, Node childNode) {
		
		NamedNodeMap attrs = childNode.getAttributes();		
		for(int y=0; y<attrs.getLength(); y++) {				
			Node attr = attrs.item(y);
			if(attr.getNodeName().equalsIgnoreCase(attrName)) {
				return attr.getNodeValue();
			}
		}		
		return null;
	}
	
	/**
	 * Expected layout: Table(name) holds ChangeColumn(name, mappingTable, mappingColumn,
	 * condColumn, condValue). That holds AddTable(name) and Handler(className) children. AddTable
	 * holds AddRow, which holds AddColumn(name, value, refTable, refColumn, qryTable, qryColumn).
	 */
	private void loadXML() throws Exception {
		
		Node tableNode = null;		
		tableNames = new HashSet<String>();
		tableMap = new HashMap<String, ArrayList>();
		handlersMap = new HashMap<String, String>();
		
		NodeList tableList = getRootElement().getChildNodes();
		for(int i=0; i<tableList.getLength(); i++) {								
			tableNode = tableList.item(i);			
			
			// Whitespace text nodes and other elements are skipped by this name check.
			if(tableNode.getNodeName().equals("Table")) {
				
				String tableName = getNodeAttributeValue("name", tableNode);
				tableNames.add(tableName);

				//Contains ChangeColumn Node List
				NodeList chgColumns = tableNode.getChildNodes();
				ArrayList chgColumnsList = new ArrayList();
				
				for(int k=0; k<chgColumns.getLength(); k++) {
					
					Node chgColumnNode = chgColumns.item(k);				
					if(chgColumnNode.getNodeName().equals("ChangeColumn")) {
						
						HashMap chgAttrMap = getAttributesMap(chgColumnNode); 
						String chgColumn = (String) chgAttrMap.get("name"); //:NO I18N
						String mappingTable = (String) chgAttrMap.get("mappingTable");
						String mappingColumn = (String) chgAttrMap.get("mappingColumn");
						String condColumn = (String) chgAttrMap.get("condColumn");
						Object condValue = chgAttrMap.get("condValue");
						
						ChangeColumnHandler chgcolHandler = null;
						// The conditional constructor is used only when mappingTable is present
						// and non-empty; otherwise the handler carries just the table and column.
						if(mappingTable !=null && !mappingTable.equals("")) {
							chgcolHandler = new ChangeColumnHandler(tableName, chgColumn, mappingTable, mappingColumn, condColumn, condValue);
						}
						else {
							chgcolHandler = new ChangeColumnHandler(tableName, chgColumn);
						}
						chgColumnsList.add(chgcolHandler);
						NodeList addTablesList = chgColumnNode.getChildNodes();
						// The ChangeColumn's children supply the rows to add and an optional
						// custom handler class.
						addTableHandlers(addTablesList, chgColumn, chgcolHandler);						
					}
				}				
				// A second Table element with the same name replaces the earlier column list.
				tableMap.put(tableName, chgColumnsList);				
			}				
		}
	}
	
	/**
	 * Unlike getNodeAttributeValue, keys here keep their exact case, so "mappingTable" must be
	 * spelled as read below. Values are the attribute strings.
	 */
	private HashMap getAttributesMap(Node attrNode) {
		
		HashMap attrMap = new HashMap();		
		NamedNodeMap attrs = attrNode.getAttributes();
		for(int i=0; i<attrs.getLength(); i++) {
			Attr attribute = (Attr) attrs.item(i);
			attrMap.put(attribute.getName(), attribute.getValue());			
		}
		return attrMap;
	}
	
	/**
	 * Registers one TableHandler on the change-column handler for each AddTable element in the
	 * list. It adds one RowHandler per AddRow, each filled with column handlers. A Handler element
	 * instead records a custom handler class.
	 */
	private void addTableHandlers(NodeList addTablesList, String chgColumn, ChangeColumnHandler chgcolHandler) {
		
		for(int j=0; j<addTablesList.getLength(); j++) {
			Node addTableNode = addTablesList.item(j);
			if(addTableNode.getNodeName().equals("AddTable")) { //NO I18N
				
				String addTblName = getNodeAttributeValue("name", addTableNode);
				// The TableHandler is keyed by the changed column, while each RowHandler is named
				// after the AddTable, which is the table the new row goes into.
				TableHandler tbHandler = chgcolHandler.addTableHandler(chgColumn);
				
				NodeList rowList = addTableNode.getChildNodes();					
				boolean nestedTablesAdded = false;
				for(int l=0; l<rowList.getLength(); l++) {						
					Node rowNode = rowList.item(l);						
					if(rowNode.getNodeName().equals("AddRow")) { //NO I18N
						
						RowHandler rowHandler = tbHandler.addRowHandler(addTblName);
						
						NodeList columnList = rowNode.getChildNodes();							
						for(int m=0; m<columnList.getLength(); m++) {								
							Node colNode = columnList.item(m);								
							if(colNode.getNodeName().equals("AddColumn")) { //NO I18N
								
								HashMap colAttrMap = getAttributesMap(colNode);	
								String colName = (String) colAttrMap.get("name"); //:NO I18N
								Object colValue = colAttrMap.get("value");
								String colRefTable = (String) colAttrMap.get("refTable");
								String colRefColumn = (String) colAttrMap.get("refColumn");
								String colQryTable = (String) colAttrMap.get("qryTable");
								String colQryColumn = (String) colAttrMap.get("qryColumn");
								
								// Precedence: a qryTable means the value is looked up and then
								// translated by a query; otherwise a refTable means it is looked
								// up only; otherwise the literal value attribute is used.
								if(colQryTable != null && !"".equals(colQryTable)) {
									rowHandler.addColumnHandler(colName, colRefTable, colRefColumn, colQryTable, colQryColumn);
								}
								else if(colRefTable != null && !"".equals(colRefTable)) {
									rowHandler.addColumnHandler(colName, colRefTable, colRefColumn);
								}
								else {
									rowHandler.addColumnHandler(colName, colValue);
								}
								
							}
						}							
					}					
					else if(rowNode.getNodeName().equals("AddTable") && !nestedTablesAdded) { //NO I18N
						// One call adds every nested AddTable of this list.
						addTableHandlers(rowList, chgColumn, chgcolHandler);
						nestedTablesAdded = true;
					}
				}
			}
			else if(addTableNode.getNodeName().equals("Handler")) { //NO I18N
				String handlerClass = getNodeAttributeValue("className", addTableNode);
				// Keyed by the outer Table name held in the change-column handler, so a later
				// Handler for the same table overwrites an earlier one.
				handlersMap.put(chgcolHandler.getTableName(), handlerClass);
			}
		}
	}
	
	/**
	 * Builds and stores notification rows for the changes in daob. Tables are first narrowed to
	 * the configured ones. Two tables are handled only by their custom handler. Every other
	 * changed row is then run through the rule tree, and the result is saved and pushed in one
	 * add.
	 */
	public void addNotificationDO(DataObject daob, Persistence proxy) throws Exception {
	
		List tablesList = daob.getTableNames();		
		// After this, tablesList holds only tables that have a Table entry in the config, so
		// tableMap has a list for each of them.
		tablesList.retainAll(this.tableNames);
		
		DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
		
		// This table and Notify_WorkOrder skip the rule tree; only their registered custom handler
		// writes into notifDO.
		if(tablesList.contains("WorkOrderHistory")) {
			String handlerClass = handlersMap.get("WorkOrderHistory");
			if(handlerClass != null) {
				CustomNotificationHandler customHandler = (CustomNotificationHandler) Class.forName(handlerClass).newInstance();
				customHandler.handleDataObject(daob, notifDO);
			}
			// Removing it keeps the generic loop below from processing it again.
			tablesList.remove("WorkOrderHistory");
		}
		if(tablesList.contains("Notify_WorkOrder")) {
			String handlerClass = handlersMap.get("Notify_WorkOrder");
			if(handlerClass != null) {
				CustomNotificationHandler customHandler = (CustomNotificationHandler) Class.forName(handlerClass).newInstance();
				customHandler.handleDataObject(daob, notifDO);
			}
			tablesList.remove("Notify_WorkOrder");
		}
		
		// Everything after this, including persisting notifDO, runs only when isTSEnabled returns
		// true.
		if(TechnicianSpaceUtil.getInstance().isTSEnabled())
		{
			
			if(tablesList.contains("WorkOrderNotes")){
			
				// Only the first WorkOrderNotes row is checked. A public note notifies that work
				// order's requester, with the current user as owner.
				Row workorderNotesRow = daob.getRow("WorkOrderNotes");
				boolean is_public = workorderNotesRow.getBoolean("ISPUBLIC");
				
				if(is_public)
				{
					Long requestId = workorderNotesRow.getLong("WORKORDERID");
					Long ownerID = ServiceDeskUtil.getInstance().getUserId();
					initiatePublicNote(ownerID,requestId);
				}
			}
			
			// Shared across all tables in this call: once one required row fails, no further rows
			// are built, no more custom handlers run and nothing is saved.
			boolean persistDO = true;
			/* Maintains the added values of column in a table. To avoid the repeated addition of user as notifier
			in DynamicNotifications table*/
			List alreadyAddedValues = new ArrayList();
			
			// alreadyAddedValues lives for this whole call, so getReferenceValue hands out each
			// notification row value only once across all tables.
			for(int i=0; i<tablesList.size(); i++) {
				
				String tbName = (String) tablesList.get(i);
				Iterator rowItr = daob.getRows(tbName);
				
				while(rowItr.hasNext()) {
					
					Row daobRow = (Row) rowItr.next();
					ArrayList chgcolHandlerList = tableMap.get(tbName);
					
					for(int j=0; j<chgcolHandlerList.size(); j++) {
						
						ChangeColumnHandler chgcolHandler = (ChangeColumnHandler) chgcolHandlerList.get(j);
						String chgColumn = chgcolHandler.getInterestedColumn();
						
						boolean canAdd = false;
						Object condMatchValue = null;
						Object condValue= chgcolHandler.getCondValue();
						
						// Fires only when the column holds a value and either its current value
						// differs from the original, or the row's operation index is 1.
						// The reason is that a data object merges repeated operations on one row,
						// so without this check every update would produce another notification.
						if( daobRow.get(chgColumn) != null && (!daobRow.get(chgColumn).equals(daobRow.getOriginalValue(chgColumn)) || daobRow.getOperationIndex()==1)) {
							
							/*	Add notifRow only when currentValue != originalValue of columnName.
								dataObject changes itself if two operations are performed on the same row. But the operationList will
								not be containing both the operations and dataobject should be refreshed after every row operation to track changes.
								Notifications are added for every updations.Inorder to resolve the issue checks done for legitimate updations.
							*/
																				
							if(condValue!=null) {

								String mappingTable = chgcolHandler.getMappingTable();
								String mappingColumn = chgcolHandler.getMappingColumn();
								String condColumn = chgcolHandler.getCondColumn();
								// Looks up mappingColumn in mappingTable for the row whose
								// condColumn equals condValue. The rule fires only if the changed
								// column now holds that looked-up value; for example, if the
								// lookup gives 3 and the row's new value is 3, canAdd becomes
								// true.
								condMatchValue = getColValue(mappingTable, mappingColumn, condColumn, condValue);
								
								if(daobRow.get(chgColumn).equals(condMatchValue)) {
									canAdd = true;
								}								
								
							}							
							else {
								canAdd = true;
							}							
						}						
						
						if(canAdd) {
							
							ArrayList tableHandlersList = chgcolHandler.getTableHandlers();				
							for(int k=0; k<tableHandlersList.size(); k++) {				
								
								TableHandler tbHandler = (TableHandler) tableHandlersList.get(k);								
								ArrayList rowHandlersList = tbHandler.getRowHandlers();
								// ApprovalDetails is lenient: a row with an unresolved column is
								// just dropped. For every other table one unresolved row cancels
								// the whole notification.
								boolean allOrNone = true;
								
								if(tbName.equals("ApprovalDetails")) { //NO I18N
									allOrNone = false;
								}
								
								// The persistDO check stops building rows as soon as a strict
								// table has failed.
								for(int l=0; l<rowHandlersList.size() && persistDO; l++) {
									
									RowHandler rowHandler = (RowHandler) rowHandlersList.get(l);
									Row addRow = new Row(rowHandler.getTableName());
									
									ArrayList columnHandlersList = rowHandler.getColumnHandlers();
									boolean persistRow = true;
									
									for(int m=0; m<columnHandlersList.size(); m++) {
										
										ColumnHandler colHandler = (ColumnHandler) columnHandlersList.get(m);
										
										String colName = colHandler.getColumnName();
										Object colValue = colHandler.getColValue();
										
										String colRefTable = colHandler.getColRefTable();
										String colRefColumn = colHandler.getColRefColumn();
										String colQryTable = colHandler.getColQryTable();
										String colQryColumn = colHandler.getColQryColumn();
										
										// A reference is read from the incoming changes first.
										// Failing that, it is read from rows already added to
										// notifDO, such as an id of a notification row built
										// earlier in this call.
										if(colRefTable!=null) {
											
											Object colRefValue = null;
											if(daob.containsTable(colRefTable)) {
												colRefValue = daob.getFirstValue(colRefTable, colRefColumn);
											}
											else if(notifDO.containsTable(colRefTable)){
												colRefValue = getReferenceValue(notifDO,alreadyAddedValues,colRefTable, colRefColumn);
											}
															
											if(colQryTable!=null) {
												// Optionally translates the referenced value through
												// a lookup table, for example from a name to an id.
												colRefValue = getColValue(colQryTable, colQryColumn, colRefColumn, colRefValue);
											}				
											colValue = colRefValue;
										}
										
										// Any column left null, whether a missing literal or a
										// failed lookup, drops the whole row.
										if(colValue==null) {
											persistRow = false;
											break;
										}
										
										addRow.set(colName, colValue);
										
									}
									if(persistRow) {
										notifDO.addRow(addRow);
									}
									else if(allOrNone) {
										persistDO = false;
										break;
									}
								}
							}
						}
					}
					
				}
				// The table's custom handler runs after all its rows, and only while no strict
				// failure has happened.
				if(persistDO) {
					String handlerClass = handlersMap.get(tbName);
					if(handlerClass != null) {
						CustomNotificationHandler customHandler = (CustomNotificationHandler) Class.forName(handlerClass).newInstance();
						customHandler.handleDataObject(daob, notifDO);
					}
				}
				
			}
			// An empty notifDO is not saved. After the add, the stored object is pushed, and user
			// counts are updated only if notification rows were added.
			if(!notifDO.isEmpty()) {
				if(persistDO) {
					DataObject addedDO = DataAccessUtil.getInstance().add(notifDO);
					NotificationActionInvoker.getInstance().pushNotification(addedDO);
					if(addedDO.containsTable("DynamicNotifications")) //NO I18N
					{
						updateUserNotificationsCache(notifDO);
					}
				}
			}
		}						
	}
	
	/**
	 * Reads REQUESTERID of the work order with the given id. userID stays null when no such work
	 * order exists.
	 */
	private long getWorkOrderRequesterID(long workorderid) throws Exception
	{
		Long userID=null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		
		sql.addSelectColumn(Column.getColumn("WorkOrder","REQUESTERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
		
		Criteria woCrit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),workorderid, QueryConstants.EQUAL);
		sql.setCriteria(woCrit);
		
		DataObject woDO = DataAccessUtil.getInstance().get(sql);
		
		if(!woDO.isEmpty())
		{
			userID = (Long)woDO.getFirstValue("WorkOrder","REQUESTERID");
		}
		
		return userID;
	}
	
	/**
	 * Hands out a distinct value of colRefColumn from colRefTable on each call, tracking keys of
	 * table name plus column name plus value. Example: rows with DYNAMICNOTIFICATIONID 10 and 11
	 * give 10 on the first call. The next call skips the key ending in 10 and gives 11, and a
	 * third gives null.
	 */
	private Object getReferenceValue(DataObject daob,List alreadyAddedValues,String colRefTable, String colRefColumn) throws Exception{
	
		// The first call in a run records and returns the first value without scanning the rows.
		if(alreadyAddedValues.size()>0){
			Row rowObj=null;
			Iterator it=daob.getRows(colRefTable);
			while(it.hasNext()){
				rowObj=(Row) it.next();
				if(!alreadyAddedValues.contains(colRefTable+colRefColumn+rowObj.get(colRefColumn))){
					alreadyAddedValues.add(colRefTable+colRefColumn+rowObj.get(colRefColumn));
					return rowObj.get(colRefColumn);
				}
			}				
			return null;
		}else{
			alreadyAddedValues.add(colRefTable+colRefColumn+daob.getFirstValue(colRefTable, colRefColumn));
			return daob.getFirstValue(colRefTable, colRefColumn);
		}
	}
	
	/**
	 * Returns colQryColumn from the first colQryTable row whose colRefColumn equals colRefValue.
	 * It tries the status lookups first and falls back to a database query. It returns null when
	 * neither finds anything.
	 */
	private Object getColValue(String colQryTable, String colQryColumn, String colRefColumn, Object colRefValue) throws Exception {
		
		Object colValue = null;
		
		// For the two approval level tables the config's approval_level_id is matched, in any
		// case, and queried as the LevelID column.
		if(colQryTable.equalsIgnoreCase("Request_ApprovalLevel") || colQryTable.equalsIgnoreCase("PR_ApprovalLevel")) {
			if(colRefColumn.equalsIgnoreCase("approval_level_id"))
			{
				colRefColumn = "LevelID";
			}
		}
		
		// A null from the cache, whether from no match, an unsupported table or an exception,
		// always falls through to the query.
		colValue = getColValueFromCache(colQryTable, colQryColumn, colRefColumn, colRefValue);
		if(colValue == null ){
			Criteria colCrit = new Criteria(Column.getColumn(colQryTable, colRefColumn), colRefValue, QueryConstants.EQUAL);
			DataObject coldaob = DataAccessUtil.getInstance().get(colQryTable, colCrit);
			
			if(!coldaob.isEmpty()) {
				colValue = coldaob.getFirstValue(colQryTable, colQryColumn);
			}
		}
		return colValue;
	}
	
	/**
	 * Serves only two lookups: approval status by STATUSNAME and status by INTERNALNAME, both
	 * turned into ids. The ApprovalStatusDefinition table name matches in any case,
	 * StatusDefinition only exactly. Errors are printed and yield null.
	 */
	private Object getColValueFromCache(String colQryTable, String colQryColumn, String colRefColumn, Object colRefValue){
		Object colValue = null;
		try{
			if("ApprovalStatusDefinition".equalsIgnoreCase(colQryTable) && "STATUSNAME".equalsIgnoreCase(colRefColumn)){
				AeSdpBridgeInterface sdpBridgeInterface =  (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); 
	    		colValue = sdpBridgeInterface.getApprovalStatusId((String)colRefValue);
    		}
    		else if("StatusDefinition".equals(colQryTable) && "INTERNALNAME".equalsIgnoreCase(colRefColumn)){
				AeSdpBridgeInterface sdpBridgeInterface =  (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); 
	    		colValue = sdpBridgeInterface.getStatusId((String)colRefValue);
    		}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return colValue;
	}
	
	/**
	 * Increments the cached unseen notification count of each notified user
	 * (except the notification owner) and pushes the count and desktop
	 * notification messages to the user.
	 *   
	 * @param notifDO
	 * @throws Exception
	 */
	public void updateUserNotificationsCache(DataObject notifDO)
			throws Exception {
		updateUserNotificationsCache(notifDO, null);
	}

	/**
	 * For each UserNotifications row in notifDO, finds its DynamicNotifications row by id. It then
	 * updates the recipient's cached count and sends websocket messages. Any exception is printed
	 * and swallowed, so callers never see a failure here.
	 */
	public void updateUserNotificationsCache(DataObject notifDO, JSONObject additional_information)
			throws Exception {
		HashMap notifUserMap = (HashMap) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT"); //NO I18N
		JSONObject notifJSON = null;
		try {
			// With no cache map yet, nothing is counted or sent.
			if (notifUserMap != null) {// Case when cache is not yet created 
				Iterator userItr = notifDO.getRows("UserNotifications");

				while (userItr.hasNext()) {
					Row userNotifRow = (Row) userItr.next();

					Long userId = (Long) userNotifRow.get("USERID");
					Long dynamicNotifId = (Long) userNotifRow.get("DYNAMICNOTIFICATIONID");

					Criteria dynamicNotifCrit = new Criteria(Column.getColumn("DynamicNotifications",
							"DYNAMICNOTIFICATIONID"), dynamicNotifId, QueryConstants.EQUAL);
					Row dynamicNotifRow = notifDO.getRow("DynamicNotifications", dynamicNotifCrit);
					Long ownerId = (Long) dynamicNotifRow.get("OWNERID");

					// Users are not notified of their own actions; a null owner still notifies
					// everyone.
					if (ownerId == null || !(ownerId.equals(userId))) {
						String notifType = (String) dynamicNotifRow.get("NOTIFY_TYPE");
						Long moduleID = (Long) dynamicNotifRow.get("MODULEID");
						String module=dynamicNotifRow.getString("MODULE");
						
						DataObject notifAttrDO = TechnicianSpaceUtil.getInstance().getNotificationAttributesDO();
						Row notifAttrRow = notifAttrDO.getRow("NotificationAttributes",new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), notifType, QueryConstants.EQUAL));
						String notificationMsg = (String) notifAttrRow.get("MESSAGE_KEY");
						boolean isCommonNotif = (Boolean) notifAttrRow.get("ISCOMMONNOTIFICATION");
						notifJSON = (JSONObject) notifUserMap.get(userId);
						// Users with no entry in the cached map get neither a count increment nor
						// messages.
						if (notifJSON != null) {
							JSONObject dontDisturbOption = TechnicianSpaceUtil.getInstance().getUserDontDisturbOption(userId);
							if(dontDisturbOption == null) {
								dontDisturbOption = new JSONObject();
								dontDisturbOption.put("is_enabled", false);
							}
							
							String dont_disturb = dontDisturbOption.get("is_enabled").toString();
							
							Integer notifCount;
							// Locking the user's JSON keeps concurrent increments from losing a
							// count; for example, 4 becomes 5 exactly once per notification row.
							synchronized (notifJSON) {
								notifCount = (Integer) notifJSON.get("notifCount");

								notifCount = notifCount + 1;

								notifJSON.put("notifCount", notifCount);
							}
							notifUserMap.put(userId, notifJSON);

							// The count is always cached, but messages are sent only when
							// isTSEnabled returns true.
							if(TechnicianSpaceUtil.getInstance().isTSEnabled())
							{
								JSONObject notifObj = new JSONObject();
								
								notifObj.put("COUNT", notifCount);
								notifObj.put("is_dont_disturb_enabled", dont_disturb);
								
								Message notifCountMessage = new Message(notifObj.toString(),0L,"dynNotif","DynamicNotifications",
										"notifCount",userId.toString());
	
								NotificationServlet.sendUserMessage(userId.toString(),notifCountMessage);
								
								// Desktop messages are skipped only when is_enabled is set to
								// true; a missing setting was defaulted to false above.
								if("false".equals(dont_disturb) || dont_disturb == null) { //NO I18N
									JSONObject desktopObj = new JSONObject();
									desktopObj.put("notif_mesg", notificationMsg); 
									desktopObj.put("id", dynamicNotifId);
									desktopObj.put("type",notifType);
									desktopObj.put("module_id", moduleID); 
									desktopObj.put("module", module);
									Long helpdeskId=MDHSettings.getInstance().getHelpdeskId(moduleID);
									JSONObject helpdesk = new JSONObject();
									
									JSONObject data = TechnicianSpaceUtil.getInstance().getDisplayMessage(ServiceDeskUtil.getInstance().getUserName(ownerId),moduleID,notifType, userId);
									Boolean isHelpdeskOwner = MDHSettings.getInstance().isPortalOwnerForHelpdesk(helpdeskId,userId );
									String display_message = data.getString("display_message");
									// The notification id is appended between double hashes, for
									// example "...##42##".
									display_message = display_message + "##"+ dynamicNotifId+ "##";
									String portalName = MDHSettings.getInstance().getHelpdeskName(helpdeskId);
									// In a multi-helpdesk setup, non-common notifications also
									// name their helpdesk.
									if(MDHSettings.getInstance().isMDHSetup() && !notifAttrRow.getBoolean("ISCOMMONNOTIFICATION"))
									{
										display_message = display_message + " - " + MDHSettings.getInstance().getHelpdeskName(helpdeskId);
									}
									if(data.has("module_id"))
									{
										desktopObj.put("module_id", data.get("module_id").toString());
									}
									desktopObj.put("display_message",display_message);
									helpdesk.put("is_owner", isHelpdeskOwner);
									helpdesk.put("name", portalName);
									helpdesk.put("status",MDHSettings.getInstance().getHelpdeskStatus(helpdeskId));
									helpdesk.put("id", helpdeskId);
									desktopObj.put("helpdesk",helpdesk);
									
									if("account-locked".equals(notifType)) {
										desktopObj.put("is_account_locked", data.getBoolean("is_account_locked"));
									}
									
									if(notifType.contains("comment")) {
										Long senderId = (Long)dynamicNotifRow.get("OWNERID");
										String senderName = ServiceDeskUtil.getInstance().getUserName(senderId);
										desktopObj.put("sender_name", senderName);
									}
									
									if("account-locked".equals(notifType)){
										Criteria crit = new Criteria(Column.getColumn("LockedAccountDetails","LOCK_ID"), moduleID, QueryConstants.EQUAL);
										SelectQuery query = TechnicianSpaceUtil.getInstance().getSelectQueryforLockedAccount();
										query.setCriteria(crit);
										DataObject accountLockDO = DataAccessUtil.getInstance().get(query);
										
										if(accountLockDO.containsTable("LockedAccountDetails"))
										{
											JSONObject lockedUserInfoObj = TechnicianSpaceUtil.getInstance().getLockedAccountDetails(moduleID, accountLockDO);
											desktopObj.put("locked_username", lockedUserInfoObj.getString("locked_username"));
											desktopObj.put("locked_ipaddress", lockedUserInfoObj.getString("locked_ipaddress"));
										}
									}
									
									if(!isCommonNotif && MDHSettings.getInstance().isMDHSetup())      //No I18N
									{
										Long helpdeskID=MDHSettings.getInstance().getHelpdeskId(moduleID);
										desktopObj.put("helpdesk_name", MDHSettings.getInstance().getHelpdeskName(helpdeskID));
									}
									
									// Request notifications are enriched with request details
									// fetched through the v3 GET API.
									if("Request".equals(module))
									{
										APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("request", moduleID, null, null, true, true, false, null);
										JSONObject request = apiRequest.response.getResultJSON(EntityOperation.GET).getJSONObject("request");
										
										String sub = request.getString("subject");
										String desc = "";
										// org.json renders a JSON null as "null", so this test
										// leaves desc empty for a null description.
										if(!"null".equals(request.get("description").toString())){
											desc = request.getString("description");
										}
										String req_name = request.getJSONObject("requester").getString("name");
										Long dueby_unix_time = null;
										if(!"null".equals(request.get("due_by_time").toString()))
										{
											dueby_unix_time = request.getJSONObject("due_by_time").getLong("value");
										}
										JSONObject priority = null;
										if(request.has("priority") && !"null".equals(request.get("priority").toString()))
										{
											priority = request.getJSONObject("priority");
										}
										String notifTitle = null;
										String notifActionId = null;
										Long ownerID = null;
										if(request.has("technician") && !"null".equals(request.get("technician").toString()))
										{
											ownerID = request.getJSONObject("technician").getLong("id");
										}
										String dueby = ServiceDeskUtil.getTimeAsString(ownerID, dueby_unix_time,"-"); //NO I18N
										// The description is stripped of HTML and trimmed to 100
										// characters.
										desc = StringUtil.getInstance().getUnHTMLTrimmedString(StringUtil.getInstance().getCleanHTML(desc), 100);
										
										// Only these five types set a title and action id; any
										// other type sends both as null.
										if("notes-add".equals(notifType))
										{
											notifTitle = SDResourceBundle.getI18nMsg("sdp.notification.note.added");
											notifActionId="wo_na_";
										}
										else if("req-assign".equals(notifType))
										{
											notifTitle = SDResourceBundle.getI18nMsg("sdp.notification.request.assigned");
											notifActionId="wo_ra_";
										}
										else if("req-approval".equals(notifType))
										{
											notifTitle = SDResourceBundle.getI18nMsg("sdp.notification.request.for.approval");
											notifActionId="wo_appr_";
										}
										else if("req-rejected".equals(notifType))
										{
											notifTitle = SDResourceBundle.getI18nMsg("sdp.request.reject.success");
											notifActionId="wo_appr_";
										}
										else if("req-approved".equals(notifType))
										{
											notifTitle = SDResourceBundle.getI18nMsg("sdp.request.approval.success");
											notifActionId="wo_appr_";
										}
										
										// For example, request 42 with subject Printer becomes
										// "#42 Printer".
										desktopObj.put("sub", "#" + moduleID + " " + sub);
										desktopObj.put("req", req_name);
										desktopObj.put("dueby", dueby);
										desktopObj.put("priority", priority);
										desktopObj.put("title", notifTitle); 
										desktopObj.put("actionId", notifActionId);
										desktopObj.put("desc", desc);
										loadAccObjInDesktopObj(request, desktopObj);
									}
									
									// Sent to the user keyed by the notification id; the count
									// message above was keyed by the user id.
									Message desktopMesg = new Message(desktopObj.toString(),0L,"dynNotif","DynamicNotifications",
											"desktop_notif",dynamicNotifId.toString());
									NotificationServlet.sendUserMessage(userId.toString(),desktopMesg);
									// Only in the service desk build is the same payload also
									// handed to the bridge plugin notifier.
									if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
									{
										AeSdpBridgeInterface sdpBridge =  (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
										sdpBridge.sendPluginNotification(desktopObj, userId);
									}
								}
							}
						}
						// Re-adds the map after each recipient that is not the owner, even when
						// that user had no cached entry.
						CacheUtil.addToCache("USER_NOTIFICATION_COUNT",	notifUserMap, null);
					}
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Does nothing in this class; as a public instance method it can be overridden by a subclass
	 * that getInstance returns.
	 */
	public void loadAccObjInDesktopObj(JSONObject request, JSONObject desktopObj) {
		
	}

	/**
	 * Notifies only the request's requester of a new public note. Errors are printed and not
	 * rethrown, so note handling never aborts addNotificationDO.
	 */
	private void initiatePublicNote(Long ownerID, Long requestId) throws Exception {

		try {
			Long requesterID = getWorkOrderRequesterID(requestId);
			ArrayList usersList = new ArrayList();
			usersList.add(requesterID);
			TechnicianSpaceUtil.getInstance().addUsersNotification("Request", requestId, "notes-add", ownerID, usersList,null);
		} catch(Exception e){
			e.printStackTrace();
		}
	}	
	/**
	 * Parsed config root, cached by getRootElement.
	 */
	private Element rootElement = null;
	/**
	 * Maps a watched table name to its ChangeColumnHandler list.
	 */
	private HashMap<String, ArrayList> tableMap;
	/**
	 * Maps a table name to a custom handler class name from its Handler element.
	 */
	private HashMap<String, String> handlersMap;
	/**
	 * Shared instance, guarded by the synchronized getInstance.
	 */
	private static NotificationOperationHandler instance = null;
}
