// Stand-in for the host platform's MetadataService: the export layout of an entity, built from
// the captioned properties of its metadata (entries become nested formats).
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.service.metadata.export.ExportWriterFormat;

public class MetadataService {
    public String getExportWriter(String entityNumber, long formId, Object options, Object context) {
        List<ExportWriterFormat> formats = new ArrayList<>();
        formats.add(format(entityNumber, EntityMetadataCache.getCaption(entityNumber), EntityMetadataCache.getDataEntityType(entityNumber)));
        return JSON.toJSONString(formats);
    }

    private ExportWriterFormat format(String name, String displayName, DynamicObjectType type) {
        ExportWriterFormat format = new ExportWriterFormat();
        format.name = name;
        format.displayName = displayName;
        for (IDataEntityProperty item : type.getProperties().values()) {
            DynamicProperty property = (DynamicProperty) item;
            String kind = property.getKind();
            if ("entry".equals(kind)) {
                format.next.add(format(property.getName(), property.getCaption(), property.getItemType()));
                continue;
            }
            if (property.getCaption() == null) {
                continue;
            }
            String key = property.getName();
            Map<String, Object> described = new HashMap<>();
            described.put("InputType", inputType(property));
            described.put("MustInput", property.isMustInput());
            described.put("DisplayName", property.getCaption());
            described.put("DataKey", key);
            described.put("propName", key);
            format.fields.add(key);
            format.properties.put(key, described);
            if ("basedata".equals(kind) || "mulbasedata".equals(kind)) {
                format.flexColumn.put(key, List.of(key + ".number", key + ".name"));
                format.flexColumnDisplay.put(key, List.of(property.getCaption() + ".编码", property.getCaption() + ".名称"));
                format.flexColumnDesc.put(key, List.of("文本", "文本"));
            } else if ("multilang".equals(kind) || "largetext".equals(kind)) {
                format.flexColumn.put(key, List.of(key));
                format.flexColumnDisplay.put(key, List.of(property.getCaption()));
                format.flexColumnDesc.put(key, List.of("文本"));
            }
        }
        return format;
    }

    private static Object inputType(DynamicProperty property) {
        switch (property.getKind()) {
            case "combo":
                return property.getItems();
            case "mulbasedata":
                return "basedata";
            case "integer":
            case "long":
            case "decimal":
                return "decimal";
            default:
                return property.getKind();
        }
    }
}
