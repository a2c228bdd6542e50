/*
 * Drives the contract change bill and single change bill operations through HostRun, each test on
 * a fresh copy of modify-data.json, then reads the stored rows back to check statuses, contract
 * fields and refusal messages. Bills go in either as stored ids, which HostRun passes on
 * unchanged, or as test resources ending in .json, which it resolves to a file path. Success or
 * refusal is the boolean that run returns, and refusal text is read from host.output(). sinBillOf
 * ties change bill 401 to the single bills its save made, because the store hands out their ids
 * and the tests cannot know them in advance.
 */
package kd.hr.hlcs.opplugin.web.modify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostRun;
import host.HostStore;
import kd.bos.dataentity.entity.DynamicObject;

class ContractModifyTest {

    /**
     * JUnit makes a new directory for each test method, so the data.json copy and any bill files
     * written by billFile never carry over from another test.
     */
    @TempDir
    Path dir;

    @Test
    void changeBillNeverSavedAppliesItsOwnRowsOnEffect() throws Exception {
        // This bill has no stored single bills yet, so the contract values checked below can only
        // come from the change bill's own entry rows.
        HostRun host = new HostRun(dir, "modify-data.json");
        assertTrue(host.run("hlcs_contractmodbill", "save_effect", ContractModBillOp.class, "modify-bill.json"));
        assertEquals("C", host.row("hlcs_contractmodbill", 401).getString("auditstatus"));
        DynamicObject first = host.row("hlcs_laborcontractsource", 101);
        // %tF prints the Date as yyyy-MM-dd, so the check compares the calendar day alone and
        // ignores any time part.
        assertEquals("2027-12-31", String.format("%tF", first.getDate("enddate")));
        assertEquals(4, first.getInt("limit"));
        // Contract 102 is checked on all five fields that a change can carry: startdate, enddate,
        // limittype, limit and partya.
        DynamicObject second = host.row("hlcs_laborcontractsource", 102);
        assertEquals("2024-07-01", String.format("%tF", second.getDate("startdate")));
        assertEquals("2026-05-31", String.format("%tF", second.getDate("enddate")));
        assertEquals("1020", second.getString("limittype"));
        assertEquals(2, second.getInt("limit"));
        assertEquals(8, second.getInt("partya"));
    }

    @Test
    void changeBillKeepsOneSingleBillPerRowHoldingOnlyTheFieldsChangedNow() throws Exception {
        HostRun host = new HostRun(dir, "modify-data.json");
        // The save makes the single bills and their hlcs_modifyfield rows, and the submit with the
        // withdrawn file then refreshes them.
        assertTrue(host.run("hlcs_contractmodbill", "save", ContractModBillOp.class, "modify-bill.json"));
        // the end date's change is withdrawn before the submit
        assertTrue(host.run("hlcs_contractmodbill", "submit", ContractModBillOp.class, "modify-bill-withdrawn.json"));
        HostStore store = host.store();
        // If the submit had added rows instead of refreshing those the save made, these counts
        // would be higher.
        assertEquals(3, store.rows("hlcs_contractmodsinbill").size());
        assertEquals(3, store.rows("hlcs_modifyfield").size());
        DynamicObject sinBill = sinBillOf(host, 101L);
        assertEquals("B", sinBill.getString("billstatus"));
        assertEquals("B", sinBill.getString("auditstatus"));
        // The stored end date is still the contract's current one, and enddate_modify stays null
        // because the end date change was withdrawn.
        assertEquals("2025-12-31", String.format("%tF", sinBill.getDate("enddate")));
        assertNull(sinBill.get("enddate_modify"));
        DynamicObject modifyField = host.find("hlcs_modifyfield", "modsinbill", sinBill.get("id"));
        // The values are listed in MODIFY_FIELDS order, and only limit survives, read back as a
        // Long. The withdrawn end date is cleared rather than kept from the save.
        assertEquals(Arrays.asList(null, null, null, 4L, null), Arrays.asList(modifyField.get("startdate"),
                modifyField.get("enddate"), modifyField.get("limittype"), modifyField.get("limit"), modifyField.get("partya")));
        // Contract 102's row keeps startdate, limittype and partya, while its enddate and limit
        // are null.
        modifyField = host.find("hlcs_modifyfield", "modsinbill", sinBillOf(host, 102L).get("id"));
        assertEquals("2024-07-01", String.format("%tF", modifyField.getDate("startdate")));
        assertEquals(Arrays.asList(null, "1020", null, 8L), Arrays.asList(modifyField.get("enddate"),
                modifyField.get("limittype"), modifyField.get("limit"), modifyField.get("partya")));

        // Approving the single bill for 101 applies only the non-null values of its modifyfield
        // row. The end date therefore stays 2025-12-31 while limit becomes 4.
        assertTrue(host.run("hlcs_contractmodsinbill", "wfauditpass", ModifySinBillOp.class, sinBill.getString("id")));
        DynamicObject contract = host.row("hlcs_laborcontractsource", 101);
        assertEquals("2025-12-31", String.format("%tF", contract.getDate("enddate")));
        assertEquals(4, contract.getInt("limit"));
        // Making the change bill effective moves its other single bill to billstatus "C" and
        // contractstatus "1", the same values submitAndEffectBatch writes.
        assertTrue(host.run("hlcs_contractmodbill", "save_effect", ContractModBillOp.class, "modify-bill-withdrawn.json"));
        sinBill = sinBillOf(host, 102L);
        assertEquals("C", sinBill.getString("billstatus"));
        assertEquals("1", sinBill.getString("contractstatus"));
    }

    @Test
    void singleBillMovesStatusesAndAppliesItsChangesOnApproval() throws Exception {
        HostRun host = new HostRun(dir, "modify-data.json");
        // Both submit_list and submit are expected to succeed on bill 501 here.
        assertTrue(host.run("hlcs_contractmodsinbill", "submit_list", ModifySinBillOp.class, "501"));
        assertTrue(host.run("hlcs_contractmodsinbill", "submit", ModifySinBillOp.class, "501"));
        assertEquals("B", host.row("hlcs_contractmodsinbill", 501).getString("billstatus"));
        // After the submit has moved 501 to "B", a second submit_list is refused, and unsubmit
        // then returns the bill to "A".
        assertFalse(host.run("hlcs_contractmodsinbill", "submit_list", ModifySinBillOp.class, "501"));
        assertTrue(host.run("hlcs_contractmodsinbill", "unsubmit", ModifySinBillOp.class, "501"));
        assertEquals("A", host.row("hlcs_contractmodsinbill", 501).getString("billstatus"));

        // Approval sets all three statuses on 501 and copies its changes onto contract 101.
        assertTrue(host.run("hlcs_contractmodsinbill", "wfauditpass", ModifySinBillOp.class, "501"));
        DynamicObject sinBill = host.row("hlcs_contractmodsinbill", 501);
        assertEquals("C", sinBill.getString("billstatus"));
        assertEquals("C", sinBill.getString("auditstatus"));
        assertEquals("1", sinBill.getString("contractstatus"));
        DynamicObject contract = host.row("hlcs_laborcontractsource", 101);
        assertEquals("2027-12-31", String.format("%tF", contract.getDate("enddate")));
        assertEquals(3, contract.getInt("limit"));

        // a stored bill keeps its number; a new one draws the first
        assertTrue(host.run("hlcs_contractmodsinbill", "submitandeffect", ModifySinBillOp.class, "501"));
        // ULC-0002 is the number bill 501 already holds.
        assertEquals("ULC-0002", host.row("hlcs_contractmodsinbill", 501).getString("billno"));
        // The new bill has no id, so it is found through the number it drew: the entity name
        // followed by -000001.
        assertTrue(host.run("hlcs_contractmodsinbill", "submitandeffect", ModifySinBillOp.class, "modify-sinbill-new.json"));
        assertEquals("C", host.find("hlcs_contractmodsinbill", "billno", "hlcs_contractmodsinbill-000001").getString("billstatus"));
    }

    @Test
    void changedEndDatesBeforeStartDatesAreRefusedWithTheirRowNumbers() throws Exception {
        HostRun host = new HostRun(dir, "modify-data.json");
        // A save with several faulty rows reports each one, prefixed with the bill's id and its
        // own row number. Row 2 is valid, so it must not appear.
        assertFalse(host.run("hlcs_contractmodbill", "save", ContractModBillOp.class, "modify-bad-rows.json"));
        assertTrue(host.output().contains("bill 401: 第【1】行变更后合同结束日期不能早于合同开始日期"));
        assertTrue(host.output().contains("bill 401: 第【3】行变更后合同结束日期不能早于合同开始日期"));
        assertFalse(host.output().contains("第【2】行"));

        // a single fault ends the operation; here the start moved past the end
        assertFalse(host.run("hlcs_contractmodbill", "save_effect", ContractModBillOp.class, "modify-one-bad-row.json"));
        // With one fault the message carries the operation-level prefix "save_effect failed:"
        // instead of the "bill 401:" prefix.
        assertTrue(host.output().contains("save_effect failed: 第【1】行变更后合同结束日期不能早于合同开始日期"));

        // a single bill made by a change bill's save carries its row's dates for its own check
        assertTrue(host.run("hlcs_contractmodbill", "save", ContractModBillOp.class, "modify-bill.json"));
        long sinBillId = sinBillOf(host, 101L).getLong("id");
        // The bill is handed over as the file billFile writes from the stored row, so the submit
        // checks exactly the dates that the change bill's save stored on it.
        assertTrue(host.run("hlcs_contractmodsinbill", "submit", ModifySinBillOp.class, host.billFile("hlcs_contractmodsinbill", sinBillId)));
        assertEquals("B", host.row("hlcs_contractmodsinbill", sinBillId).getString("billstatus"));
        // The refusal here has no row number because a single bill has no entry rows.
        assertFalse(host.run("hlcs_contractmodsinbill", "submit", ModifySinBillOp.class, "modify-sinbill-bad.json"));
        assertTrue(host.output().contains("submit failed: 变更后合同结束日期不能早于合同开始日期"));
        // Bill 501 stays at "A", so the refused submit stored nothing.
        assertEquals("A", host.row("hlcs_contractmodsinbill", 501).getString("billstatus"));
        // without any start date there is nothing to compare
        assertTrue(host.run("hlcs_contractmodsinbill", "submit", ModifySinBillOp.class, "modify-sinbill-new.json"));
    }

    @Test
    void effectWaitsForEveryRowsStartDate() throws Exception {
        HostRun host = new HostRun(dir, "modify-data.json");
        // The save comes first, so the later effect attempt runs against stored single bills.
        assertTrue(host.run("hlcs_contractmodbill", "save", ContractModBillOp.class, "modify-bill.json"));
        assertFalse(host.run("hlcs_contractmodbill", "save_effect", ContractModBillOp.class, "modify-late-start.json"));
        assertTrue(host.output().contains("save_effect failed: 合同开始日期晚于当前日期，将由定时任务执行生效操作。"));
        // After the refusal, bill 401 remains at "A" and contract 101 keeps its old end date, so
        // none of the change is written while a row's start date still lies ahead.
        assertEquals("A", host.row("hlcs_contractmodbill", 401).getString("billstatus"));
        assertEquals("2025-12-31", String.format("%tF", host.row("hlcs_laborcontractsource", 101).getDate("enddate")));
    }

    /**
     * The stored single bill that change bill 401 made for the contract.
     */
    private static DynamicObject sinBillOf(HostRun host, long contractId) throws Exception {
        // Every stored single bill is scanned, because the store gives out ids and only the change
        // bill id and contract identify the right one.
        for (DynamicObject sinBill : host.store().rows("hlcs_contractmodsinbill").values()) {
            if (sinBill.getLong("contractmodbill") == 401L && sinBill.getLong("contract") == contractId) {
                return sinBill;
            }
        }
        // Null comes back when change bill 401 made no single bill for that contract.
        return null;
    }
}
