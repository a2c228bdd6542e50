/*
 * Saves the contracts in contract-bills.json through ContractSourceSaveOp on a copy of
 * renew-data.json. For each contract, found by its number, the test checks the employee and the
 * relation rows pointing at it.
 */
package kd.hr.hlcs.opplugin.web.renew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostRun;
import kd.bos.dataentity.entity.DynamicObject;

class ContractSourceSaveTest {

    @TempDir
    Path dir;

    @Test
    void saveRelatesEachActiveFileOfThePrimaryRelationAndTakesItsEmployee() throws Exception {
        HostRun host = new HostRun(dir, "renew-data.json");
        assertTrue(host.run("hlcs_laborcontractsource", "save", ContractSourceSaveOp.class, "contract-bills.json"));
        // person 11 has two active files on its primary relation, person 12 one
        String[][] expected = {{"LC-0011", "41", "47", "21"}, {"LC-0012", "42", "42", "22"}};
        int rels = 0;
        for (String[] contract : expected) {
            DynamicObject saved = host.find("hlcs_laborcontractsource", "number", contract[0]);
            assertEquals(contract[3], saved.getString("employee"));
            for (DynamicObject rel : host.store().rows("hlcs_ercontractrel").values()) {
                if (rel.getLong("contract") == saved.getLong("id")) {
                    rels++;
                    // A relation row may point at either of the person's active files, so the test
                    // does not depend on the order the rows are saved in.
                    assertTrue(rel.getString("erfile").equals(contract[1]) || rel.getString("erfile").equals(contract[2]));
                    assertEquals("1", rel.getString("status"));
                    assertEquals("2", rel.getString("source"));
                }
            }
        }
        // Three in total: two rows for LC-0011's two files and one for LC-0012. Every row has
        // source "2", unlike the "1" that contractSignRel writes.
        assertEquals(3, rels);
    }
}
