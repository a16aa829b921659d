package kd.fi.gl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Database;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Base of the job tests: an empty database before each test, rows put in by SQL, operations run as the runner runs them. */
public abstract class HostTest {

    @BeforeEach
    void emptyDatabase() {
        Database.reset();
    }

    protected static void sql(String... statements) {
        for (String s : statements) {
            DB.execute(DBRoute.of("gl"), s);
        }
    }

    /** Runs a SQL file of src/test/resources, as the runner runs its data file. */
    protected static void script(String resource) {
        Database.runScript("src/test/resources/" + resource);
    }

    protected static OperationResult run(String opKey, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, entity, ids, null);
    }

    /** Runs the operation with option variables written as the runner's step writes them: "NAME=VALUE NAME=VALUE". */
    protected static OperationResult runWith(String variables, String opKey, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, entity, ids, options(variables));
    }

    /** Runs the operation on the stored rows with the field changed, as the runner's "set:FIELD=VALUE" step hands them, with option variables as runWith takes them. */
    protected static OperationResult runEdited(String field, Object value, String variables, String opKey, String entity, Object... ids) {
        DynamicObject[] edited = Arrays.stream(ids).map(id -> BusinessDataServiceHelper.loadSingle(id, entity)).toArray(DynamicObject[]::new);
        Arrays.stream(edited).forEach(o -> o.set(field, value));
        return OperationServiceHelper.executeOperate(opKey, entity, edited, options(variables));
    }

    private static OperateOption options(String variables) {
        OperateOption option = OperateOption.create();
        for (String variable : variables.trim().split("\\s+")) {
            if (!variable.isEmpty()) {
                String[] nameValue = variable.split("=", 2);
                option.setVariableValue(nameValue[0], nameValue[1]);
            }
        }
        return option;
    }

    /** Runs the operation on those rows handed over as new entities, as the runner's "new:" step does. */
    protected static OperationResult runNew(String opKey, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, entity, Runner.newEntities(entity, ids), null);
    }

    /** Each validation or operation message of the result, as "pk: message". */
    protected static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getPkValue() + ": " + i.getMessage())
                .collect(Collectors.toList());
    }

    /** What the step printed on the console. */
    protected static String printed(Runnable step) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            step.run();
        } finally {
            System.setOut(console);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The rows of a query, each as "v1,v2,...". */
    protected static List<String> rows(String query) {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("gl"), query)) {
            for (Row row : ds) {
                List<String> values = new ArrayList<>();
                for (int i = 0; i < ds.getRowMeta().getFieldNames().length; i++) {
                    values.add(row.getString(i));
                }
                rows.add(String.join(",", values));
            }
        }
        return rows;
    }
}
