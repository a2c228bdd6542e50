package kd.hr.hlcs.opplugin.web.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostRun;
import host.HostStore;
import kd.bos.dataentity.entity.DynamicObject;

class SignBillTest {

    @TempDir
    Path dir;

    @Test
    void approvalMakesNumberedContractsFileRelationsAndCurrentFiles() throws Exception {
        HostRun host = new HostRun(dir, "sign-data.json");
        assertTrue(host.run("hlcs_signbillsingle", "approvepass", SignBillApprovePassOp.class, "601", "602", "603"));
        assertTrue(host.output().contains("bill 603: refused"));
        HostStore store = host.store();
        assertEquals("B", store.rows("hlcs_signbillsingle").get(603L).getString("billstatus"));

        // 601: file from its relation row, effective now; 602: the newest matching file, pending
        String[][] expected = {{"601", "11", "21", "41", "1"}, {"602", "12", "22", "43", "0"}};
        for (String[] bill : expected) {
            DynamicObject signBill = store.rows("hlcs_signbillsingle").get(Long.valueOf(bill[0]));
            assertEquals("C", signBill.getString("billstatus"));
            assertEquals("C", signBill.getString("auditstatus"));
            assertEquals(bill[1], signBill.getString("person"));
            assertEquals(bill[2], signBill.getString("employee"));
            assertEquals(bill[3], signBill.getString("ermanfileid"));
            assertEquals(bill[4], signBill.getString("contractstatus"));

            DynamicObject contract = null;
            for (DynamicObject each : store.rows("hlcs_laborcontractsource").values()) {
                contract = each.getString("sourcebill").equals(bill[0]) ? each : contract;
            }
            assertTrue(contract.getString("number").startsWith("hlcs_laborcontractsource-"));
            assertEquals(1, contract.getInt("signcount"));
            assertEquals(bill[4], contract.getString("status"));
            DynamicObject rel = null;
            for (DynamicObject each : store.rows("hlcs_ercontractrel").values()) {
                rel = each.getLong("contract") == contract.getLong("id") ? each : rel;
            }
            assertEquals(bill[3], rel.getString("erfile"));
            assertEquals("1", rel.getString("status"));
            DynamicObject file = null;
            for (DynamicObject each : store.rows("hers_empcontract").values()) {
                file = each.getString("person").equals(bill[1]) ? each : file;
            }
            assertEquals(contract.getString("number"), file.getString("contractnumber"));
            assertEquals(bill[4], file.getString("status"));
        }
        assertEquals(2, store.rows("hers_empcontracthis").size());
        assertNull(store.rows("hlcs_signbillsingle").get(603L).get("person"));
    }
}
