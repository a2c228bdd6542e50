package kd.hr.hlcs.opplugin.web.modify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostRun;
import host.HostStore;
import kd.bos.dataentity.entity.DynamicObject;

class ContractModifyTest {

    @TempDir
    Path dir;

    @Test
    void changeBillMakesOneSingleBillPerRowAndAppliesTheChangesOnEffect() throws Exception {
        HostRun host = new HostRun(dir, "modify-data.json");
        assertTrue(host.run("hlcs_contractmodbill", "save", ContractModBillOp.class, "modify-bill.json"));
        assertTrue(host.run("hlcs_contractmodbill", "submit", ContractModBillOp.class, "modify-bill.json"));
        HostStore store = host.store();
        Map<Long, DynamicObject> sinBills = store.rows("hlcs_contractmodsinbill");
        assertEquals(3, sinBills.size());
        assertEquals(3, store.rows("hlcs_modifyfield").size());
        for (DynamicObject sinBill : sinBills.values()) {
            if (sinBill.getLong("contractmodbill") != 401L) {
                continue;
            }
            assertEquals("B", sinBill.getString("billstatus"));
            assertEquals("B", sinBill.getString("auditstatus"));
            DynamicObject modifyField = null;
            for (DynamicObject each : store.rows("hlcs_modifyfield").values()) {
                modifyField = each.getLong("modsinbill") == sinBill.getLong("id") ? each : modifyField;
            }
            assertEquals(sinBill.get("enddate"), modifyField.get("enddate"));
            assertEquals(sinBill.get("limit"), modifyField.get("limit"));
        }

        assertTrue(host.run("hlcs_contractmodbill", "save_effect", ContractModBillOp.class, "modify-bill.json"));
        store = host.store();
        assertEquals("C", store.rows("hlcs_contractmodbill").get(401L).getString("billstatus"));
        DynamicObject first = store.rows("hlcs_laborcontractsource").get(101L);
        DynamicObject second = store.rows("hlcs_laborcontractsource").get(102L);
        assertEquals("2027-12-31", String.format("%tF", first.getDate("enddate")));
        assertEquals(2, first.getInt("limit"));
        assertEquals("2026-05-31", String.format("%tF", second.getDate("enddate")));
        assertEquals(4, second.getInt("limit"));
    }

    @Test
    void singleBillMovesStatusesAndAppliesItsChangesOnApproval() throws Exception {
        HostRun host = new HostRun(dir, "modify-data.json");
        assertTrue(host.run("hlcs_contractmodsinbill", "submit_list", ModifySinBillOp.class, "501"));
        assertTrue(host.run("hlcs_contractmodsinbill", "submit", ModifySinBillOp.class, "501"));
        assertEquals("B", host.row("hlcs_contractmodsinbill", 501).getString("billstatus"));
        assertFalse(host.run("hlcs_contractmodsinbill", "submit_list", ModifySinBillOp.class, "501"));
        assertTrue(host.run("hlcs_contractmodsinbill", "unsubmit", ModifySinBillOp.class, "501"));
        assertEquals("A", host.row("hlcs_contractmodsinbill", 501).getString("billstatus"));

        assertTrue(host.run("hlcs_contractmodsinbill", "wfauditpass", ModifySinBillOp.class, "501"));
        DynamicObject sinBill = host.row("hlcs_contractmodsinbill", 501);
        assertEquals("C", sinBill.getString("billstatus"));
        assertEquals("C", sinBill.getString("auditstatus"));
        assertEquals("1", sinBill.getString("contractstatus"));
        DynamicObject contract = host.row("hlcs_laborcontractsource", 101);
        assertEquals("2027-12-31", String.format("%tF", contract.getDate("enddate")));
        assertEquals(3, contract.getInt("limit"));

        assertTrue(host.run("hlcs_contractmodsinbill", "submitandeffect", ModifySinBillOp.class, "501"));
        // one number drawn, so the next is the second
        assertEquals(2, host.store().nextNumber("hlcs_contractmodsinbill"));
    }

    @Test
    void changedEndDatesBeforeStartDatesAreRefusedWithTheirRowNumbers() throws Exception {
        HostRun host = new HostRun(dir, "modify-data.json");
        assertFalse(host.run("hlcs_contractmodbill", "save", ContractModBillOp.class, "modify-bad-rows.json"));
        assertTrue(host.output().contains("bill 401: 第【1】行变更后合同结束日期不能早于合同开始日期"));
        assertTrue(host.output().contains("bill 401: 第【3】行变更后合同结束日期不能早于合同开始日期"));
        assertFalse(host.output().contains("第【2】行"));

        // a single fault ends the operation; here the start moved past the end
        assertFalse(host.run("hlcs_contractmodbill", "save_effect", ContractModBillOp.class, "modify-one-bad-row.json"));
        assertTrue(host.output().contains("save_effect failed: 第【1】行变更后合同结束日期不能早于合同开始日期"));

        assertFalse(host.run("hlcs_contractmodsinbill", "submit", ModifySinBillOp.class, "modify-sinbill-bad.json"));
        assertTrue(host.output().contains("submit failed: 变更后合同结束日期不能早于合同开始日期"));
        assertEquals("A", host.row("hlcs_contractmodsinbill", 501).getString("billstatus"));
    }

    @Test
    void effectWaitsForEveryRowsStartDate() throws Exception {
        HostRun host = new HostRun(dir, "modify-data.json");
        assertTrue(host.run("hlcs_contractmodbill", "save", ContractModBillOp.class, "modify-bill.json"));
        assertFalse(host.run("hlcs_contractmodbill", "save_effect", ContractModBillOp.class, "modify-late-start.json"));
        assertTrue(host.output().contains("save_effect failed: 合同开始日期晚于当前日期，将由定时任务执行生效操作。"));
        assertEquals("A", host.row("hlcs_contractmodbill", 401).getString("billstatus"));
        assertEquals("2025-12-31", String.format("%tF", host.row("hlcs_laborcontractsource", 101).getDate("enddate")));
    }
}
