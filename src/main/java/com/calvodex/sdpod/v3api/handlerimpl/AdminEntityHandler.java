package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Settings of the administrators, with an audit history of their changes.
 */
public class AdminEntityHandler extends DefaultEntityHandler {

    public AdminEntityHandler(Entity entity) {
        super(entity);
    }
}
