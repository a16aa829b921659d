/*
 * Part of the host stand-in: the start. It makes the database from the entity metadata, runs the
 * SQL data file given first, then each step in order: "OPKEY ENTITY ID[,ID...]" runs that
 * operation through OperationServiceHelper.executeOperate and prints its OperationResult;
 * "OPKEY ENTITY new:ID[,ID...]" hands the operation those rows as new, unsaved entities, as a form
 * hands a bill that was never saved (the rows are taken out of the database and their ids cleared);
 * "sql:SELECT ..." prints the rows. Words "NAME=VALUE" after the ids are operation option variables;
 * words "set:FIELD=VALUE" hand the operation the stored rows with that field changed, as a form hands
 * an edited entity.
 */
package kd.bos.host;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: Runner DATA.sql ['OPKEY ENTITY ID[,ID...] [NAME=VALUE...] [set:FIELD=VALUE...]' | 'sql:SELECT ...'] ...");
            System.exit(2);
        }
        Database.runScript(args[0]);
        for (String step : Arrays.copyOfRange(args, 1, args.length)) {
            System.out.println("== " + step);
            if (step.startsWith("sql:")) {
                try (DataSet rows = DB.queryDataSet("runner", DBRoute.of("gl"), step.substring(4))) {
                    for (Row row : rows) {
                        System.out.println(row);
                    }
                }
                continue;
            }
            String[] parts = step.trim().split("\\s+");
            boolean fresh = parts[2].startsWith("new:");
            Object[] ids = Arrays.stream(parts[2].substring(fresh ? 4 : 0).split(",")).map(Long::valueOf).toArray();
            DynamicObject[] entities = fresh ? newEntities(parts[1], ids) : null;
            DynamicObject[] edited = null;
            OperateOption option = OperateOption.create();
            for (int i = 3; i < parts.length; i++) {
                String[] variable = parts[i].replaceFirst("^set:", "").split("=", 2);
                if (parts[i].startsWith("set:")) {
                    edited = edited != null ? edited : Orm.load(EntityMetadataCache.getDataEntityType(parts[1]), ids);
                    Arrays.stream(edited).forEach(o -> o.set(variable[0], variable[1]));
                } else {
                    option.setVariableValue(variable[0], variable[1]);
                }
            }
            print(OperationServiceHelper.executeOperate(parts[0], parts[1], fresh ? entities : edited != null ? edited : ids, option), entities);
        }
    }

    /** The rows of the entity as new entities: loaded, taken out of the database, their ids (and their entries' ids) cleared. */
    public static DynamicObject[] newEntities(String entity, Object[] ids) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject[] entities = Orm.load(type, ids);
        Orm.delete(type, ids);
        for (DynamicObject o : entities) {
            clearIds(o);
        }
        return entities;
    }

    private static void clearIds(DynamicObject o) {
        o.set("id", 0L);
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                o.getDynamicObjectCollection(p.getName()).forEach(Runner::clearIds);
            }
        }
        o.getDataEntityState().setFromDatabase(false);
    }

    /** Prints the result; an error of a new entity is named by its bill number (where it is empty, by its number as base data, else #n, its place in the step), as it has no id yet; a message of the whole operation has no name. */
    static void print(OperationResult result, DynamicObject[] entities) {
        System.out.println("success: " + result.getSuccessPkIds());
        if (result.getMessage() != null) {
            System.out.println("message: " + result.getMessage());
        }
        for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
            Object name = info.getPkValue();
            if (entities != null && info instanceof ValidationErrorInfo) {
                DynamicObject entity = entities[((ValidationErrorInfo) info).getDataEntityIndex()];
                String field = entity.getDataEntityType() instanceof BillEntityType
                        ? ((BillEntityType) entity.getDataEntityType()).getBillNo() : "number";
                name = "#" + (((ValidationErrorInfo) info).getDataEntityIndex() + 1);
                for (String key : new String[] {"number", field}) {
                    name = entity.getDataEntityType().getProperties().containsKey(key)
                            && !StringUtils.isEmpty(entity.getString(key)) ? entity.get(key) : name;
                }
            }
            System.out.println(info.getLevel() + (name == null ? "" : " " + name) + ": " + info.getMessage());
        }
    }
}
