// Stand-in for the host platform's EntityMetadataCache: the entity types of an app, read once from
// the app's metadata resource "metadata/<appId>.json" (the part of an entity name before "_").
// An entity that no resource declares gets a plain type that accepts any property.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadataCache {
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    private static final Map<String, String> CAPTIONS = new HashMap<>();
    private static final Set<String> LOADED_APPS = new HashSet<>();

    public static synchronized DynamicObjectType getDataEntityType(String entityName) {
        loadApp(entityName.split("_")[0]);
        return TYPES.computeIfAbsent(entityName, DynamicObjectType::new);
    }

    /** The entity's caption from the metadata, or its name. */
    public static synchronized String getCaption(String entityName) {
        getDataEntityType(entityName);
        return CAPTIONS.getOrDefault(entityName, entityName);
    }

    private static void loadApp(String appId) {
        if (!LOADED_APPS.add(appId)) {
            return;
        }
        // In this stub, metadata comes only from this classpath resource, read once per app prefix
        // and never reloaded, unlike the platform, which serves the metadata deployed to it. The
        // app is marked as loaded before the read, so an app with no resource is not looked up
        // again, and each of its entities stays a plain type.
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + appId + ".json")) {
            if (in == null) {
                return;
            }
            JSONObject entities = JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            for (String entityName : entities.keySet()) {
                JSONObject entity = entities.getJSONObject(entityName);
                CAPTIONS.put(entityName, entity.getString("caption"));
                TYPES.put(entityName, buildType(entityName, entity.getJSONObject("fields")));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DynamicObjectType buildType(String name, JSONObject fields) {
        DynamicObjectType type = new DynamicObjectType(name);
        if (fields == null) {
            return type;
        }
        for (String fieldName : fields.keySet()) {
            Object spec = fields.get(fieldName);
            JSONObject field = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String[] kindAndBase = (spec instanceof String ? (String) spec : field.getString("kind")).split(":");
            String kind = kindAndBase[0];
            String base = kindAndBase.length > 1 ? kindAndBase[1] : null;
            String caption = field.getString("caption");
            boolean must = field.getBooleanValue("must");
            DynamicProperty property;
            if ("basedata".equals(kind)) {
                property = new BasedataProp(fieldName, caption, must, base);
            } else if ("mulbasedata".equals(kind)) {
                property = new MulBasedataProp(fieldName, caption, must, base);
                JSONObject rowFields = new JSONObject();
                rowFields.put("pkid", "long");
                rowFields.put("fbasedataid", "basedata:" + base);
                property.setItemType(buildType(fieldName, rowFields));
                property.getItemType().setPrimaryKeyName("pkid");
            } else {
                List<String> items = field.containsKey("items") ? field.getJSONArray("items").toJavaList(String.class) : new ArrayList<>();
                property = new DynamicProperty(fieldName, kind, caption, must, base, items);
                if ("entry".equals(kind)) {
                    property.setItemType(buildType(fieldName, field.getJSONObject("fields")));
                }
            }
            type.addProperty(property);
        }
        return type;
    }
}
