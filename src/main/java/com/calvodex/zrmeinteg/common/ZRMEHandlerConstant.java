package com.calvodex.zrmeinteg.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Paths and codes of the analytics integration. Paths under ZREPORTS are relative to
 * "zreports/<helpdesk>" of the server home; the others to the server home.
 */
public class ZRMEHandlerConstant {

    /** Operation codes of the pending-record tables. */
    public static final long OPERATION_ADD = 1;
    public static final long OPERATION_UPDATE = 2;
    public static final long OPERATION_DELETE = 3;

    public static final String ZREPORTS = "zreports";
    public static final String ZREPORTS_TEMPLATE = "zreports/reference";
    public static final String UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH = "zreports/uploadtool/conf/common_params.conf";
    public static final String UPLOADTOOL_CONNECTION_PARAMS_PATH = "/uploadtool/conf/database_connection_params.conf";
    public static final String UPLOADTOOL_UPLOAD_STATUS_XML_PATH = "/uploadtool/logs/upload_status.xml";
    public static final String UPLOADTOOL_TEMP_FOLDER_PATH = "/uploadtool/temp";
    public static final String DATABASE_SQL_QUERIES_XML_PATH = "uploadtool/conf/database_sql_queries.xml";
    public static final String DATABASE_SQL_QUERIES_XML_REFERENCE_PATH = "uploadtool/conf/database_sql_queries_reference.xml";
    public static final String CONFIG_RECORDS_TABLES_XML = "/recorder/conf/ConfigRecordTables.xml";
    public static final String ZRMEMODULE_REFERENCE_PATH = "/sdp/ZRMEModules.xml";
    public static final String ZRMEMODULES_XML_FILE_NAME = "/sdp/ZRMEModules.xml";
    public static final String ZRME_NEWMODULES_PATH = "sdp/newmodules";
    public static final String ZRME_NEWCHANGES_PROCESSED_PATH = "sdp/newmodules_processed";
    public static final String ZRME_MIGRATION_PATH = "sdp/migration";
    public static final String ZRME_MIGRATION_PROCESSED_PATH = "sdp/migration_processed";

    /** The import parameters that are passed on to the reports server. */
    public static final Set WANTED_PARAMS_FOR_API = new HashSet(Arrays.asList("ZOHO_MATCHING_COLUMNS", "ZOHO_SELECTED_COLUMNS", "ZOHO_SKIPTOP",
            "ZOHO_AUTO_IDENTIFY", "ZOHO_DELIMITER", "ZOHO_QUOTED", "ZOHO_COMMENTCHAR", "ZOHO_IMPORT_TIMEZONE", "ZOHO_ON_IMPORT_ERROR", "ZOHO_CREATE_TABLE"));

    /** Labels of the reports server in use, set from the bundle when the configuration is saved. */
    public static String report_server_product_name = "Analytics";
    public static String zr_email_label = "Email";
    public static String zr_atkey_label = "AT Key";
}
