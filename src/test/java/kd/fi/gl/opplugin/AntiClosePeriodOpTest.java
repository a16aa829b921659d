package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.HostTest;

class AntiClosePeriodOpTest extends HostTest {

    private static final String ACCEPT_WARNING = "UNINITIALIZE_CURRENT_ACCOUNT_WARN=true";
    private static final String BOOKS = "select fid, fcurperiodid, fisendinitcashflow from t_gl_accountbook order by fid";

    /** Both books closed 2024-02 and stand in 2024-03; the reopen form hands a book with the target period as its current one. */
    @BeforeEach
    void closedBooks() {
        script("closeperiod.sql");
        run("closeperiod", "gl_accountbook", 1L, 2L);
    }

    @AfterEach
    void parametersOff() {
        System.clearProperty("fi.bd.ctsy.enable");
    }

    /** Reopens the books at the period, as the runner's step "anticloseperiod gl_accountbook IDS set:curperiod_id=PERIOD VARIABLES". */
    private static OperationResult reopen(long periodId, String variables, long... books) {
        DynamicObject[] handed = Arrays.stream(books).mapToObj(id -> BusinessDataServiceHelper.loadSingle(id, "gl_accountbook"))
                .toArray(DynamicObject[]::new);
        Arrays.stream(handed).forEach(book -> book.set("curperiod_id", periodId));
        OperateOption option = OperateOption.create();
        for (String variable : variables.split("\\s+")) {
            if (!variable.isEmpty()) {
                option.setVariableValue(variable.split("=", 2)[0], variable.split("=", 2)[1]);
            }
        }
        return OperationServiceHelper.executeOperate("anticloseperiod", "gl_accountbook", handed, option);
    }

    @Test
    void reopeningMovesTheBookBackAndUndoesTheInitialisationsEndedLater() {
        assertEquals(List.of(1L), reopen(202402, ACCEPT_WARNING, 1).getSuccessPkIds());

        assertEquals(List.of("1,202402,0", "2,202403,0"), rows(BOOKS));
        assertEquals(List.of("0"), rows("select fisendinit from t_gl_reci_init_state"));
        assertEquals(List.of("1,202402,1,2,1"), rows("select fcompanyid, fperiodid, faccountbooks, foptype, fcloseuser"
                + " from t_gl_closestate where foptype = '2'"));
    }
}
