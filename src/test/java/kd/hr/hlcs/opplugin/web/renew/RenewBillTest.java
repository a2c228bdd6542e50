package kd.hr.hlcs.opplugin.web.renew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostRun;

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
}
