/*
 * Stand-in for the host platform's set of primary-key snapshots of one loaded data entity: one
 * PkSnapshot for its own table and one for each entry table (see PkSnapshot).
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

public class PkSnapshotSet {
    public List<PkSnapshot> Snapshots = new ArrayList<>();
}
