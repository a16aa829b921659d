/* Stand-in for the host platform's main entity type, built from src/main/resources/metadata/<number>.json. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MainEntityType extends EntityType {
    private String displayName;
    private String dbRouteKey;

    public MainEntityType() {
        super(null);
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** The entity itself and each of its entries, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                entities.put(p.getName(), (EntityType) ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType());
            }
        }
        return entities;
    }

    /** The entity's name for people: "name" in its metadata, else its number. */
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? getName() : displayName);
    }

    /** The application the entity belongs to: the start of its number ("gl" for gl_accountbook). */
    public String getAppId() {
        return getName().substring(0, getName().indexOf('_'));
    }

    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
