/* Stand-in for the host platform's main entity type, built from src/main/resources/metadata/<number>.json. */
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private String dbRouteKey = "fi";

    public MainEntityType(String name) {
        super(name);
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }
}
