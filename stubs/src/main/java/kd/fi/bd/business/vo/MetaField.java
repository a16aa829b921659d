/* Stand-in for the finance base-data module's field description: the field's key in the metadata and its database column. */
package kd.fi.bd.business.vo;

import java.util.Objects;

public class MetaField {
    private final String metaId;
    private final String dbId;

    public MetaField(String metaId, String dbId) {
        this.metaId = metaId;
        this.dbId = dbId;
    }

    public String getMetaId() {
        return metaId;
    }

    public String getDbId() {
        return dbId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MetaField && Objects.equals(metaId, ((MetaField) o).metaId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(metaId);
    }
}
