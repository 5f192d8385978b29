package com.calvodex.deluge.onpremise.execute;

import com.zoho.deluge.limitation.UserExecutionDetails;

/**
 * The Deluge engine's per-user execution details of an on-premise installation.
 */
public class OnPremiseUserExecutionDetails extends UserExecutionDetails {
}
