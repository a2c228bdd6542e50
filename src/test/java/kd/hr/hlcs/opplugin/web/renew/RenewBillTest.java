package kd.hr.hlcs.opplugin.web.renew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostRun;
import host.HostStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hlcs.opplugin.web.sign.SignBillApprovePassOp;

class RenewBillTest {

    @TempDir
    Path dir;

    @Test
    void saveAndSubmitMoveStatusesAndMarkTheOldContract() throws Exception {
        HostRun host = new HostRun(dir, "renew-data.json");
        assertTrue(host.run("hlcs_renewsinglebill", "save", RenewBillSaveOp.class, "renew-bills.json"));
        assertEquals("1", host.row("hlcs_laborcontractsource", 101).getString("isrenewbill"));
        String[][] steps = {{"submit", "B"}, {"audit", "D"}, {"unaudit", "G"}, {"unsubmit", "A"}};
        for (String[] step : steps) {
            assertTrue(host.run("hlcs_renewsinglebill", step[0], RenewBillSubmitOp.class, "201"));
            assertEquals(step[1], host.row("hlcs_renewsinglebill", 201).getString("billstatus"));
        }
        assertEquals("1", host.row("hlcs_laborcontractsource", 102).getString("isrenewbill"));
    }

    @Test
    void approvalRenewsTheContractOfANewSignApproval() throws Exception {
        HostRun host = new HostRun(dir, "sign-data.json");
        assertTrue(host.run("hlcs_signbillsingle", "approvepass", SignBillApprovePassOp.class, "601"));
        // the renewal bill 701 names the signed contract, the first id the store hands out
        assertEquals(601L, host.row("hlcs_laborcontractsource", 1002).getLong("sourcebill"));
        assertTrue(host.run("hlcs_renewsinglebill", "approve", RenewBillApproveOp.class, "701"));

        HostStore store = host.store();
        DynamicObject bill = store.rows("hlcs_renewsinglebill").get(701L);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("1", bill.getString("constatus"));
        DynamicObject renewed = null;
        for (DynamicObject contract : store.rows("hlcs_laborcontractsource").values()) {
            if (contract.getLong("sourcebill") == 701L) {
                renewed = contract;
                break;
            }
        }
        assertEquals(2, renewed.getInt("signcount"));
        assertEquals("hlcs_laborcontractsource-000002", renewed.getString("number"));
        assertEquals(1002L, renewed.getLong("sourcecontract"));
        int rels = 0;
        for (DynamicObject rel : store.rows("hlcs_ercontractrel").values()) {
            assertFalse(rel.getLong("contract") == 1002L);
            rels += rel.getLong("contract") == renewed.getLong("id") ? 1 : 0;
        }
        assertEquals(1, rels);
        DynamicObject file = store.rows("hers_empcontract").values().iterator().next();
        assertEquals(1, store.rows("hers_empcontract").size());
        assertEquals(renewed.get("enddate"), file.get("enddate"));
        assertEquals(renewed.getString("number"), file.getString("contractnumber"));

        assertTrue(host.run("hlcs_renewsinglebill", "approve", RenewBillApproveOp.class, "701"));
        int events = 0;
        for (DynamicObject event : host.store().rows("hlcs_signbillevent").values()) {
            events += event.getLong("sourcebill") == 701L ? 1 : 0;
        }
        assertEquals(1, events);
    }

    @Test
    void inquiryReminderReplacesTheLastMessageAndIsHeldBackWithinADay() throws Exception {
        HostRun host = new HostRun(dir, "renew-data.json");
        assertTrue(host.run("hlcs_renewsinglebill", "bar_query", RenewBillQueryOp.class, "202"));
        HostStore store = host.store();
        Map<String, Object> message = store.messages().get(0);
        assertEquals(1, store.messages().size());
        assertEquals(Collections.singletonList(1001), message.get("userIds"));
        assertTrue(message.get("title").toString().contains("Li Lei"));
        assertEquals(message.get("id"), store.rows("hlcs_querymessage").get(801L).get("message"));
        assertEquals("1", store.rows("hlcs_renewsinglebill").get(202L).getString("isremind"));

        assertFalse(host.run("hlcs_renewsinglebill", "bar_query", RenewBillQueryOp.class, "202"));
        assertTrue(host.output().contains("bill 202: refused"));
        assertEquals(message.get("id"), host.store().messages().get(0).get("id"));
    }
}
