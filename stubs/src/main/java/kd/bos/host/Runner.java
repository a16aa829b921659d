/*
 * Part of the host stand-in: the start. It makes the database from the entity metadata, runs the
 * SQL data file given first, then each step in order: "OPKEY ENTITY ID[,ID...]" runs that
 * operation through OperationServiceHelper.executeOperate and prints its OperationResult;
 * "sql:SELECT ..." prints the rows.
 */
package kd.bos.host;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: Runner DATA.sql ['OPKEY ENTITY ID[,ID...]' | 'sql:SELECT ...'] ...");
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
            Object[] ids = Arrays.stream(parts[2].split(",")).map(Long::valueOf).toArray();
            print(OperationServiceHelper.executeOperate(parts[0], parts[1], ids, null));
        }
    }

    static void print(OperationResult result) {
        System.out.println("success: " + result.getSuccessPkIds());
        if (result.getMessage() != null) {
            System.out.println("message: " + result.getMessage());
        }
        for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println(info.getLevel() + " " + info.getPkValue() + ": " + info.getMessage());
        }
    }
}
