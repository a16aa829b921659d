/* Stand-in for the host platform's simple (non-collection) property: its value set without checks. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

    void setValueFast(Object dataEntity, Object value);
}
