package kd.hr.hlcs.business.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Keeps the relation rows (hlcs_ercontractrel) between HR files (hers_ermanfile) and labour
 * contracts. A row with status "1" is active.
 */
public class ERFileAndContractRelService {

    /**
     * The service keeps no state, so one shared instance serves all callers.
     */
    private static final ERFileAndContractRelService INSTANCE = new ERFileAndContractRelService();

    private ERFileAndContractRelService() {
    }

    public static ERFileAndContractRelService getInstance() {
        return INSTANCE;
    }

    /**
     * Maps each person whose HR file has an active relation row to a map with that file's "id" and
     * "vid". Persons without one are left out.
     */
    public Map<Long, Object> getERFileRel(List<Long> personIds) {
        Map<Long, Object> result = new HashMap<>();
        DynamicObject[] erFiles = new HRBaseServiceHelper("hers_ermanfile").query("id,vid,person",
                new QFilter[]{new QFilter("person", "in", personIds)});
        List<Long> erFileIds = new ArrayList<>(erFiles.length);
        for (DynamicObject erFile : erFiles) {
            erFileIds.add(erFile.getLong("id"));
        }
        // One query covers every file, and only active rows count.
        QFilter relFilter = new QFilter("erfile", "in", erFileIds);
        relFilter.and(new QFilter("status", "=", "1"));
        // A set, so a file with several active rows counts once.
        Set<Long> relatedIds = new HashSet<>();
        for (DynamicObject rel : new HRBaseServiceHelper("hlcs_ercontractrel").query("erfile", new QFilter[]{relFilter})) {
            relatedIds.add(rel.getLong("erfile"));
        }
        for (DynamicObject erFile : erFiles) {
            if (relatedIds.contains(erFile.getLong("id"))) {
                Map<String, Object> fileMap = new HashMap<>();
                fileMap.put("id", erFile.getLong("id"));
                fileMap.put("vid", erFile.getLong("vid"));
                // Keyed by person: if a person has several related files, the one met last in
                // query order wins.
                result.put(erFile.getLong("person.id"), fileMap);
            }
        }
        return result;
    }

    /**
     * Saves one active relation row (source "1") per newly signed contract, linking the contract,
     * its file and its employee. Null contracts are skipped.
     */
    public void contractSignRel(DynamicObject[] contracts) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_ercontractrel");
        List<DynamicObject> rels = new ArrayList<>(contracts.length);
        // The current user is read once and stamped on every row.
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("name,picturefield");
        for (DynamicObject contract : contracts) {
            if (contract == null) {
                continue;
            }
            DynamicObject rel = helper.generateEmptyDynamicObject();
            rel.set("creator", currentUser);
            rel.set("createtime", new Date());
            rel.set("issysgenerate", 1);
            // The file comes from the contract's "ermanfileid".
            rel.set("erfile", contract.get("ermanfileid"));
            rel.set("status", "1");
            rel.set("employee", contract.getLong("employee.id"));
            rel.set("source", "1");
            rel.set("contract", contract.get("id"));
            rels.add(rel);
        }
        // One save for all rows; if every contract is null, an empty array is saved.
        helper.save(rels.toArray(new DynamicObject[0]));
    }

    /**
     * Points the active relation rows of each renewed contract's source contract at the renewed
     * contract. Null contracts are skipped.
     */
    public void contractChangeRel(DynamicObject[] contracts) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_ercontractrel");
        for (DynamicObject contract : contracts) {
            if (contract == null) {
                continue;
            }
            // Rows that pointed at the source contract now point at the renewed one, so the source
            // keeps no active row.
            QFilter filter = new QFilter("contract", "=", contract.getLong("sourcecontract"));
            filter.and(new QFilter("status", "=", "1"));
            DynamicObject[] rels = helper.query("contract", new QFilter[]{filter});
            for (DynamicObject rel : rels) {
                rel.set("contract", contract.get("id"));
            }
            // One update per contract.
            helper.update(rels);
        }
    }
}
