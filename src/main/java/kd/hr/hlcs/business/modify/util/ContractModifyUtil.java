package kd.hr.hlcs.business.modify.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Builds the single change bills (hlcs_contractmodsinbill) of a contract change bill, keeps the
 * changed values of each in a hlcs_modifyfield row, and makes them effective on their contracts.
 */
public class ContractModifyUtil {

    /**
     * The hlcs_modifyfield columns that an effective change writes onto the contract.
     */
    private static final String[] MODIFY_FIELDS = new String[]{"startdate", "enddate", "limittype", "limit", "partya"};

    /**
     * Saves one new single bill per entry row, holding the row's contract and person, and the
     * bill's id, org and billstatus with the statuses given. Returns the saved single bills.
     */
    public static DynamicObject[] saveNewContractModSinBill(DynamicObject modBill, DynamicObjectCollection entryRows,
            HRBaseServiceHelper helper, String auditstatus, String contractstatus) {
        DynamicObject[] sinBills = new DynamicObject[entryRows.size()];
        for (int i = 0; i < sinBills.length; i++) {
            DynamicObject entryRow = entryRows.get(i);
            DynamicObject sinBill = helper.generateEmptyDynamicObject();
            sinBill.set("contract", entryRow.get("contract"));
            sinBill.set("person", entryRow.get("person"));
            sinBill.set("contractmodbill", modBill.getLong("id"));
            sinBill.set("org", modBill.get("org"));
            sinBill.set("billstatus", modBill.get("billstatus"));
            sinBill.set("auditstatus", auditstatus);
            sinBill.set("contractstatus", contractstatus);
            sinBills[i] = sinBill;
        }
        helper.save(sinBills);
        return sinBills;
    }

    /**
     * Saves the single bills, and gives each one hlcs_modifyfield row, made on the first call and
     * refreshed after, holding its value of each changed field.
     */
    public static void saveModifyFieldBatch(DynamicObject[] singleBills, List<String> changedFields) {
        new HRBaseServiceHelper("hlcs_contractmodsinbill").save(singleBills);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_modifyfield");
        DynamicObject[] modifyFields = new DynamicObject[singleBills.length];
        for (int i = 0; i < singleBills.length; i++) {
            long sinBillId = singleBills[i].getLong("id");
            DynamicObject modifyField = helper.loadDynamicObject(new QFilter("modsinbill", "=", sinBillId));
            if (modifyField == null) {
                modifyField = helper.generateEmptyDynamicObject();
                modifyField.set("modsinbill", sinBillId);
            }
            for (String field : changedFields) {
                modifyField.set(field, singleBills[i].get(field));
            }
            modifyFields[i] = modifyField;
        }
        helper.save(modifyFields);
    }

    /**
     * The single bill's contract takes each non-null changed value of the hlcs_modifyfield row.
     */
    public static void submitAndEffectSingle(DynamicObject singleBill, DynamicObject modifyFieldRow) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_laborcontractsource");
        DynamicObject contract = helper.loadDynamicObject(new QFilter("id", "=", singleBill.getLong("contract.id")));
        if (contract == null) {
            return;
        }
        for (String field : MODIFY_FIELDS) {
            Object value = modifyFieldRow.get(field);
            if (value != null) {
                contract.set(field, value);
            }
        }
        helper.updateOne(contract);
    }

    /**
     * Makes every single bill of the change bill effective: its changes applied to its contract and
     * its statuses set as an approved single bill's.
     */
    public static void submitAndEffectBatch(DynamicObject modBill) {
        HRBaseServiceHelper sinBillHelper = new HRBaseServiceHelper("hlcs_contractmodsinbill");
        HRBaseServiceHelper modifyFieldHelper = new HRBaseServiceHelper("hlcs_modifyfield");
        DynamicObject[] sinBills = sinBillHelper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("contractmodbill", "=", modBill.getLong("id"))});
        for (DynamicObject sinBill : sinBills) {
            DynamicObject modifyField = modifyFieldHelper.loadDynamicObject(new QFilter("modsinbill", "=", sinBill.getLong("id")));
            if (modifyField != null) {
                submitAndEffectSingle(sinBill, modifyField);
            }
            sinBill.set("contractstatus", "1");
            sinBill.set("billstatus", "C");
            sinBill.set("auditstatus", "C");
        }
        sinBillHelper.update(sinBills);
    }
}
