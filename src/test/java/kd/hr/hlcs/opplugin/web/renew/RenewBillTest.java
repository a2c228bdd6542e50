/*
 * Runs the renewal single bill operation plug-ins through HostRun, each test on its own copy of
 * renew-data.json, or of sign-data.json for the sign-then-renew chain. Each test then checks the
 * rows left in the store, the host's message list and the printed output. Refusals tied to one
 * bill print as "bill <id>:", or "bill new #1:" for a bill with no id, and otherwise as "<opKey>
 * failed:". Several tests pass more than one bill id to a single run, which shows how one faulty
 * bill affects the others in the same call.
 */
package kd.hr.hlcs.opplugin.web.renew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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
        // Saving the renewal marks its old contract 101 with isrenewbill "1".
        assertEquals("1", host.row("hlcs_laborcontractsource", 101).getString("isrenewbill"));
        // Each step starts from the status the previous one left, so the order submit, audit,
        // unaudit, unsubmit matters. Taken out of order, a step would start from a different
        // status.
        String[][] steps = {{"submit", "B"}, {"audit", "D"}, {"unaudit", "G"}, {"unsubmit", "A"}};
        for (String[] step : steps) {
            assertTrue(host.run("hlcs_renewsinglebill", step[0], RenewBillSubmitOp.class, "201"));
            assertEquals(step[1], host.row("hlcs_renewsinglebill", 201).getString("billstatus"));
        }
        // Contract 102 is expected to carry the mark too once the steps are done.
        assertEquals("1", host.row("hlcs_laborcontractsource", 102).getString("isrenewbill"));
    }

    @Test
    void approvalRenewsTheContractOfANewSignApproval() throws Exception {
        HostRun host = new HostRun(dir, "sign-data.json");
        // The sign approval creates contract 1002, and renewal bill 701 in sign-data.json refers
        // to it.
        assertTrue(host.run("hlcs_signbillsingle", "approvepass", SignBillApprovePassOp.class, "601"));
        // the renewal bill 701 names the signed contract, the first id the store hands out
        assertEquals(601L, host.row("hlcs_laborcontractsource", 1002).getLong("sourcebill"));
        assertTrue(host.run("hlcs_renewsinglebill", "approve", RenewBillApproveOp.class, "701"));

        HostStore store = host.store();
        DynamicObject bill = store.rows("hlcs_renewsinglebill").get(701L);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("1", bill.getString("constatus"));
        // This is the first number drawn for the entity, because bill 701 had none.
        assertEquals("hlcs_renewsinglebill-000001", bill.getString("billno"));
        DynamicObject renewed = null;
        for (DynamicObject contract : store.rows("hlcs_laborcontractsource").values()) {
            // The renewed contract has a store-assigned id, so it is found through sourcebill 701.
            if (contract.getLong("sourcebill") == 701L) {
                renewed = contract;
                break;
            }
        }
        assertEquals(2, renewed.getInt("signcount"));
        // This is the second number drawn for contracts, after the one the signed contract 1002
        // took.
        assertEquals("hlcs_laborcontractsource-000002", renewed.getString("number"));
        assertEquals(1002L, renewed.getLong("sourcecontract"));
        int rels = 0;
        for (DynamicObject rel : store.rows("hlcs_ercontractrel").values()) {
            // No relation row may still point at 1002, and exactly one must point at the renewed
            // contract. This matches contractChangeRel, which repoints active rows from
            // sourcecontract to the new id.
            assertFalse(rel.getLong("contract") == 1002L);
            rels += rel.getLong("contract") == renewed.getLong("id") ? 1 : 0;
        }
        assertEquals(1, rels);
        DynamicObject file = store.rows("hers_empcontract").values().iterator().next();
        // There is a single hers_empcontract row, and it takes the renewed contract's end date and
        // number.
        assertEquals(1, store.rows("hers_empcontract").size());
        assertEquals(renewed.get("enddate"), file.get("enddate"));
        assertEquals(renewed.getString("number"), file.getString("contractnumber"));

        // Approving 701 a second time still succeeds, but the count below shows it adds no second
        // hlcs_signbillevent for the bill.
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
        // The reminder is sent only to user 1001, and its title carries the person's name.
        Map<String, Object> message = store.messages().get(0);
        assertEquals(1, store.messages().size());
        assertEquals(Collections.singletonList(1001), message.get("userIds"));
        assertTrue(message.get("title").toString().contains("Li Lei"));
        // hlcs_querymessage row 801 stores the id of the message just sent, so a later reminder
        // can find the earlier one.
        assertEquals(message.get("id"), store.rows("hlcs_querymessage").get(801L).get("message"));
        assertEquals("1", store.rows("hlcs_renewsinglebill").get(202L).getString("isremind"));

        // A repeat within a day is refused for bill 202, and the first message in the list keeps
        // the same id.
        assertFalse(host.run("hlcs_renewsinglebill", "bar_query", RenewBillQueryOp.class, "202"));
        assertTrue(host.output().contains("bill 202: refused"));
        assertEquals(message.get("id"), host.store().messages().get(0).get("id"));
    }

    @Test
    void approvalStatusesFollowTheDatesAndAnExpiredOldContractEnds() throws Exception {
        HostRun host = new HostRun(dir, "renew-data.json");
        // Bills 205 and 207 are run together. The whole call fails with one operation-level
        // message, and 205 stays at "B", so the fault of one bill stops its partner too.
        assertFalse(host.run("hlcs_renewsinglebill", "approve", RenewBillApproveOp.class, "205", "207"));
        assertTrue(host.output().contains("approve failed: 合同开始日期为空"));
        assertEquals("B", host.row("hlcs_renewsinglebill", 205).getString("billstatus"));

        assertTrue(host.run("hlcs_renewsinglebill", "approve", RenewBillApproveOp.class, "205", "206"));
        // 205 starts later and keeps its own number; 206 started and ended before now
        String[][] expected = {{"205", "0", "RC-5", "2", "-3", "0"}, {"206", "-3", null, "4", "1", "2"}};
        for (String[] bill : expected) {
            DynamicObject renewBill = host.row("hlcs_renewsinglebill", Long.parseLong(bill[0]));
            assertEquals("C", renewBill.getString("auditstatus"));
            assertEquals(bill[1], renewBill.getString("constatus"));
            // eventeffectdate is expected to be set exactly when constatus is "-3", as it is for
            // 206.
            assertEquals("-3".equals(bill[1]), renewBill.get("eventeffectdate") != null);
            DynamicObject contract = host.find("hlcs_laborcontractsource", "sourcebill", bill[0]);
            // For 206 the number is drawn, and it is the entity's first.
            assertEquals(bill[2] == null ? "hlcs_laborcontractsource-000001" : bill[2], contract.getString("number"));
            assertEquals(bill[3], contract.getString("signcount"));
            assertEquals(bill[4], host.row("hlcs_laborcontractsource", renewBill.getLong("oldcon")).getString("status"));
            assertEquals(bill[5], host.find("hers_empcontract", "person", renewBill.get("person")).getString("status"));
        }
    }

    @Test
    void deleteAndInvalidClearTheOldContractsMark() throws Exception {
        HostRun host = new HostRun(dir, "renew-data.json");
        // Invalidating 203 clears the mark on contract 103 only. Contract 104 keeps its "1" until
        // the delete below.
        assertTrue(host.run("hlcs_renewsinglebill", "invalid", RenewBillInvalidOp.class, "203"));
        assertEquals("0", host.row("hlcs_laborcontractsource", 103).getString("isrenewbill"));
        assertEquals("1", host.row("hlcs_laborcontractsource", 104).getString("isrenewbill"));
        // Deleting 203 and 204 together removes both rows and clears contract 104's mark.
        assertTrue(host.run("hlcs_renewsinglebill", "delete", RenewBillDeleteOp.class, "203", "204"));
        assertEquals("0", host.row("hlcs_laborcontractsource", 104).getString("isrenewbill"));
        assertNull(host.row("hlcs_renewsinglebill", 203));
        assertNull(host.row("hlcs_renewsinglebill", 204));
    }

    @Test
    void batchCheckNamesTheFaultyRows() throws Exception {
        HostRun host = new HostRun(dir, "renew-data.json");
        assertFalse(host.run("hlcs_renewsinglebill", "batchinvalid", RenewBillBatchInvalidOp.class, "renew-batch.json"));
        // Each faulty batch row is named with its row number under the "bill new #1:" prefix of a
        // bill with no id.
        assertTrue(host.output().contains("bill new #1: “续签信息”第1行续签合同结束日期不能早于续签合同开始日期"));
        assertTrue(host.output().contains("bill new #1: 请填写“续签信息”第2行“续签结束日期”"));
        assertTrue(host.output().contains("bill new #1: 请填写“续签信息”第3行“续签开始日期”"));
        // Splitting on 第 counts its occurrences, so exactly three row-numbered messages were
        // printed and no others.
        assertEquals(3, host.output().split("第").length - 1);

        assertFalse(host.run("hlcs_renewsinglebill", "batchinvalid", RenewBillBatchInvalidOp.class, "renew-batch-one.json"));
        // With a single faulty row the message moves to the "batchinvalid failed:" prefix.
        assertTrue(host.output().contains("batchinvalid failed: 请填写“续签信息”第2行“续签结束日期”"));
    }

    @Test
    void signStatusIsConfirmedOnlyByComfirmsign() throws Exception {
        HostRun host = new HostRun(dir, "renew-data.json");
        // comfirmsign sets "2" on bills 201 and 202, and cancelsign sets "1" on bill 203.
        assertTrue(host.run("hlcs_renewsinglebill", "comfirmsign", RenewBillSignStatusOp.class, "201", "202"));
        assertTrue(host.run("hlcs_renewsinglebill", "cancelsign", RenewBillSignStatusOp.class, "203"));
        String[][] expected = {{"201", "2"}, {"202", "2"}, {"203", "1"}};
        for (String[] bill : expected) {
            // assertSignStatus also requires modifier 1001 and a modifytime within the last
            // minute, so each bill must have been restamped by this run.
            host.assertSignStatus("hlcs_renewsinglebill", Long.parseLong(bill[0]), bill[1]);
        }
    }

    @Test
    void inquiryReminderIsRefusedForABillNeverAskedOrNotEligible() throws Exception {
        HostRun host = new HostRun(dir, "renew-data.json");
        // Bills 208 and 209 are refused for different reasons, each printed with its own bill
        // prefix.
        assertFalse(host.run("hlcs_renewsinglebill", "bar_query", RenewBillQueryOp.class, "208", "209"));
        assertTrue(host.output().contains("bill 208: 该人员未发起意向征询，不可发起征询提醒"));
        assertTrue(host.output().contains("bill 209: 只可向征询结果未反馈且审批状态为暂存/已提交/待重新提交/审批中/审批通过未生效的单据发送催办"));
        // The host's first message is still id 901 after both refusals.
        assertEquals(901L, host.store().messages().get(0).get("id"));
    }
}
