-- Tables of the help desk and the rows a new installation starts with.

-- Sequence state: the last reserved value of each sequence ("Table.COLUMN"), of the default
-- helpdesk and of the other helpdesks.
CREATE TABLE SeqGenState (
    NAME VARCHAR(250) PRIMARY KEY,
    BATCHEND BIGINT NOT NULL
);
CREATE TABLE SDSeqGenState (
    NAME VARCHAR(250) NOT NULL,
    HELPDESKID BIGINT NOT NULL,
    BATCHEND BIGINT NOT NULL,
    PRIMARY KEY (NAME, HELPDESKID)
);

CREATE TABLE HelpDeskDetails (
    ID BIGINT PRIMARY KEY,
    NAME VARCHAR(250) NOT NULL
);

-- Users, their logins, accounts and roles.
CREATE TABLE AaaUser (
    USER_ID BIGINT PRIMARY KEY,
    FIRST_NAME VARCHAR(100) NOT NULL
);
CREATE TABLE AaaLogin (
    LOGIN_ID BIGINT PRIMARY KEY,
    USER_ID BIGINT NOT NULL REFERENCES AaaUser (USER_ID) ON DELETE CASCADE,
    NAME VARCHAR(100) NOT NULL,
    DOMAINNAME VARCHAR(100)
);
CREATE TABLE AaaService (
    SERVICE_ID BIGINT PRIMARY KEY,
    NAME VARCHAR(100) NOT NULL UNIQUE
);
CREATE TABLE AaaAccount (
    ACCOUNT_ID BIGINT PRIMARY KEY,
    LOGIN_ID BIGINT NOT NULL REFERENCES AaaLogin (LOGIN_ID) ON DELETE CASCADE,
    SERVICE_ID BIGINT NOT NULL REFERENCES AaaService (SERVICE_ID)
);
CREATE TABLE AaaRole (
    ROLE_ID BIGINT PRIMARY KEY,
    NAME VARCHAR(100) NOT NULL UNIQUE
);
CREATE TABLE SDAuthorizedRole (
    ACCOUNT_ID BIGINT NOT NULL REFERENCES AaaAccount (ACCOUNT_ID) ON DELETE CASCADE,
    ROLE_ID BIGINT NOT NULL REFERENCES AaaRole (ROLE_ID) ON DELETE CASCADE,
    PRIMARY KEY (ACCOUNT_ID, ROLE_ID)
);
-- Single-sign-on sessions of accounts.
CREATE TABLE AaaAccHttpSession (
    SSO_ID VARCHAR(100) PRIMARY KEY,
    ACCOUNT_ID BIGINT NOT NULL REFERENCES AaaAccount (ACCOUNT_ID) ON DELETE CASCADE
);

CREATE TABLE GlobalConfig (
    CATEGORY VARCHAR(100) NOT NULL,
    PARAMETER VARCHAR(100) NOT NULL,
    PARAMVALUE VARCHAR(1000),
    PRIMARY KEY (CATEGORY, PARAMETER)
);

CREATE TABLE AttachmentConfig (
    PARAMETER VARCHAR(100) PRIMARY KEY,
    PARAMVALUE TEXT,
    DESCRIPTION VARCHAR(250)
);

-- One-time parameter tokens: ENCRYPTEDKEY stands for the parameters in ENCRYPTEDURL.
CREATE TABLE URLEncryptionDetails (
    URLID BIGINT PRIMARY KEY,
    ENCRYPTEDURL TEXT NOT NULL,
    ENCRYPTEDKEY VARCHAR(100) NOT NULL UNIQUE,
    CREATEDTIME BIGINT NOT NULL,
    CREATEDBY BIGINT,
    VALIDITY INTEGER
);

-- API keys of technicians; a key without EXPIRYTIME does not expire.
CREATE TABLE TechnicianKey (
    TECHNICIANKEY VARCHAR(100) PRIMARY KEY,
    USERID BIGINT NOT NULL REFERENCES AaaUser (USER_ID) ON DELETE CASCADE,
    EXPIRYTIME BIGINT
);

-- The system log, and the attachments of its entries.
CREATE TABLE ErrorLog (
    ERRORLOGID BIGINT PRIMARY KEY,
    HELPDESKID BIGINT REFERENCES HelpDeskDetails (ID),
    OCCURREDTIME BIGINT NOT NULL,
    MESSAGE TEXT,
    ERRORMODULE VARCHAR(100),
    SUBERRORMODULE VARCHAR(100),
    PROBABLECAUSE TEXT,
    OWNERID BIGINT,
    TYPE VARCHAR(20),
    ACTION VARCHAR(20),
    IPADDRESS VARCHAR(50),
    HASATTACHMENT BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE SDeskAttachment (
    ATTACHMENTID BIGINT PRIMARY KEY,
    FILENAME VARCHAR(250) NOT NULL,
    FILEPATH VARCHAR(500) NOT NULL,
    FILESIZE BIGINT,
    CONTENTTYPE VARCHAR(250),
    CREATEDBY BIGINT,
    CREATEDTIME BIGINT,
    ISDELETED BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE ErrorLogAttachments (
    ERRORLOGID BIGINT NOT NULL REFERENCES ErrorLog (ERRORLOGID) ON DELETE CASCADE,
    ATTACHMENTID BIGINT NOT NULL REFERENCES SDeskAttachment (ATTACHMENTID) ON DELETE CASCADE,
    PRIMARY KEY (ERRORLOGID, ATTACHMENTID)
);

-- Settings of the performance monitoring and the health meter.
CREATE TABLE StabilityGlobalConfig (
    ID BIGINT PRIMARY KEY,
    CATEGORY VARCHAR(100) NOT NULL,
    PARAMETER VARCHAR(100) NOT NULL,
    PARAMVALUE VARCHAR(250),
    DESCRIPTION VARCHAR(250)
);

INSERT INTO HelpDeskDetails (ID, NAME) VALUES (1, 'IT Helpdesk');

INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'System'), (2, 'administrator');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (1, 2, 'administrator', NULL);
INSERT INTO AaaService (SERVICE_ID, NAME) VALUES (1, 'System');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, SERVICE_ID) VALUES (1, 1, 1);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'SDAdmin');
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 1);

INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
    ('SECURITY_SETTINGS', 'SAMESITECOOKIE', 'Lax'),
    ('LOGIN', 'PASSWORD_ENCRYPTION', 'true'),
    ('ERRORLOG', 'ALLOW_ERRORLOG_USER_DELETE', 'true');

-- The administrator's API key, new for each installation.
INSERT INTO TechnicianKey (TECHNICIANKEY, USERID) VALUES (upper(gen_random_uuid()::text), 2);

INSERT INTO AttachmentConfig (PARAMETER, PARAMVALUE, DESCRIPTION) VALUES
    ('BlackList_Or_WhiteList', 'blacklist', 'Whether FileExtensions lists the extensions refused or the only ones allowed'),
    ('FileExtensions', 'exe,bat,cmd,com,msi,sh,ps1,vbs,js,jar', 'Extensions of attachments, comma separated'),
    ('Strict_Or_Lenient', 'lenient', 'Whether an attachment''s content must match its extension');

INSERT INTO StabilityGlobalConfig (ID, CATEGORY, PARAMETER, PARAMVALUE, DESCRIPTION) VALUES
    (1, 'PerformanceMonitor', 'CPULimit', '90', 'CPU usage in percent above which performance dumps are taken'),
    (2, 'PerformanceMonitor', 'UsedMemoryLimit', '90', 'Used heap in percent of the maximum above which a heap dump is taken'),
    (3, 'DiskIOCheck', 'ISENABLED', 'true', 'Whether the performance monitoring times disk operations'),
    (4, 'PerformanceEmailNotification', 'ISENABLED', 'true', 'Whether performance notifications are mailed'),
    (5, 'DiskSpaceNotification', 'DiskSizeThreshold', '80', 'Used disk space in percent above which a notification is sent'),
    (6, 'LogFileSizeNotification', 'LogFileSizeThreshold', '10240', 'Size in MB of the SQL Server log file above which a notification is sent'),
    (7, 'diskIO', 'Open', '140000', 'Average nanoseconds to open a file'),
    (8, 'diskIO', 'WriteandRead', '90000', 'Average nanoseconds to write and read 4 KB'),
    (9, 'diskIO', 'Close', '90000', 'Average nanoseconds to close a file'),
    (10, 'diskIO', 'Delete', '290000', 'Average nanoseconds to delete a file'),
    (11, 'HealthMeter', 'LastCollectedDateTime', '', 'When the health meter was last generated (MM-dd-yyyy HH:mm:ss)'),
    (12, 'HealthMeter', 'OOM', 'false', 'Whether an OutOfMemoryError occurred'),
    (13, 'HealthMeter', 'OOMClearedDateTime', '', 'When the OutOfMemoryError flag was cleared'),
    (14, 'HealthMeter', 'NMC', 'false', 'Whether the database connections ran out'),
    (15, 'HealthMeter', 'NMCClearedDateTime', '', 'When the connections flag was cleared'),
    (16, 'TableDataCount', 'LastCollectedDateTime', '', 'When the rows of the tables were last counted');

-- The generated keys go on after the rows above.
INSERT INTO SeqGenState (NAME, BATCHEND) VALUES
    ('HelpDeskDetails.ID', 1),
    ('AaaUser.USER_ID', 2),
    ('AaaLogin.LOGIN_ID', 1),
    ('AaaService.SERVICE_ID', 1),
    ('AaaAccount.ACCOUNT_ID', 1),
    ('AaaRole.ROLE_ID', 1),
    ('StabilityGlobalConfig.ID', 16);

-- Integration keys of other programs: KEYVALUE is stored encrypted; OWNERID, an administrator, alone may change the key.
ALTER TABLE AaaUser ADD COLUMN IF NOT EXISTS EMAILID VARCHAR(250);
CREATE TABLE IntegrationKey (
    KEYID BIGINT PRIMARY KEY,
    NAME VARCHAR(250) NOT NULL,
    KEYVALUE TEXT,
    OWNERID BIGINT REFERENCES AaaUser (USER_ID)
);

-- Audit history of the administrators' changes: the operation on a record, and each field's old and new value.
CREATE TABLE AdminAuditHistory (
    HISTORYID BIGINT PRIMARY KEY,
    ENTITY VARCHAR(100),
    ENTITYID BIGINT,
    OPERATION VARCHAR(50),
    COMMENTS TEXT,
    OPERATEDBY BIGINT,
    OPERATEDTIME BIGINT,
    HELPDESKID BIGINT,
    MODULE VARCHAR(100)
);
CREATE TABLE AdminAuditHistoryDiff (
    DIFFID BIGINT PRIMARY KEY,
    HISTORYID BIGINT NOT NULL REFERENCES AdminAuditHistory (HISTORYID) ON DELETE CASCADE,
    COLUMNNAME VARCHAR(250) NOT NULL,
    OLDVALUE TEXT,
    NEWVALUE TEXT
);

-- Fields that administrators add to the records of a module (UDFCategory), kept in column
-- COLUMN_NAME of TABLE_NAME; a module with SAVEASTEXT keeps a pick list's value as its text.
-- OPTIONS_ATTRIBUTE_CONFIG gives each attribute of the options its column: {"key": {"column_name", "display_name"}}.
CREATE TABLE EntityStatus (
    STATUSID BIGINT PRIMARY KEY,
    INTERNALNAME VARCHAR(50) NOT NULL UNIQUE,
    DISPLAYNAME VARCHAR(100) NOT NULL
);
CREATE TABLE UDFCategory (
    CATEGORYID BIGINT PRIMARY KEY,
    NAME VARCHAR(100) NOT NULL UNIQUE,
    ISENABLED BOOLEAN NOT NULL DEFAULT TRUE,
    SAVEASTEXT BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE UDFField (
    FIELDID BIGINT PRIMARY KEY,
    NAME VARCHAR(250) NOT NULL,
    FIELD_TYPE VARCHAR(50) NOT NULL,
    STATUSID BIGINT NOT NULL REFERENCES EntityStatus (STATUSID),
    CATEGORYID BIGINT NOT NULL REFERENCES UDFCategory (CATEGORYID),
    REFERENCE_ENTITY VARCHAR(100),
    TABLE_NAME VARCHAR(100) NOT NULL,
    COLUMN_NAME VARCHAR(100) NOT NULL,
    OPTIONS_HAS_IMAGE BOOLEAN NOT NULL DEFAULT FALSE,
    OPTIONS_ATTRIBUTE_CONFIG TEXT
);
-- The options of pick-list fields, in VALUE_INDEX order; a deleted one has index -1.
CREATE TABLE UDFPickList (
    PickListID BIGINT PRIMARY KEY,
    FIELD_ID BIGINT NOT NULL REFERENCES UDFField (FIELDID),
    VALUE VARCHAR(250) NOT NULL,
    VALUE_INDEX INTEGER NOT NULL,
    IS_DELETED BOOLEAN NOT NULL DEFAULT FALSE,
    TABLENAME VARCHAR(100),
    COLUMNNAME VARCHAR(100),
    ATTRIBUTE_1 VARCHAR(250),
    ATTRIBUTE_2 VARCHAR(250),
    ATTRIBUTE_3 VARCHAR(250),
    ATTRIBUTE_4 VARCHAR(250),
    ATTRIBUTE_5 VARCHAR(250)
);
-- The added fields' values of requests.
CREATE TABLE IF NOT EXISTS WorkOrder_Fields (WORKORDERID BIGINT PRIMARY KEY);
ALTER TABLE WorkOrder_Fields ADD COLUMN IF NOT EXISTS UDF_CHAR1 VARCHAR(250), ADD COLUMN IF NOT EXISTS UDF_CHAR2 VARCHAR(250), ADD COLUMN IF NOT EXISTS UDF_CHAR3 VARCHAR(250);

-- Which settings ask for a second factor before they change.
CREATE TABLE TwoFactorAction (
    ID BIGINT PRIMARY KEY,
    MAIL_SERVER_SETTINGS BOOLEAN NOT NULL DEFAULT FALSE,
    ADV_SETTINGS_TFA BOOLEAN NOT NULL DEFAULT FALSE,
    FIELD_FORM_RULES BOOLEAN NOT NULL DEFAULT FALSE,
    CUSTOM_FUNCTIONS_TFA BOOLEAN NOT NULL DEFAULT FALSE,
    APP_SERVICE_ACTIONS BOOLEAN NOT NULL DEFAULT FALSE
);

UPDATE AaaUser SET EMAILID = 'administrator@localhost' WHERE USER_ID = 2;
INSERT INTO AaaUser (USER_ID, FIRST_NAME, EMAILID) VALUES (3, 'admin2', 'admin2@localhost');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (2, 3, 'admin2', NULL);
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, SERVICE_ID) VALUES (2, 2, 1);
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (2, 1);
INSERT INTO TechnicianKey (TECHNICIANKEY, USERID) VALUES (upper(gen_random_uuid()::text), 3);
INSERT INTO EntityStatus (STATUSID, INTERNALNAME, DISPLAYNAME) VALUES (1, 'draft', 'Draft'), (2, 'published', 'Published'), (3, 'retired', 'Retired');
INSERT INTO UDFCategory (CATEGORYID, NAME, ISENABLED, SAVEASTEXT) VALUES (1, 'request', TRUE, TRUE), (2, 'change', FALSE, FALSE);
INSERT INTO UDFField (FIELDID, NAME, FIELD_TYPE, STATUSID, CATEGORYID, TABLE_NAME, COLUMN_NAME, OPTIONS_ATTRIBUTE_CONFIG) VALUES
    (1, 'Colour', 'Pick List', 2, 1, 'WorkOrder_Fields', 'UDF_CHAR1', '{"colour_code": {"column_name": "ATTRIBUTE_1", "display_name": "Colour code"}}'),
    (2, 'Size', 'Pick List', 1, 1, 'WorkOrder_Fields', 'UDF_CHAR2', NULL),
    (3, 'Notes', 'Single Line', 2, 1, 'WorkOrder_Fields', 'UDF_CHAR3', NULL);
INSERT INTO UDFPickList (PickListID, FIELD_ID, VALUE, VALUE_INDEX, TABLENAME, COLUMNNAME) VALUES
    (11, 1, 'Red', 1, 'WorkOrder_Fields', 'UDF_CHAR1'),
    (12, 1, 'Green', 2, 'WorkOrder_Fields', 'UDF_CHAR1'),
    (13, 1, 'Blue', 3, 'WorkOrder_Fields', 'UDF_CHAR1');
INSERT INTO TwoFactorAction (ID) VALUES (1);
INSERT INTO SeqGenState (NAME, BATCHEND) VALUES
    ('EntityStatus.STATUSID', 3),
    ('UDFCategory.CATEGORYID', 2),
    ('UDFField.FIELDID', 3),
    ('UDFPickList.PICKLISTID', 13),
    ('TwoFactorAction.ID', 1);
UPDATE SeqGenState SET BATCHEND = 3 WHERE NAME = 'AaaUser.USER_ID';
UPDATE SeqGenState SET BATCHEND = 2 WHERE NAME IN ('AaaLogin.LOGIN_ID', 'AaaAccount.ACCOUNT_ID');

-- Sign-in: passwords (PASSWORD is the hex SHA-256 of SALT followed by the password), account
-- sessions and the account session of each single-sign-on id.
CREATE TABLE AaaPassword (
    ACCOUNT_ID BIGINT PRIMARY KEY REFERENCES AaaAccount (ACCOUNT_ID) ON DELETE CASCADE,
    PASSWORD VARCHAR(100) NOT NULL,
    SALT VARCHAR(100) NOT NULL
);
CREATE TABLE AaaAccSession (
    SESSION_ID BIGINT PRIMARY KEY,
    ACCOUNT_ID BIGINT NOT NULL REFERENCES AaaAccount (ACCOUNT_ID) ON DELETE CASCADE,
    USER_HOST VARCHAR(100),
    OPENTIME BIGINT NOT NULL,
    CLOSETIME BIGINT
);
ALTER TABLE AaaAccHttpSession ADD COLUMN SESSION_ID BIGINT REFERENCES AaaAccSession (SESSION_ID) ON DELETE CASCADE;
-- Sign-in settings: TFA/TFA_ENABLED, TFA_MODE, TFA_LOGIN_RULE, TFA_LOGIN_RULES_MAX_USERS_SELECT_LIMIT.
CREATE TABLE LoginConfig (
    CATEGORY VARCHAR(100) NOT NULL,
    PARAMETER VARCHAR(100) NOT NULL,
    PARAMVALUE TEXT,
    PRIMARY KEY (CATEGORY, PARAMETER)
);
-- Operations that ask for more: OPERATION_TFA, the second factor for the admin settings.
CREATE TABLE AccessRule (
    NAME VARCHAR(100) PRIMARY KEY,
    ISENABLED BOOLEAN NOT NULL DEFAULT FALSE
);
-- The second factor: the address each user gets codes at, browsers that skip it, backup codes.
CREATE TABLE TFAEnrollment (
    USER_ID BIGINT PRIMARY KEY REFERENCES AaaUser (USER_ID) ON DELETE CASCADE,
    MODE VARCHAR(20) NOT NULL,
    EMAIL VARCHAR(250),
    ENROLLEDTIME BIGINT
);
CREATE TABLE TFATrustedBrowser (
    ID BIGINT PRIMARY KEY,
    USER_ID BIGINT NOT NULL REFERENCES AaaUser (USER_ID) ON DELETE CASCADE,
    TOKEN VARCHAR(100) NOT NULL UNIQUE,
    BROWSER VARCHAR(500),
    CREATEDTIME BIGINT
);
CREATE TABLE TFABackupCode (
    USER_ID BIGINT NOT NULL REFERENCES AaaUser (USER_ID) ON DELETE CASCADE,
    CODE VARCHAR(20) NOT NULL,
    USED BOOLEAN NOT NULL DEFAULT FALSE,
    PRIMARY KEY (USER_ID, CODE)
);
-- The enrollments moved to the multi-factor store.
CREATE TABLE MFAEnrollment (
    USER_ID BIGINT PRIMARY KEY REFERENCES AaaUser (USER_ID) ON DELETE CASCADE,
    MODE VARCHAR(20) NOT NULL,
    EMAIL VARCHAR(250),
    ENROLLEDTIME BIGINT
);

-- The administrator's password is administrator, with a salt new for each installation.
INSERT INTO AaaPassword (ACCOUNT_ID, PASSWORD, SALT)
    SELECT 1, encode(sha256(convert_to(salt || 'administrator', 'UTF8')), 'hex'), salt FROM (SELECT md5(random()::text) AS salt) s;
INSERT INTO LoginConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
    ('TFA', 'TFA_ENABLED', 'false'),
    ('TFA', 'TFA_MODE', 'MAIL'),
    ('TFA', 'TFA_LOGIN_RULES_MAX_USERS_SELECT_LIMIT', '25');
INSERT INTO AccessRule (NAME, ISENABLED) VALUES ('OPERATION_TFA', FALSE);
INSERT INTO TFAEnrollment (USER_ID, MODE, EMAIL, ENROLLEDTIME) VALUES (2, 'MAIL', 'administrator@localhost', 0);

-- Users of the help desk, their portal membership and the portal's technicians.
CREATE TABLE SDUser (
    USERID BIGINT PRIMARY KEY REFERENCES AaaUser (USER_ID) ON DELETE CASCADE
);
CREATE TABLE PortalUsers (
    ID BIGINT PRIMARY KEY,
    USERID BIGINT NOT NULL REFERENCES SDUser (USERID) ON DELETE CASCADE
);
CREATE TABLE PortalTechnicians (
    ID BIGINT PRIMARY KEY REFERENCES PortalUsers (ID) ON DELETE CASCADE
);
INSERT INTO SDUser (USERID) VALUES (1), (2);
INSERT INTO PortalUsers (ID, USERID) VALUES (1, 2);
INSERT INTO PortalTechnicians (ID) VALUES (1);
INSERT INTO SeqGenState (NAME, BATCHEND) VALUES ('PortalUsers.ID', 1);

-- Requests (what the notifications read of them) and their notes.
CREATE TABLE WorkOrder (
    WORKORDERID BIGINT PRIMARY KEY,
    REQUESTERID BIGINT,
    TECHNICIANID BIGINT,
    TITLE VARCHAR(250),
    DESCRIPTION TEXT,
    DUEBYTIME BIGINT
);
CREATE TABLE WorkOrderNotes (
    NOTESID BIGINT PRIMARY KEY,
    WORKORDERID BIGINT NOT NULL REFERENCES WorkOrder (WORKORDERID) ON DELETE CASCADE,
    ISPUBLIC BOOLEAN NOT NULL DEFAULT FALSE
);

-- Bell notifications: their types, the notifications and their users, and who does not want to be disturbed.
CREATE TABLE NotificationAttributes (
    NOTIFY_TYPE VARCHAR(100) PRIMARY KEY,
    MESSAGE_KEY VARCHAR(250),
    ISCOMMONNOTIFICATION BOOLEAN NOT NULL
);
CREATE TABLE DynamicNotifications (
    DYNAMICNOTIFICATIONID BIGINT PRIMARY KEY,
    OWNERID BIGINT,
    NOTIFY_TYPE VARCHAR(100) REFERENCES NotificationAttributes (NOTIFY_TYPE),
    MODULE VARCHAR(100),
    MODULEID BIGINT
);
CREATE TABLE UserNotifications (
    USERID BIGINT NOT NULL,
    DYNAMICNOTIFICATIONID BIGINT NOT NULL REFERENCES DynamicNotifications (DYNAMICNOTIFICATIONID) ON DELETE CASCADE,
    PRIMARY KEY (USERID, DYNAMICNOTIFICATIONID)
);
CREATE TABLE UserDontDisturb (
    USERID BIGINT PRIMARY KEY,
    ISENABLED BOOLEAN NOT NULL
);
INSERT INTO NotificationAttributes (NOTIFY_TYPE, MESSAGE_KEY, ISCOMMONNOTIFICATION) VALUES
    ('notes-add', 'sdp.notification.message.notes-add', false),
    ('req-assign', 'sdp.notification.message.req-assign', false);
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('TECHNICIAN_SPACE', 'ISENABLED', 'true');

-- Custom reports, and the widgets that show them on the dashboards.
CREATE TABLE CustomReport (
    REPORTID BIGINT PRIMARY KEY,
    REPORTNAME VARCHAR(250) NOT NULL,
    REPORTTYPE_ID INTEGER NOT NULL,
    CHART_ID BIGINT,
    IS_PUBLIC BOOLEAN NOT NULL DEFAULT FALSE,
    CREATEDBY BIGINT REFERENCES AaaUser (USER_ID) ON DELETE SET NULL
);
CREATE TABLE Widgets (
    WIDGETID BIGINT PRIMARY KEY,
    WIDGETNAME VARCHAR(250),
    DESCRIPTION VARCHAR(1000),
    TYPE VARCHAR(50)
);
CREATE TABLE ReportWidget (
    WIDGETID BIGINT PRIMARY KEY REFERENCES Widgets (WIDGETID) ON DELETE CASCADE,
    REPORTID BIGINT NOT NULL,
    CREATEDBY BIGINT,
    ISPUBLIC BOOLEAN NOT NULL DEFAULT FALSE,
    DASHBOARDTAB VARCHAR(100),
    CREATEDTIME BIGINT,
    LASTUPDATEDBY BIGINT,
    LASTUPDATEDTIME BIGINT
);
-- Managerial dashboard views; VIEWOPTION 2 and 5 take no custom widgets.
CREATE TABLE DashboardViewDefinition (
    DVDID BIGINT PRIMARY KEY,
    VIEWNAME VARCHAR(250) NOT NULL
);
CREATE TABLE ManagerialDashboardDetails (
    DVDID BIGINT PRIMARY KEY REFERENCES DashboardViewDefinition (DVDID) ON DELETE CASCADE,
    VIEWOPTION BIGINT
);
CREATE TABLE DashboardViewToReportMapping (
    WIDGETID BIGINT PRIMARY KEY REFERENCES Widgets (WIDGETID) ON DELETE CASCADE,
    DVDID BIGINT REFERENCES DashboardViewDefinition (DVDID) ON DELETE CASCADE,
    REPORTID BIGINT,
    MODULEID BIGINT
);
-- The layout of a dashboard tab (JSON: DefaultWidgets, TableGraphWidgets).
CREATE TABLE WidgetDimensionDetail (
    VIEWNAME VARCHAR(100) PRIMARY KEY,
    DIMINFO TEXT
);
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('DASHBOARD_CONFIGURATIONS', 'MAX_ALLOWED_WIDGETS_FOR_HELPDESK', '10');
-- The administrator may view requests, changes, problems and the inventory.
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (2, 'ViewRequests'), (3, 'ViewChanges'), (4, 'ViewProblems'), (5, 'ViewInventoryWS');
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 2), (1, 3), (1, 4), (1, 5);
UPDATE SeqGenState SET BATCHEND = GREATEST(BATCHEND, 5) WHERE NAME = 'AaaRole.ROLE_ID';

-- Notification mails go as HTML.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('NOTIFICATION', 'HTML_NOTIFICATION', 'true');

-- The implementation tour: a help desk's plan and its slides, and the short name of each portal.
ALTER TABLE HelpDeskDetails ADD COLUMN SHORTNAME VARCHAR(100);
UPDATE HelpDeskDetails SET SHORTNAME = 'itdesk' WHERE ID = 1;
CREATE TABLE ImplementationPlan (
    ID BIGINT PRIMARY KEY,
    HELPDESKID BIGINT NOT NULL REFERENCES HelpDeskDetails (ID) ON DELETE CASCADE,
    STATUS VARCHAR(50) NOT NULL
);
CREATE TABLE ImplementationPlan_slides (
    ID BIGINT PRIMARY KEY,
    PLANID BIGINT NOT NULL REFERENCES ImplementationPlan (ID) ON DELETE CASCADE,
    MODULE VARCHAR(100) NOT NULL,
    SLIDE_CODE VARCHAR(100),
    TIME BIGINT,
    IS_CONFIGURED BOOLEAN NOT NULL DEFAULT FALSE,
    SLIDE_JSON TEXT,
    ORDERID BIGINT
);
-- What the tour checks to tell whether a feature is set up: just the columns it reads.
CREATE TABLE SiteDefinition (SITEID BIGINT PRIMARY KEY);
CREATE TABLE SDOrganization (ORG_ID BIGINT PRIMARY KEY, NAME VARCHAR(250) NOT NULL, DESCRIPTION VARCHAR(1000));
CREATE TABLE SLADefinition (SLAID BIGINT PRIMARY KEY, ISSERVICESLA BOOLEAN NOT NULL DEFAULT FALSE);
CREATE TABLE RequestTemplate_List (TEMPLATEID BIGINT PRIMARY KEY, CREATEDBY BIGINT, IS_CATALOG_TEMPLATE BOOLEAN NOT NULL DEFAULT FALSE);
CREATE TABLE PriorityMatrix (PMID BIGINT PRIMARY KEY);
CREATE TABLE CreatorDashboard (ID BIGINT PRIMARY KEY, ISSELECTED BOOLEAN NOT NULL DEFAULT FALSE, LASTUPDATEDBY VARCHAR(100));
CREATE TABLE Queue_Email (QUEUEEMAILID BIGINT PRIMARY KEY);
CREATE TABLE MaintenanceDetails (MAINTENANCEID BIGINT PRIMARY KEY, CREATEDBY BIGINT);
CREATE TABLE Problem (PROBLEMID BIGINT PRIMARY KEY);
CREATE TABLE ChangeDetails (CHANGEID BIGINT PRIMARY KEY);
CREATE TABLE ChangeTemplate (TEMPLATEID BIGINT PRIMARY KEY, CREATEDBY BIGINT);
CREATE TABLE ChangeTypeDefinition (CHANGETYPEID BIGINT PRIMARY KEY);
CREATE TABLE ChangeSLADef (SLAID BIGINT PRIMARY KEY);
CREATE TABLE ColumnAliases (COLUMNALIASESID BIGINT PRIMARY KEY, TABLENAME VARCHAR(100));
CREATE TABLE SDPOD_Entity (ID BIGINT PRIMARY KEY, NAME VARCHAR(100) NOT NULL);
CREATE TABLE Workflow (WORKFLOWID BIGINT PRIMARY KEY, MODULEID BIGINT REFERENCES SDPOD_Entity (ID), CREATEDBY BIGINT);
CREATE TABLE Resources (RESOURCEID BIGINT PRIMARY KEY, RESOURCENAME VARCHAR(250));
CREATE TABLE DeviceTypes (DEVICETYPEID BIGINT PRIMARY KEY, DEVICETYPE VARCHAR(250));
CREATE TABLE DiscoveryDetails (RESOURCEID BIGINT PRIMARY KEY REFERENCES Resources (RESOURCEID) ON DELETE CASCADE, DEVICETYPEID BIGINT REFERENCES DeviceTypes (DEVICETYPEID));
CREATE TABLE Protocols (PROTOCOLID BIGINT PRIMARY KEY, PROTOCOLNAME VARCHAR(100) NOT NULL);
CREATE TABLE Credentials (CREDENTIALID BIGINT PRIMARY KEY, NAME VARCHAR(250), PROTOCOLID BIGINT REFERENCES Protocols (PROTOCOLID));
CREATE TABLE SoftwareList (SOFTWAREID BIGINT PRIMARY KEY);
CREATE TABLE DiscoveryConfiguration (NETWORKID BIGINT PRIMARY KEY);
CREATE TABLE RelationshipView (ID BIGINT PRIMARY KEY);
CREATE TABLE Survey_Main (SURVEYID BIGINT PRIMARY KEY, TYPEID INTEGER);
CREATE TABLE PurchaseRequest (REQUESTID BIGINT PRIMARY KEY);
CREATE TABLE PurchaseOrder (PURCHASEORDERID BIGINT PRIMARY KEY);
CREATE TABLE MaintenanceContract (CONTRACTID BIGINT PRIMARY KEY);
INSERT INTO SDOrganization (ORG_ID, NAME, DESCRIPTION) VALUES (1, 'My Org Inc', 'IP, data, hosting and voice solutions provider');
INSERT INTO SeqGenState (NAME, BATCHEND) VALUES ('SDOrganization.ORG_ID', 1);

-- Analytics integration: its settings by category and name, and the values its uploads keep.
CREATE TABLE ZohoReportsConfiguration (
    CATEGORY VARCHAR(100) NOT NULL,
    PARAM_NAME VARCHAR(100) NOT NULL,
    PARAM_VALUE TEXT,
    PRIMARY KEY (CATEGORY, PARAM_NAME)
);
CREATE TABLE ZRDynamicValuesInfo (
    CATEGORY VARCHAR(100) NOT NULL,
    PARAM_NAME VARCHAR(100) NOT NULL,
    PARAM_VALUE TEXT,
    PRIMARY KEY (CATEGORY, PARAM_NAME)
);
-- Scheduled tasks: a row named "<template>_<helpdesk>" runs TASK_CLASS from START_TIME (epoch ms)
-- every TIME_PERIOD UNIT_OF_TIME while ISENABLED; a template row gives the task class and defaults.
CREATE TABLE Schedule (
    SCHEDULE_NAME VARCHAR(250) PRIMARY KEY,
    TASK_CLASS VARCHAR(250),
    START_TIME BIGINT,
    TIME_PERIOD BIGINT,
    UNIT_OF_TIME VARCHAR(20),
    HOUR INTEGER,
    MINUTE INTEGER,
    ISENABLED BOOLEAN NOT NULL DEFAULT TRUE
);

-- CreatedByService and AECreatedByService hold "ServiceDesk" and "AssetDesk" in GiyME form.
INSERT INTO ZohoReportsConfiguration (CATEGORY, PARAM_NAME, PARAM_VALUE) VALUES
    ('SSOInfo', 'isSSOEnabled', 'false'),
    ('SSOInfo', 'orgId', NULL),
    ('UserAcInfo', 'CredentialID', NULL),
    ('UserAcInfo', 'EmailID', NULL),
    ('UserAcInfo', 'ATKey', NULL),
    ('UserAcInfo', 'TPLT_EmailID', NULL),
    ('UserDBInfo', 'DBID', NULL),
    ('UserDBInfo', 'ZRDatabaseName', NULL),
    ('UserScheduleUploadInfo', 'EveryDay', NULL),
    ('UserScheduleUploadInfo', 'FromDate', NULL),
    ('RetentionPolicy', 'EveryMonth', NULL),
    ('Banner', 'showOauthAABanner', 'true'),
    ('Banner', 'showRequestAABanner', 'true'),
    ('Upgrade', 'InitialSync', NULL),
    ('ZROPInfo', 'APLUSVersion', NULL),
    ('ZROPInfo', 'ZROP', 'false'),
    ('ServerInfo', 'URL', NULL),
    ('ServerInfo', 'ACCOUNTSURL', NULL),
    ('RecordingFW', 'RecordingFW_Status', NULL),
    ('ServiceInfo', 'CreatedByService', 'a3NlRGVjaXZyZVM='),
    ('ServiceInfo', 'AECreatedByService', 'a3NlRHRlc3NB');
INSERT INTO ZRDynamicValuesInfo (CATEGORY, PARAM_NAME, PARAM_VALUE) VALUES
    ('ZRSync', 'SyncStatus', NULL),
    ('ZRSync', 'SyncError', NULL),
    ('ZRSync', 'lastInitiatePush', NULL),
    ('LastSuccessfullySync', 'Time', NULL),
    ('ZRInitialSync', 'Status', NULL),
    ('PlanInfo', 'ExpiryDate', NULL),
    ('PlanInfo', 'Trail_Status', NULL),
    ('PlanInfo', 'AvailableRows', NULL);
INSERT INTO Schedule (SCHEDULE_NAME, TASK_CLASS, TIME_PERIOD, UNIT_OF_TIME, ISENABLED) VALUES
    ('ZRScheduleDataUploaderTemplate', 'com.calvodex.zrmeinteg.sync.ZRScheduleDataUploaderTask', 12, 'Hours', FALSE),
    ('ZRCleanUpScheduleTemplate', 'com.calvodex.zrmeinteg.sync.ZRCleanUpScheduleTask', 24, 'Hours', FALSE);

-- OAuth clients of the mail servers and the migration, each with the tokens its provider granted.
CREATE TABLE OauthCredential (
    CREDENTIALID BIGINT PRIMARY KEY,
    MODULE VARCHAR(50) NOT NULL,
    CLIENTID VARCHAR(250),
    CLIENTSECRET VARCHAR(250),
    AUTHURL VARCHAR(500),
    TOKENURL VARCHAR(500),
    SCOPE VARCHAR(500),
    ACCESSTOKEN TEXT,
    REFRESHTOKEN TEXT
);
-- The mail servers, incoming and outgoing, and the OAuth credential each signs in with.
CREATE TABLE MailServerSettings (
    ISINCOMING BOOLEAN NOT NULL,
    MAILTYPE VARCHAR(20) NOT NULL,
    SERVERNAME VARCHAR(250),
    PORT INTEGER,
    EMAILID VARCHAR(250),
    CREDENTIALID BIGINT REFERENCES OauthCredential (CREDENTIALID),
    PRIMARY KEY (ISINCOMING, MAILTYPE)
);
-- The clients are those of the OAuth provider stand-in (settings oauthprovider.*).
INSERT INTO OauthCredential (CREDENTIALID, MODULE, CLIENTID, CLIENTSECRET, AUTHURL, TOKENURL, SCOPE) VALUES
    (1, 'mail', 'mailclient', 'mailsecret', 'http://127.0.0.1:9400/authorize', 'http://127.0.0.1:9400/token', 'openid,email,mail'),
    (2, 'mail', 'mailclient', 'mailsecret', 'http://127.0.0.1:9400/authorize', 'http://127.0.0.1:9400/token', 'openid,email,mail'),
    (3, 'opodmigration', 'migclient', 'migsecret', 'http://127.0.0.1:9400/authorize', 'http://127.0.0.1:9400/token', 'migrate.read,migrate.write');
INSERT INTO MailServerSettings (ISINCOMING, MAILTYPE, SERVERNAME, PORT, EMAILID, CREDENTIALID) VALUES
    (TRUE, 'IMAP', '127.0.0.1', 3143, 'helpdesk@localhost', 1),
    (FALSE, 'SMTP', '127.0.0.1', 2525, 'helpdesk@localhost', 2);
INSERT INTO SeqGenState (NAME, BATCHEND) VALUES ('OauthCredential.CREDENTIALID', 3);
-- Several help desks: their order, secure attachments, change notifications, trust stores,
-- approval reminders and second-factor rules; the tables are shared by the help desks.
ALTER TABLE HelpDeskDetails ADD COLUMN REORDERED_INDEX INTEGER NOT NULL DEFAULT 1;
CREATE TABLE AttachmentAuthConfig (ID BIGINT PRIMARY KEY, AUTHENTICATIONKEY VARCHAR(50) NOT NULL);
CREATE TABLE ESMSecureAttachmentConfig (
    HELPDESKID BIGINT PRIMARY KEY REFERENCES HelpDeskDetails (ID) ON DELETE CASCADE,
    ISPASSWORDPROTECTED BOOLEAN NOT NULL DEFAULT FALSE,
    AUTHENTICATIONID BIGINT REFERENCES AttachmentAuthConfig (ID)
);
CREATE TABLE ChangeRoles (ID BIGINT PRIMARY KEY, NAME VARCHAR(100) NOT NULL);
CREATE TABLE NotificationContent (NOTIFICATIONCONTENTID BIGINT PRIMARY KEY, NAME VARCHAR(100), ESCALATETOID BIGINT);
CREATE TABLE Change_StatusDefinition (
    WFSTATUSID BIGINT PRIMARY KEY,
    NAME VARCHAR(100),
    NOTIFICATIONCONTENTID BIGINT REFERENCES NotificationContent (NOTIFICATIONCONTENTID),
    WFSTAGEID BIGINT
);
CREATE TABLE changewf_rolesconfigurations (
    STATUSID BIGINT REFERENCES Change_StatusDefinition (WFSTATUSID) ON DELETE CASCADE,
    ROLEID BIGINT REFERENCES ChangeRoles (ID) ON DELETE CASCADE,
    PRIMARY KEY (STATUSID, ROLEID)
);
CREATE TABLE EscalateToN (ID BIGINT PRIMARY KEY, USERID BIGINT, ESCALATETOID BIGINT, XPATH VARCHAR(250));
CREATE TABLE CustomTrustStore (ID BIGINT PRIMARY KEY, HELPDESKID BIGINT);
CREATE TABLE CustomTrustStoreHistory (ID BIGINT PRIMARY KEY, HELPDESKID BIGINT);
CREATE TABLE ApprovalConfig (
    CATEGORY VARCHAR(100) NOT NULL,
    PARAMETER VARCHAR(100) NOT NULL,
    PARAMVALUE VARCHAR(250),
    PRIMARY KEY (CATEGORY, PARAMETER)
);
INSERT INTO ApprovalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
    ('APPROVAL_REMINDER', 'ISENABLED', 'true'),
    ('APPROVAL_REMINDER', 'ScheduleTime', '615'),
    ('APPROVAL_CLARIFICATION_REMINDER', 'ISENABLED', 'true');
INSERT INTO AccessRule (NAME, ISENABLED) VALUES ('OPERATION_TFA_1', TRUE);
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SECURITY_BANNER', 'TFA_BANNER_IN_ESM', 'false');

-- Analytics integration: the help-desk rows it uploads (requests, their statuses and additional
-- fields, the aliases of those fields), its pending changes, and its settings of a new install.
ALTER TABLE WorkOrder ADD COLUMN STATUSID BIGINT, ADD COLUMN CREATEDTIME BIGINT;
CREATE TABLE IF NOT EXISTS StatusDefinition (STATUSID BIGINT PRIMARY KEY, STATUSNAME VARCHAR(100) NOT NULL);
INSERT INTO StatusDefinition (STATUSID, STATUSNAME) VALUES (1, 'Open'), (2, 'Closed') ON CONFLICT DO NOTHING;
ALTER TABLE ColumnAliases ADD COLUMN IF NOT EXISTS ALIASNAME VARCHAR(250), ADD COLUMN IF NOT EXISTS COLUMNNAME VARCHAR(100),
    ADD COLUMN IF NOT EXISTS REFERENCE_ENTITY_ID BIGINT, ADD COLUMN IF NOT EXISTS IS_COMMON BOOLEAN NOT NULL DEFAULT FALSE,
    ADD COLUMN IF NOT EXISTS FIELD_TYPE VARCHAR(50) NOT NULL DEFAULT 'Single Line', ADD COLUMN IF NOT EXISTS IS_ENCRYPTED BOOLEAN NOT NULL DEFAULT FALSE;
CREATE TABLE PendingUploadRecords (
    RECORDID BIGINT PRIMARY KEY,
    MODULEID BIGINT NOT NULL,
    PKCOLUMNVALUE BIGINT,
    PKCOLUMNVALUE2 BIGINT,
    OPERATIONID BIGINT NOT NULL,
    OPERATIONTIME BIGINT NOT NULL
);
CREATE TABLE PendingUniquePKModuleRecords (
    RECORDID BIGINT PRIMARY KEY,
    MODULEID BIGINT NOT NULL,
    PKCOLUMNVALUE BIGINT,
    PKCOLUMNVALUE2 BIGINT,
    OPERATIONID BIGINT NOT NULL,
    OPERATIONTIME BIGINT NOT NULL
);
CREATE TABLE PendingStaticDataRecords (
    ID BIGINT PRIMARY KEY,
    IMPACTMODULEID BIGINT NOT NULL,
    ALIAS_NAME VARCHAR(250),
    PRE_VALUE TEXT,
    NEW_VALUE TEXT,
    REFERTOALIAS1 VARCHAR(250),
    REFERTOVALUE1 TEXT,
    REFERTOALIAS2 VARCHAR(250),
    REFERTOVALUE2 TEXT,
    OPERATIONTIME BIGINT NOT NULL
);
CREATE TABLE PendingStaticIDRecords (
    ID BIGINT PRIMARY KEY,
    MODULEID BIGINT NOT NULL,
    PKCOLUMNVALUE BIGINT,
    OPERATIONTIME BIGINT NOT NULL,
    TABLENAME VARCHAR(250),
    COLUMNNAME VARCHAR(100),
    COLUMNALIAS VARCHAR(250)
);
-- Count: pending deletes sent per run; HugeDataMonthLimit: months kept of huge tables; ReAttempt_Minutes: wait after a network failure.
INSERT INTO ZohoReportsConfiguration (CATEGORY, PARAM_NAME, PARAM_VALUE) VALUES
    ('RecordingFW', 'Count', '10000'),
    ('RetentionPolicy', 'HugeDataMonthLimit', NULL),
    ('ReAttempt', 'ReAttempt_Minutes', '5');
UPDATE ZohoReportsConfiguration SET PARAM_VALUE = 'false' WHERE CATEGORY = 'Upgrade' AND PARAM_NAME = 'InitialSync';
