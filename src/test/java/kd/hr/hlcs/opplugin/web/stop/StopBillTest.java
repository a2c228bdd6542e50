/*
 * Exercises the discharge and termination bill plug-ins. Each test builds a HostRun over its own
 * temporary directory and the stop-data.json fixture, runs an operation, and checks the stored
 * bills and their contracts. The two approval tests share assertApproval, which differs only in
 * entity, plug-in, first bill id and the contract's new status. The last test drives
 * StopTransactionValidator directly on unsaved rows instead of going through a run.
 */
package kd.hr.hlcs.opplugin.web.stop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostRun;
import host.HostStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hlcs.opplugin.web.stop.validator.StopTransactionValidator;

class StopBillTest {

    @TempDir
    Path dir;

    /**
     * Approves bills 1101/1102 (or 1201/1202) and checks them, numbered by their own form's rule,
     * and their contracts 101/102: the first bill's date has passed, the second's lies ahead.
     */
    private void assertApproval(String entity, Class<?> plugIn, long firstBill, String newStatus) throws Exception {
        HostRun host = new HostRun(dir, "stop-data.json");
        // Two consecutive ids are approved together, firstBill and firstBill + 1, for example 1101
        // and 1102.
        assertTrue(host.run(entity, "approve", plugIn, "" + firstBill, "" + (firstBill + 1)));
        // Each pair of fields gives contract id, expected status and relieve date. The first
        // bill's date has passed, so its contract reads -3; the second's lies ahead, so its
        // contract reads 1.
        String[][] expected = {{"101", "-3", "2025-01-01"}, {"102", "1", "2100-01-01"}};
        for (int i = 0; i < expected.length; i++) {
            DynamicObject bill = host.row(entity, firstBill + i);
            assertEquals("C", bill.getString("billstatus"));
            assertEquals("C", bill.getString("auditstatus"));
            // Each form keeps its own counter, so both entities number from 000001; the literal
            // "-00000" prefix only fits while i + 1 stays a single digit.
            assertEquals(entity + "-00000" + (i + 1), bill.getString("billno"));
            assertEquals(expected[i][1], bill.getString("constatus"));
            // Only the bill whose date has passed gets an eventeffectdate.
            assertEquals(i == 0, bill.get("eventeffectdate") != null);
            DynamicObject contract = host.row("hlcs_laborcontractsource", Long.parseLong(expected[i][0]));
            assertEquals(newStatus, contract.getString("newstatus"));
            assertEquals(expected[i][1], contract.getString("status"));
            // %tF formats a Date as yyyy-MM-dd, so the stored relieve date is compared by day
            // only.
            assertEquals(expected[i][2], String.format("%tF", contract.getDate("relievedate")));
            // The contract's sourcecontract holds the id of the bill that ended it.
            assertEquals(firstBill + i, contract.getLong("sourcecontract"));
        }
    }

    @Test
    void dischargeApprovalEndsTheContracts() throws Exception {
        // Discharge sets the contract's newstatus to 5; termination, in the next test, sets 4.
        assertApproval("hlcs_dissconsinglebill", DischargeBillApproveOp.class, 1101L, "5");
    }

    @Test
    void terminationApprovalEndsTheContracts() throws Exception {
        assertApproval("hlcs_termconsinglebill", TerminiateBillApproveOp.class, 1201L, "4");
    }

    @Test
    void approvalOfABillWithoutADateChangesNothing() throws Exception {
        HostRun host = new HostRun(dir, "stop-data.json");
        // The bytes are read before the run, so equal bytes afterwards prove the failed run wrote
        // nothing back, not even for the other bill.
        byte[] before = Files.readAllBytes(dir.resolve("data.json"));
        assertFalse(host.run("hlcs_termconsinglebill", "approve", TerminiateBillApproveOp.class, "1202", "1203"));
        assertTrue(host.output().contains("approve failed: 合同终止日期为空"));
        assertTrue(Arrays.equals(before, Files.readAllBytes(dir.resolve("data.json"))));
    }

    @Test
    void saveSubmitAndInvalidSaveTheBills() throws Exception {
        HostRun host = new HostRun(dir, "stop-data.json");
        // Saving from the form file both adds new bill TLC-0004 and overwrites stored bill 1202's
        // date with the form's value.
        assertTrue(host.run("hlcs_termconsinglebill", "save", StopCommonSaveOp.class, "stop-bills.json"));
        assertEquals("2026-06-30", String.format("%tF", host.find("hlcs_termconsinglebill", "billno", "TLC-0004").getDate("date")));
        assertEquals("2100-02-01", String.format("%tF", host.row("hlcs_termconsinglebill", 1202).getDate("date")));
        assertTrue(host.run("hlcs_termconsinglebill", "submit", StopCommonSubmitOp.class, "1201", "1202"));
        // Invalidating the submitted bill 1201 leaves its billstatus at B.
        assertTrue(host.run("hlcs_termconsinglebill", "invalid", StopIncalidOp.class, "1201"));
        assertEquals("B", host.row("hlcs_termconsinglebill", 1201).getString("billstatus"));
    }

    @Test
    void signStatusIsConfirmedOnlyByComfirmsign() throws Exception {
        HostRun host = new HostRun(dir, "stop-data.json");
        // Both bills get sign status 2 from comfirmsign, and 1203 gets 1 from cancelsign.
        assertTrue(host.run("hlcs_termconsinglebill", "comfirmsign", StopCommonSignStatusOp.class, "1201", "1202"));
        assertTrue(host.run("hlcs_termconsinglebill", "cancelsign", StopCommonSignStatusOp.class, "1203"));
        String[][] expected = {{"1201", "2"}, {"1202", "2"}, {"1203", "1"}};
        for (String[] bill : expected) {
            host.assertSignStatus("hlcs_termconsinglebill", Long.parseLong(bill[0]), bill[1]);
        }
    }

    @Test
    void conflictCheckNamesABillInProgressInAnotherForm() throws Exception {
        // The returned store is discarded; the call only puts the fixture data in place before the
        // validator reads it.
        new HostRun(dir, "stop-data.json").store();
        ExtendedDataEntity[] bills = new ExtendedDataEntity[2];
        for (int i = 0; i < bills.length; i++) {
            // Unsaved bills are built straight from maps for persons 13 and 14, with no id.
            bills[i] = new ExtendedDataEntity(HostStore.toRow("hlcs_termconsinglebill",
                    Collections.singletonMap("person", (Object) (13L + i))));
        }
        StopTransactionValidator validator = new StopTransactionValidator();
        // The validator is run as under a save on the termination form.
        validator.initialize(bills, "save", "hlcs_termconsinglebill");
        validator.validate();
        // person 13's termination bill is of the same form; person 14's change bill is not in progress
        assertEquals(1, validator.getMessages().size());
        // Messages are keyed by the ExtendedDataEntity given in, so bills[0], the bill for person
        // 13, carries the single message.
        List<String> messages = validator.getMessages().get(bills[0]);
        assertEquals(Collections.singletonList("该员工当前已有进行中的劳动合同续签单RLC-0009，不可发起劳动合同终止，请重新选择!"), messages);
    }
}
