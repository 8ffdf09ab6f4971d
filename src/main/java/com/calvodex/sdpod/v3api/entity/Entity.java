/*
 * Holds each API entity's definition in a static name-to-entity registry, filled from
 * conf/entities.json when the class is loaded and changed later by register and unregister. Fields
 * are built from the definition's field list, in its order. The handler, listeners and transformer
 * named in the definition are created by reflection on first use through newInstance and then
 * kept, so one instance serves every call for that entity. Entities compare and hash by name
 * alone.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.listener.EntityListener;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An API entity as conf/entities.json defines it: its names, table, fields, the handler, listeners,
 * validator and transformer classes that serve it, and the roles it needs.
 */
public class Entity {

    private static final Logger LOGGER = Logger.getLogger(Entity.class.getName());
    private static final String HANDLER_PACKAGE = "com.calvodex.sdpod.v3api.handlerimpl.";

    /**
     * Must be declared before the static block, because static initializers run in text order and
     * the block fills this map.
     */
    private static final Map<String, Entity> ENTITIES = new ConcurrentHashMap<>();

    static {
        // If the resource is missing, in is null, so readAllBytes throws and is caught; any
        // failure here stops the class from loading.
        try (InputStream in = Entity.class.getResourceAsStream("/conf/entities.json")) {
            JSONObject all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String name : all.keySet()) {
                register(new Entity(name, all.getJSONObject(name)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read conf/entities.json", e);
        }
    }

    protected final String name;
    protected final JSONObject definition;
    /**
     * Insertion order follows the definition; a repeated field name replaces the earlier Field but
     * keeps its position.
     */
    protected final Map<String, Field> fields = new LinkedHashMap<>();
    private volatile APIHandler handler;
    private volatile List<EntityListener> listeners;
    private volatile EntityTransformer transformer;

    protected Entity(String name, JSONObject definition) {
        this.name = name;
        this.definition = definition;
        JSONArray fieldDefs = definition.optJSONArray("fields");
        for (int i = 0; fieldDefs != null && i < fieldDefs.length(); i++) {
            JSONObject fieldDef = fieldDefs.getJSONObject(i);
            // Each field definition needs a "name"; a missing one throws a JSONException in the
            // constructor.
            fields.put(fieldDef.getString("name"), newField(fieldDef.getString("name"), fieldDef));
        }
    }

    /**
     * Subclasses can override this to build their own Field type; it is called from this
     * constructor, before a subclass's own fields are set.
     */
    protected Field newField(String fieldName, JSONObject fieldDefinition) {
        return new Field(this, fieldName, fieldDefinition);
    }

    /** Makes an entity known to the API. */
    public static void register(Entity entity) {
        // Replaces any entity of the same name.
        ENTITIES.put(entity.getName(), entity);
    }

    public static void unregister(String name) {
        ENTITIES.remove(name);
    }

    /** The entity of the name, or null. */
    public static Entity getByName(String name) {
        return name == null ? null : ENTITIES.get(name);
    }

    /** The entity of the plural name, or null. */
    public static Entity getByPluralName(String pluralName) {
        // Scans all entities on each call; the names are compared with equals, so a null argument
        // matches nothing.
        for (Entity entity : ENTITIES.values()) {
            if (entity.getPluralName().equals(pluralName)) {
                return entity;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getPluralName() {
        // Defaults to the name plus "s", so "asset_booking" gives "asset_bookings".
        return definition.optString("plural", name + "s");
    }

    public String getTableName() {
        return definition.optString("table", null);
    }

    /** The entity's URL path under /api/v3. */
    public String getPath() {
        // For example "/asset_bookings" for the default plural.
        return "/" + getPluralName();
    }

    /** The module name its system-log entries carry. */
    public String getSysLogModule() {
        return definition.optString("sys_log_module", name);
    }

    public JSONObject getDefinition() {
        return definition;
    }

    public Collection<Field> getFields() {
        return fields.values();
    }

    /** The field, or null when there is none of that name. */
    public Field getFieldByName(String fieldName) {
        return fieldName == null ? null : fields.get(fieldName);
    }

    public Field getIdentifierField() {
        for (Field field : fields.values()) {
            if (field.isIdentifier()) {
                return field;
            }
        }
        return null;
    }

    /** The roles an operation needs (any one of them); empty when any signed-in user may. */
    public JSONArray getRoles(EntityOperation operation) {
        // roles may be an array that applies to every operation, or an object keyed by operation
        // name in lower case with "all" as the fallback; for GET, "get" is read first, then "all".
        JSONObject roles = definition.optJSONObject("roles");
        if (roles == null) {
            JSONArray all = definition.optJSONArray("roles");
            return all == null ? new JSONArray() : all;
        }
        JSONArray forOperation = roles.optJSONArray(operation.name().toLowerCase());
        // When the object has neither the operation's key nor "all", the result is an empty array.
        return forOperation == null ? roles.optJSONArray("all") == null ? new JSONArray() : roles.optJSONArray("all") : forOperation;
    }

    /** The class name of the entity's beans, or null for plain beans. */
    public String getBeanClassName() {
        return definition.optString("bean", null);
    }

    /** The handler that serves the entity, made once. */
    public APIHandler getHandlerInstance() throws SDPAPIException {
        // Double-checked locking on the volatile field, so the handler is made once even when
        // several threads ask at the same time.
        if (handler == null) {
            synchronized (this) {
                if (handler == null) {
                    String className = definition.optString("handler", "DefaultEntityHandler");
                    // A name without a dot is taken as a class in the handlerimpl package;
                    // "DefaultEntityHandler" is used when the definition names none.
                    handler = (APIHandler) newInstance(className.contains(".") ? className : HANDLER_PACKAGE + className, true);
                }
            }
        }
        return handler;
    }

    public List<EntityListener> getListeners() throws SDPAPIException {
        // Built on the first call and kept; a definition without listeners gives an empty list.
        // Listeners are made without the entity argument.
        if (listeners == null) {
            List<EntityListener> list = new ArrayList<>();
            JSONArray names = definition.optJSONArray("listeners");
            for (int i = 0; names != null && i < names.length(); i++) {
                // A failure creating any listener ends the call with the SDPAPIException, and no
                // list is kept.
                list.add((EntityListener) newInstance(names.getString(i), false));
            }
            listeners = list;
        }
        return listeners;
    }

    /** The transformer of the entity's output beans, or null. */
    public EntityTransformer getTransformer() throws SDPAPIException {
        // Without a "transformer" key this stays null, and the check is repeated on every call.
        if (transformer == null && definition.has("transformer")) {
            transformer = (EntityTransformer) newInstance(definition.getString("transformer"), true);
        }
        return transformer;
    }

    /** The validator class name, or null for the default validator. */
    public String getValidatorClassName() {
        return definition.optString("validator", null);
    }

    /**
     * Creates an instance of a class the metadata names: with the entity when it has such a
     * constructor, through its static getInstance() when its constructor is private, else without
     * arguments.
     */
    public Object newInstance(String className, boolean withEntity) throws SDPAPIException {
        try {
            Class<?> clazz = Class.forName(className);
            if (withEntity) {
                try {
                    // getConstructor sees only public constructors, so a private one leads on to
                    // the getInstance step.
                    return clazz.getConstructor(Entity.class).newInstance(this);
                } catch (NoSuchMethodException e) {
                    // no (Entity) constructor: fall through
                }
            }
            try {
                return clazz.getConstructor().newInstance();
            } catch (NoSuchMethodException e) {
                // getInstance must be public and static; if it is absent, the
                // NoSuchMethodException goes to the outer catch.
                return clazz.getMethod("getInstance").invoke(null);
            }
        } catch (ReflectiveOperationException e) {
            // Also catches exceptions thrown inside a constructor or getInstance, since these
            // arrive wrapped in InvocationTargetException.
            LOGGER.log(Level.SEVERE, "Cannot create " + className + " for entity " + name, e);
            // The cause is only logged; callers see the internal error code 4004.
            throw new SDPAPIException(4004);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Two entities with the same name are equal even when their definitions differ, as with a
        // DynamicEntity registered again after a reload.
        return other instanceof Entity && ((Entity) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
