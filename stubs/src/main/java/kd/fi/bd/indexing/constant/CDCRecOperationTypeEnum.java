/* Stand-in for the finance base-data module's change-data-capture record kinds. */
package kd.fi.bd.indexing.constant;

public enum CDCRecOperationTypeEnum {
    New, Update, Delete
}
