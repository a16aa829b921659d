/*
 * Stand-in for the host platform's primary-key snapshot: the ids of the rows of one table that a
 * partial load put into a data entity (see DataEntityState.getPkSnapshotSet).
 */
package kd.bos.dataentity.entity;

public class PkSnapshot {
    public String TableName;
    public Object[] Oids;

    public PkSnapshot(String tableName, Object[] oids) {
        this.TableName = tableName;
        this.Oids = oids;
    }
}
