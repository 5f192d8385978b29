package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * One record of an entity as JSON, keyed by field name.
 */
public class EntityBeanObject extends JSONObject {
}
