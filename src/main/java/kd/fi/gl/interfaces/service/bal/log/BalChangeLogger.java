/*
 * The balance change log: records rows that ending an initialisation inserts, updates and removes
 * (table, action, ids), written to the log.
 */
package kd.fi.gl.interfaces.service.bal.log;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.balcal.log.BalChangeAction;
import kd.fi.gl.balcal.log.DataChangeLog;

/**
 * Records are only written to the log, at info level; nothing is stored.
 */
public class BalChangeLogger {
    private static final Log LOG = LogFactory.getLog(BalChangeLogger.class);

    public static BalChangeLogger create() {
        return new BalChangeLogger();
    }

    public void recordInsertDyo(String table, List<DynamicObject> rows, BalChangeAction action, int comAssistCount) {
        // The primary keys of the inserted rows are logged under the given table and action.
        record(table, "insert", action, rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    public void recordInitUpdateCF(List<DynamicObject> rows, int comAssistCount) {
        // The table is fixed to T_GL_CASHFLOW and the action to END_INIT.
        record("T_GL_CASHFLOW", "update", BalChangeAction.END_INIT, rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    public void recordRemoveData(String table, Object[] pks, Map<String, DataChangeLog> logs, BalChangeAction action) {
        // What is logged for a removal is the values of the logs map.
        record(table, "remove", action, logs.values());
    }

    private void record(String table, String change, BalChangeAction action, Object rows) {
        // An empty collection logs nothing; any value that is not a collection, null included, is
        // always logged. For example, an empty key list is skipped, and a list of two keys logs
        // both.
        if (!(rows instanceof java.util.Collection) || !((java.util.Collection<?>) rows).isEmpty()) {
            LOG.info(table + " " + change + " " + action + ": " + rows);
        }
    }
}
