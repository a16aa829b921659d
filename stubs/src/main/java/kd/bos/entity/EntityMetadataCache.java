/*
 * Stand-in for the host platform's metadata cache. Each entity is read once from
 * metadata/<number>.json on the class path: its kind (bill, basedata or entity), table, fields
 * ("type", "type column" or "type column display name"; a type that is not text, int, long,
 * decimal, date or boolean is the number of the referenced base-data entity), entries and operations.
 */
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextAreaProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> SOURCES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            type = build(source(number));
            TYPES.put(number, type);
        }
        return type;
    }

    /** The operation's metadata: type, status, plugins and validators; null when the entity has no such operation. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getDataEntityOperate(String number, String operateKey) {
        JSONObject ops = source(number).getJSONObject("operations");
        Map<String, Object> op = ops == null ? null : (Map<String, Object>) ops.get(operateKey);
        if (op != null) {
            op.put("key", operateKey);
        }
        return op;
    }

    /** The numbers of every entity with a metadata file. */
    public static List<String> getEntityNumbers() {
        List<String> numbers = new ArrayList<>();
        URL dir = EntityMetadataCache.class.getClassLoader().getResource("metadata");
        try {
            File[] files = dir == null ? new File[0] : new File(dir.toURI()).listFiles();
            for (File f : files) {
                if (f.getName().endsWith(".json")) {
                    numbers.add(f.getName().substring(0, f.getName().length() - 5));
                }
            }
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        numbers.sort(null);
        return numbers;
    }

    private static JSONObject source(String number) {
        return SOURCES.computeIfAbsent(number, n -> {
            try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + n + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata for entity " + n);
                }
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static MainEntityType build(JSONObject src) {
        String number = src.getString("number");
        String kind = src.getString("kind");
        MainEntityType type;
        if ("bill".equals(kind)) {
            BillEntityType bill = new BillEntityType(number);
            bill.setBillNo(src.getString("billno"));
            type = bill;
        } else if ("basedata".equals(kind)) {
            type = new BasedataEntityType(number);
        } else {
            type = new MainEntityType(number);
        }
        type.setDisplayName(src.getString("name"));
        fill(type, src, src.getString("pk") == null ? "fid" : src.getString("pk"), src.getString("pktype"));
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject src, String pkColumn, String pkType) {
        type.setAlias(src.getString("table"));
        DynamicProperty pk = new DynamicProperty("id", "text".equals(pkType) ? String.class : Long.class, pkColumn);
        type.registerProperty(pk);
        type.setPrimaryKey(pk);
        JSONObject fields = src.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                DynamicProperty p = property(f.getKey(), String.valueOf(f.getValue()));
                String[] words = String.valueOf(f.getValue()).trim().split("\\s+", 3);
                if (words.length > 2) {
                    p.setDisplayName(new LocaleString(words[2]));
                }
                type.registerProperty(p);
            }
        }
        JSONObject entries = src.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                JSONObject entrySrc = (JSONObject) e.getValue();
                EntityType item = new EntityType(e.getKey());
                String basedata = entrySrc.getString("basedata");
                if (basedata != null) {
                    fill(item, entrySrc, "fpkid", null);
                    item.registerProperty(new BasedataProp("fbasedataid", basedata, "fbasedataid"));
                } else {
                    fill(item, entrySrc, entrySrc.getString("pk") == null ? "fentryid" : entrySrc.getString("pk"), null);
                    item.registerProperty(new DynamicProperty("seq", Integer.class, "fseq"));
                }
                item.setParentColumn(entrySrc.getString("parent") == null ? "fid" : entrySrc.getString("parent"));
                type.registerProperty(new DynamicCollectionProperty(e.getKey(), item, entrySrc.getString("table")));
            }
        }
    }

    private static DynamicProperty property(String name, String spec) {
        String[] parts = spec.trim().split("\\s+");
        String column = parts.length > 1 ? parts[1] : null;
        Class<?> javaType;
        switch (parts[0]) {
            case "text":
                javaType = String.class;
                break;
            case "int":
                javaType = Integer.class;
                break;
            case "long":
                javaType = Long.class;
                break;
            case "decimal":
                javaType = BigDecimal.class;
                break;
            case "date":
                javaType = Date.class;
                break;
            case "boolean":
                javaType = Boolean.class;
                break;
            default:
                if (parts[0].startsWith("textarea:")) {
                    return new TextAreaProp(name, column == null ? "f" + name : column, Integer.parseInt(parts[0].substring(9)));
                }
                return new BasedataProp(name, parts[0], column == null ? "f" + name + "id" : column);
        }
        return new DynamicProperty(name, javaType, column == null ? "f" + name : column);
    }
}
