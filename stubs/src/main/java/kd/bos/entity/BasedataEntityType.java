/* Stand-in for the host platform's base-data entity type. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    /** The property that holds a row's display name. */
    public String getNameProperty() {
        return "name";
    }
}
