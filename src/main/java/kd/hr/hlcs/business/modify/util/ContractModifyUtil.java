package kd.hr.hlcs.business.modify.util;

import java.util.List;
import java.util.Objects;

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
     * The entry row's current dates, which a single bill carries for its form's check. Its changed
     * dates are set with its hlcs_modifyfield row.
     */
    private static final String[] DATE_FIELDS = new String[]{"startdate", "enddate"};

    /**
     * Saves one new single bill per entry row, holding the row's contract, person and current dates,
     * and the bill's id, org and billstatus with the statuses given. Returns the saved single bills.
     */
    public static DynamicObject[] saveNewContractModSinBill(DynamicObject modBill, DynamicObjectCollection entryRows,
            HRBaseServiceHelper helper, String auditstatus, String contractstatus) {
        // The i-th single bill belongs to the i-th entry row, and the returned array keeps that
        // order.
        DynamicObject[] sinBills = new DynamicObject[entryRows.size()];
        for (int i = 0; i < sinBills.length; i++) {
            DynamicObject entryRow = entryRows.get(i);
            DynamicObject sinBill = helper.generateEmptyDynamicObject();
            sinBill.set("contract", entryRow.get("contract"));
            sinBill.set("person", entryRow.get("person"));
            for (String field : DATE_FIELDS) {
                sinBill.set(field, entryRow.get(field));
            }
            // submitAndEffectBatch finds the single bills by this id, so the change bill needs its
            // id before this call.
            sinBill.set("contractmodbill", modBill.getLong("id"));
            sinBill.set("org", modBill.get("org"));
            sinBill.set("billstatus", modBill.get("billstatus"));
            sinBill.set("auditstatus", auditstatus);
            sinBill.set("contractstatus", contractstatus);
            sinBills[i] = sinBill;
        }
        // saveModifyFieldBatch reads each bill's id and stored copy, so bills go there only after
        // this save.
        helper.save(sinBills);
        return sinBills;
    }

    /**
     * Gives each single bill one hlcs_modifyfield row, made on the first call and refreshed after,
     * holding the bill's value of each field changed now: a changed field whose value differs from
     * the current one the stored single bill holds. The other fields are cleared, and the single
     * bill's changed dates follow.
     */
    public static void saveModifyFieldBatch(DynamicObject[] singleBills, List<String> changedFields) {
        HRBaseServiceHelper sinBillHelper = new HRBaseServiceHelper("hlcs_contractmodsinbill");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_modifyfield");
        DynamicObject[] modifyFields = new DynamicObject[singleBills.length];
        for (int i = 0; i < singleBills.length; i++) {
            long sinBillId = singleBills[i].getLong("id");
            // The bill must already be stored; its stored values are the current ones, since the
            // passed bill already holds the new ones.
            DynamicObject stored = sinBillHelper.loadDynamicObject(new QFilter("id", "=", sinBillId));
            DynamicObject modifyField = helper.loadDynamicObject(new QFilter("modsinbill", "=", sinBillId));
            // Later calls reuse the row, so a bill never gets a second hlcs_modifyfield row.
            if (modifyField == null) {
                modifyField = helper.generateEmptyDynamicObject();
                modifyField.set("modsinbill", sinBillId);
            }
            for (String field : MODIFY_FIELDS) {
                Object value = singleBills[i].get(field);
                // A field counts only when listed and different. With a stored limit of 3, a
                // listed limit of 4 is kept, and a listed limit of 3 stores null.
                boolean changed = changedFields.contains(field) && !Objects.equals(value, stored.get(field));
                // Null means "not changed": a withdrawn field is cleared, and applyChanges skips
                // nulls, so no field can be changed to null this way.
                modifyField.set(field, changed ? value : null);
            }
            // The stored bill's changed dates follow the row, so a withdrawn date change clears an
            // earlier one.
            stored.set("startdate_modify", modifyField.get("startdate"));
            stored.set("enddate_modify", modifyField.get("enddate"));
            // The stored copy is written, not the passed bill.
            sinBillHelper.updateOne(stored);
            modifyFields[i] = modifyField;
        }
        helper.save(modifyFields);
    }

    /**
     * The single bill's contract takes each non-null changed value of the hlcs_modifyfield row.
     */
    public static void submitAndEffectSingle(DynamicObject singleBill, DynamicObject modifyFieldRow) {
        // The hlcs_modifyfield row holds its values under the plain field names, hence no suffix.
        applyChanges(singleBill.getLong("contract.id"), modifyFieldRow, "");
    }

    /**
     * Makes the change bill effective: each entry row's contract takes the row's non-null changed
     * values ("<field>_modify"), and every stored single bill of the bill takes the statuses of an
     * approved single bill.
     */
    public static void submitAndEffectBatch(DynamicObject modBill) {
        for (DynamicObject entryRow : modBill.getDynamicObjectCollection("entryentity")) {
            // Values come from the bill's own rows, not from hlcs_modifyfield rows, so a bill
            // never saved still changes its contracts; it then has no single bills to update.
            applyChanges(entryRow.getLong("contract.id"), entryRow, "_modify");
        }
        HRBaseServiceHelper sinBillHelper = new HRBaseServiceHelper("hlcs_contractmodsinbill");
        DynamicObject[] sinBills = sinBillHelper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("contractmodbill", "=", modBill.getLong("id"))});
        // Every single bill of the bill is moved, whatever status it held.
        for (DynamicObject sinBill : sinBills) {
            sinBill.set("contractstatus", "1");
            sinBill.set("billstatus", "C");
            sinBill.set("auditstatus", "C");
        }
        sinBillHelper.update(sinBills);
    }

    /**
     * The contract takes each non-null value that the changes hold under a changed field's name
     * followed by the suffix.
     */
    private static void applyChanges(long contractId, DynamicObject changes, String suffix) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_laborcontractsource");
        DynamicObject contract = helper.loadDynamicObject(new QFilter("id", "=", contractId));
        // A missing contract is passed over without notice.
        if (contract == null) {
            return;
        }
        for (String field : MODIFY_FIELDS) {
            Object value = changes.get(field + suffix);
            // A null value leaves the contract's field as it is.
            if (value != null) {
                contract.set(field, value);
            }
        }
        helper.updateOne(contract);
    }
}
