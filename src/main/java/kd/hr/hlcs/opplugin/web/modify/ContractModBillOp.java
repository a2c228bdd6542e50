/*
 * Drives the status changes of a contract modification bill and its per-contract single bills
 * during save, submit, unsubmit, invalid and save_effect. ContractModifyCheckDateValidator runs
 * before the transaction, and inside it only the first data entity is handled. Save and submit go
 * through saveModifyField, which loads or creates the hlcs_contractmodsinbill records linked to
 * the bill. It then copies each non-null "_modify" entry value onto the matching record and hands
 * the records and the changed field names to ContractModifyUtil.saveModifyFieldBatch. save_effect
 * checks every entry's start date before marking the bill effective.
 */
package kd.hr.hlcs.opplugin.web.modify;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hlcs.business.modify.util.ContractModifyUtil;
import kd.hr.hlcs.opplugin.web.modify.validator.ContractModifyCheckDateValidator;

/**
 * @Description: 合同变更操作插件
 */
public class ContractModBillOp extends AbstractOperationServicePlugIn {

    /**
     * Adds the status fields written in beginOperationTransaction, plus eventeffectdate, to the
     * field keys the operation loads, so they are present on the entities it receives.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("auditstatus");
        fieldKeys.add("eventeffectdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ContractModifyCheckDateValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String opKey = e.getOperationKey();
        // Only the first entity of the batch is handled; any further selected bills are left
        // unchanged by this method.
        DynamicObject modBill = e.getDataEntities()[0];
        switch (opKey) {
            case "save":
                // Save keeps the single bills at audit status A and contract status 0.
                saveModifyField(modBill, "A", "0");
                break;
            case "submit":
                // billstatus is set before saveModifyField because saveContractModSinBillBySave
                // copies the bill's billstatus onto existing single bills; reversing the order
                // would give them the old status.
                modBill.set("billstatus", "B");
                saveModifyField(modBill, "B", "0");
                break;
            case "unsubmit":
                modBill.set("billstatus", "A");
                modBill.set("auditstatus", "A");
                break;
            case "invalid":
                modBill.set("billstatus", "A");
                break;
            case "save_effect":
                DynamicObjectCollection collection = modBill.getDynamicObjectCollection("entryentity");
                // An empty entry list skips the checks, the status change and the batch effect, so
                // the bill's statuses stay as they were.
                if (!collection.isEmpty()) {
                    for (DynamicObject dco : collection) {
                        Date startDate = dco.getDate("startdate_modify");
                        // startdate_modify takes precedence, and startdate is only the fallback
                        // when no modified start date was entered.
                        if (null == startDate) {
                            startDate = dco.getDate("startdate");
                            if (null == startDate) {
                                e.setCancelOperation(true);
                                throw new KDBizException(ResManager.loadKDString("合同开始日期为空，无法执行生效操作。","ContractModBillOp_0","hr-hlcs-opplugin"));
                            }
                        }
                        Date nowTime = new Date();
                        // The comparison is to the millisecond, so a start at the next midnight
                        // fails while any moment earlier today passes; the exception aborts the
                        // whole operation.
                        if (startDate.getTime() > nowTime.getTime()) {
                            throw new KDBizException(ResManager.loadKDString("合同开始日期晚于当前日期，将由定时任务执行生效操作。","ContractModBillOp_1","hr-hlcs-opplugin"));
                        }
                    }
                    // Statuses are set only after every entry passed both checks, so a failing row
                    // leaves the bill unchanged.
                    modBill.set("billstatus", "C");
                    modBill.set("auditstatus", "C");
                    ContractModifyUtil.submitAndEffectBatch(modBill);
                }
                break;
            default:break;
        }
    }

    /**
     * For each single bill and each entry row with the same contract id, every listed field whose
     * name plus "_modify" holds a non-null value is copied onto the single bill and recorded. The
     * set keeps each field name once, so the list passed on has no duplicates. Example: rows that
     * set enddate_modify and limit_modify yield the list enddate and limit.
     */
    private void saveModifyField(DynamicObject modBill, String auditstatus, String contractstatus) {
        String modifyFieldStr = HRAppCache.get("hlcs").get("hlcs_modifyfieldinitModifyPageCache", String.class);
        List<String> modifyFieldList = SerializationUtils.fromJsonString(modifyFieldStr, List.class);
        DynamicObject[] entryObjs = saveContractModSinBillBySave(modBill, auditstatus, contractstatus);
        DynamicObjectCollection collection = modBill.getDynamicObjectCollection("entryentity");
        Set<String> changedModifyField = new HashSet<>();
        for (DynamicObject sinBillObj : entryObjs) {
            for (DynamicObject entryRow : collection) {
                // Matching on contract id pairs single bills with entry rows, so a single bill
                // only receives values from rows of its own contract.
                long oldId = sinBillObj.getLong("contract.id");
                long newId = entryRow.getLong("contract.id");
                if (oldId != newId) {
                    continue;
                }
                for (String modifyField : modifyFieldList) {
                    Object value = entryRow.get(modifyField + "_modify");
                    if (null != value) {
                        changedModifyField.add(modifyField);
                        sinBillObj.set(modifyField, value);
                    }
                }
            }
        }
        ContractModifyUtil.saveModifyFieldBatch(entryObjs, new ArrayList<>(changedModifyField));
    }

    /**
     * Existing single bills linked through contractmodbill are updated in place with the given
     * audit and contract status and the bill's current billstatus, and the updated array is
     * returned. Only when none exist does ContractModifyUtil.saveNewContractModSinBill create them
     * from the entry rows.
     */
    private DynamicObject[] saveContractModSinBillBySave(DynamicObject modBill, String auditstatus, String contractstatus) {
        Long contractModbill = modBill.getLong("id");
        DynamicObjectCollection collection = modBill.getDynamicObjectCollection("entryentity");
        HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_contractmodsinbill");
        DynamicObject[] sinBillObjs = help.loadDynamicObjectArray(new QFilter[]{new QFilter("contractmodbill","=",contractModbill)});
        if (sinBillObjs.length > 0) {
            for (DynamicObject dynamicObject : sinBillObjs) {
                dynamicObject.set("auditstatus", auditstatus);
                dynamicObject.set("contractstatus", contractstatus);
                dynamicObject.set("billstatus", modBill.get("billstatus"));
            }
            return help.update(sinBillObjs);
        } else {
            return ContractModifyUtil.saveNewContractModSinBill(modBill, collection, help, auditstatus, contractstatus);
        }
    }
}
