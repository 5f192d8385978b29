package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

/**
 * The help desk's answers to AeSdpBridgeInterface; loaded by name.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

    public AeSdpBridgeImpl() {
    }

    /** There is no projects module here. */
    public boolean isUserAllowedToViewProjectsTab() {
        return false;
    }
}
