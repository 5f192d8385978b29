// Stand-in for the Deluge scripting engine's per-user execution details.
package com.zoho.deluge.limitation;

public class UserExecutionDetails {
}
