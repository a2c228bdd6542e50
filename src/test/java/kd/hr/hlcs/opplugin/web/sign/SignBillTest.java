/*
 * Exercises the sign-bill operation plug-ins end to end. Each test builds a HostRun over its own
 * temporary directory and the sign-data.json fixture. It runs one operation plug-in on bills given
 * by id, or on a JSON file of bills. It then reads rows back with row and find to check bill
 * statuses, bill numbers and the contract, relation, file and history rows that approval derives.
 */
package kd.hr.hlcs.opplugin.web.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostRun;
import kd.bos.dataentity.entity.DynamicObject;

class SignBillTest {

    /**
     * JUnit injects a fresh directory for each test method, so each test's HostRun works apart and
     * data written by one test's runs does not reach another.
     */
    @TempDir
    Path dir;

    @Test
    void approvalMakesNumberedContractsFileRelationsAndCurrentFiles() throws Exception {
        HostRun host = new HostRun(dir, "sign-data.json");
        // run returns true even though bill 603 is refused, as the next assertion shows, so a
        // refused bill alone does not fail the run.
        assertTrue(host.run("hlcs_signbillsingle", "approvepass", SignBillApprovePassOp.class, "601", "602", "603", "604"));
        assertTrue(host.output().contains("bill 603: refused"));
        // The refused bill keeps its billstatus of B, while the three approved bills move to C.
        assertEquals("B", host.row("hlcs_signbillsingle", 603).getString("billstatus"));
        // The number is the entity name plus a six-digit counter, and 601, the first bill
        // approved, gets 000001.
        assertEquals("hlcs_signbillsingle-000001", host.row("hlcs_signbillsingle", 601).getString("billno"));

        // 601: file from its relation row, effective now; 602: the newest matching file, pending;
        // 604: no file, ended before now
        String[][] expected = {{"601", "11", "21", "41", "1", "1"}, {"602", "12", "22", "43", "0", "0"},
            {"604", "14", "24", null, "-3", "2"}};
        // Each tuple holds bill id, person, employee, expected file id (null when none), contract
        // status and file status; for 604 the file id is null, the contract status -3 and the file
        // status 2.
        for (String[] bill : expected) {
            DynamicObject signBill = host.row("hlcs_signbillsingle", Long.parseLong(bill[0]));
            assertEquals("C", signBill.getString("billstatus"));
            assertEquals("C", signBill.getString("auditstatus"));
            assertEquals(bill[1], signBill.getString("person"));
            assertEquals(bill[2], signBill.getString("employee"));
            assertEquals(bill[3], signBill.getString("ermanfileid"));
            assertEquals(bill[4], signBill.getString("contractstatus"));

            // The generated contract is found through its sourcebill field, which holds the bill's
            // id.
            DynamicObject contract = host.find("hlcs_laborcontractsource", "sourcebill", bill[0]);
            assertTrue(contract.getString("number").startsWith("hlcs_laborcontractsource-"));
            // Each contract starts at one signing, because each approved bill is a new signing.
            assertEquals(1, contract.getInt("signcount"));
            assertEquals(bill[4], contract.getString("status"));
            // The relation's erfile must equal the bill's ermanfileid, so for 604 both are null
            // while the relation still reads status 1.
            DynamicObject rel = host.find("hlcs_ercontractrel", "contract", contract.get("id"));
            assertEquals(bill[3], rel.getString("erfile"));
            assertEquals("1", rel.getString("status"));
            // The employee's contract file is found by person and must carry the same number as
            // the contract.
            DynamicObject file = host.find("hers_empcontract", "person", bill[1]);
            assertEquals(contract.getString("number"), file.getString("contractnumber"));
            assertEquals(bill[5], file.getString("status"));
        }
        // One history row per approved bill: three of the four, since 603 is refused.
        assertEquals(3, host.store().rows("hers_empcontracthis").size());
    }

    @Test
    void approvalOfAPersonNotOnRecordFails() throws Exception {
        HostRun host = new HostRun(dir, "sign-data.json");
        // Bill 605 names a person the fixture does not hold, so the run fails, prints the
        // person-data error, and no contract row points back to it.
        assertFalse(host.run("hlcs_signbillsingle", "approvepass", SignBillApprovePassOp.class, "605"));
        assertTrue(host.output().contains("人员信息数据错误"));
        assertNull(host.find("hlcs_laborcontractsource", "sourcebill", 605L));
    }

    @Test
    void saveRefusesASecondBillOrAnExistingContractAndSubmitMovesStatuses() throws Exception {
        HostRun host = new HostRun(dir, "sign-data.json");
        // The file-based save still returns true, because bills 3 and 4 pass while the first two
        // are refused.
        assertTrue(host.run("hlcs_signbillsingle", "save", SignBillSaveOp.class, "sign-bills.json"));
        assertTrue(host.output().contains("bill new #1: 检测到Li Lei已有进行中或已完成的新签申请，单据编号为 SLC-0001"));
        assertTrue(host.output().contains("bill new #2: 检测到Zhao Lei已有待生效或者生效中的合同档案，单据编号为 LC-0009"));
        // The refused bills are never stored, so their bill numbers cannot be found.
        assertNull(host.find("hlcs_signbillsingle", "billno", "SLC-0011"));
        assertNull(host.find("hlcs_signbillsingle", "billno", "SLC-0012"));
        // an ended contract is no bar
        long first = host.find("hlcs_signbillsingle", "billno", "SLC-0013").getLong("id");
        long second = host.find("hlcs_signbillsingle", "billno", "SLC-0014").getLong("id");
        // a saved bill is checked with the person chosen on its form
        assertFalse(host.run("hlcs_signbillsingle", "save", SignBillSaveOp.class, "sign-bill-edited.json"));
        assertTrue(host.output().contains("bill 603: 检测到Zhao Lei已有待生效或者生效中的合同档案"));

        assertTrue(host.run("hlcs_signbillsingle", "submit", SignBillSubmitOp.class, "" + first, "" + second));
        // Audit runs through the same plug-in class as submit. Afterwards the audited bill reads
        // auditstatus D, while the bill that was only submitted stays at A, both with billstatus
        // B.
        assertTrue(host.run("hlcs_signbillsingle", "audit", SignBillSubmitOp.class, "" + first));
        assertEquals("B", host.row("hlcs_signbillsingle", first).getString("billstatus"));
        assertEquals("D", host.row("hlcs_signbillsingle", first).getString("auditstatus"));
        assertEquals("B", host.row("hlcs_signbillsingle", second).getString("billstatus"));
        assertEquals("A", host.row("hlcs_signbillsingle", second).getString("auditstatus"));
    }

    @Test
    void unsubmitResetsAndSignStatusIsStamped() throws Exception {
        HostRun host = new HostRun(dir, "sign-data.json");
        // Unsubmit brings both bills back to billstatus A, as the loop below checks.
        assertTrue(host.run("hlcs_signbillsingle", "unsubmit", SignBillUnsubmitOp.class, "601", "602"));
        // comfirmsign stamps sign status 2 and cancelsign stamps 1, matching the expected pairs.
        assertTrue(host.run("hlcs_signbillsingle", "comfirmsign", SignBillSignStatusOp.class, "601"));
        assertTrue(host.run("hlcs_signbillsingle", "cancelsign", SignBillSignStatusOp.class, "602"));
        String[][] expected = {{"601", "2"}, {"602", "1"}};
        for (String[] bill : expected) {
            assertEquals("A", host.row("hlcs_signbillsingle", Long.parseLong(bill[0])).getString("billstatus"));
            host.assertSignStatus("hlcs_signbillsingle", Long.parseLong(bill[0]), bill[1]);
        }
    }
}
