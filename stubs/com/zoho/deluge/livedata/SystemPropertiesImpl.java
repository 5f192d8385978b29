// Stand-in for the Deluge scripting engine's base of the installation's system properties.
package com.zoho.deluge.livedata;

public abstract class SystemPropertiesImpl implements SystemProperties {

    public abstract String getServiceName();
}
