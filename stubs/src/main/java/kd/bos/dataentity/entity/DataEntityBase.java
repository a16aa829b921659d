/* Stand-in for the host platform's data-entity base: what every data entity has, its primary key value. */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
