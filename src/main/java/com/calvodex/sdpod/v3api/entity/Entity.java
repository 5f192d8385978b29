package com.calvodex.sdpod.v3api.entity;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of the API, as conf/entities.json defines it: its URL path, table, handler class,
 * the roles that may use it, its operations and its fields.
 */
public class Entity {

    private static Map<String, Entity> entities;

    private final String name;
    private final JSONObject definition;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private Object handler;
    private static final EntityTransformer TRANSFORMER = new EntityTransformer();

    private Entity(String name, JSONObject definition) {
        this.name = name;
        this.definition = definition;
        JSONObject fieldDefinitions = definition.getJSONObject("fields");
        for (String fieldName : fieldDefinitions.keySet()) {
            JSONObject field = fieldDefinitions.getJSONObject(fieldName);
            fields.put(fieldName, field.has("display_type") ? new DynamicField(fieldName, getTableName(), field) : new Field(fieldName, getTableName(), field));
        }
    }

    private static synchronized Map<String, Entity> entities() {
        if (entities == null) {
            try {
                JSONObject all = new JSONObject(new String(Files.readAllBytes(Paths.get(SDDataManager.getInstance().getRootDir() + "conf", "entities.json")), StandardCharsets.UTF_8));
                entities = new LinkedHashMap<>();
                for (String name : all.keySet()) {
                    entities.put(name, new Entity(name, all.getJSONObject(name)));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return entities;
    }

    /** The entity of the name, or null; there is one instance per name. */
    public static Entity getByName(String name) {
        return entities().get(name);
    }

    /** The entity whose URL path is given, e.g. system_logs, or null; an entity without a path is read inside the product only. */
    public static Entity getByPath(String path) {
        return entities().values().stream().filter(entity -> path.equals(entity.getPath())).findFirst().orElse(null);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return definition.optString("path", null);
    }

    public String getTableName() {
        return definition.getString("table");
    }

    /** Roles of which a user needs one; none means every user. */
    public JSONArray getRoles() {
        return definition.optJSONArray("roles", new JSONArray());
    }

    /** Custom and generic operations offered as links, with their HTTP methods. */
    public JSONObject getOperations() {
        return definition.optJSONObject("operations", new JSONObject());
    }

    /** The handler of the entity: an instance of its handler class, made with the entity. */
    public synchronized Object getHandlerInstance() {
        if (handler == null) {
            try {
                handler = Class.forName(definition.getString("handler")).getConstructor(Entity.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make the handler of " + name, e);
            }
        }
        return handler;
    }

    /** Turns a record's stored values into its JSON beside the fields. */
    public EntityTransformer getTransformer() {
        return TRANSFORMER;
    }

    public Field getIdentifierField() {
        return fields.get("id");
    }

    public Field getFieldByName(String fieldName) {
        return fields.get(fieldName);
    }

    public Collection<Field> getFields() {
        return fields.values();
    }

    /** Whether this entity is a kind of the other one, through its parent chain. */
    public boolean isDescendantOf(Entity other) {
        Entity parent = definition.has("parent") ? getByName(definition.getString("parent")) : null;
        return parent != null && (parent == other || parent.isDescendantOf(other));
    }
}
