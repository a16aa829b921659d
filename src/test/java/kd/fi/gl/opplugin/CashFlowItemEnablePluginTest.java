/*
 * Tests enabling cash-flow items with the exchange-rate mark. Once item 1 is enabled, its child 2
 * and the unmarked item 4 can be enabled. Item 3 is marked but sits outside that tree, so it is
 * refused.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

class CashFlowItemEnablePluginTest extends HostTest {

    @Test
    void enablesTheExchangeRateItemAndItsChildButNoOtherMarkedItem() {
        // Items 1 and 2 form a parent and child with the mark set, 3 is marked at top level, and 4
        // is unmarked. All four start disabled.
        sql("insert into t_org_org (fid, fnumber, fname) values (100, 'O1', 'Org One')",
                "insert into t_gl_cashflowitem (fid, fnumber, fuseorgid, fparentid, fisexchangerate, fenable) values"
                        + " (1, 'C1', 100, 0, '1', '0'), (2, 'C2', 100, 1, '1', '0'), (3, 'C3', 100, 0, '1', '0'), (4, 'C4', 100, 0, '0', '0')");

        assertEquals(List.of(1L), run("enable", "gl_cashflowitem", 1L).getSuccessPkIds());
        OperationResult result = run("enable", "gl_cashflowitem", 2L, 3L, 4L);

        assertEquals(List.of(2L, 4L), result.getSuccessPkIds());
        assertEquals(List.of("3: 汇率变动产生的现金流量只能被一个现金流量项目和它的下级勾选，其他现金流量项目不能被勾选。"), messages(result));
        // Item 3 stays disabled.
        assertEquals(List.of("1,1", "2,1", "3,0", "4,1"), rows("select fid, fenable from t_gl_cashflowitem order by fid"));
    }
}
