/*
 * Sets the status fields of contract modification single bills for submit, unsubmit, invalid,
 * wfauditpass, save_effect and submitandeffect, after ModifySinBilllValidator has run. For
 * wfauditpass it first looks up the bill's hlcs_modifyfield record and, when one is found, passes
 * both to ContractModifyUtil.submitAndEffectSingle before marking the bill effective. Effective
 * bills get billstatus and auditstatus C; wfauditpass and save_effect also set contractstatus 1.
 */
package kd.hr.hlcs.opplugin.web.modify;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hlcs.business.modify.util.ContractModifyUtil;
import kd.hr.hlcs.opplugin.web.modify.validator.ModifySinBilllValidator;

/**
 * @Description: 合同变更单操作插件
 */
public class ModifySinBillOp extends AbstractOperationServicePlugIn {

    private static final String BTN_SUBMITANDEFFECT = "submitandeffect";

    /**
     * Columns read from hlcs_modifyfield together with modsinbill; changing this list changes
     * which modified values reach submitAndEffectSingle.
     */
    private static final String[] MODIFY_FIELDS = new String[]{"startdate", "enddate", "limittype", "limit", "partya"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // contract and contract.id are loaded alongside the status, auditor and auditdate fields
        // so they are available on the entities the operation handles.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("auditstatus");
        fieldKeys.add("contractstatus");
        fieldKeys.add("auditor");
        fieldKeys.add("auditdate");
        fieldKeys.add("contract");
        fieldKeys.add("contract.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ModifySinBilllValidator());
    }

    /**
     * Statuses are set only on the first entity, although submitandeffect assigns a number to
     * every new entity.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String opKey = e.getOperationKey();
        DynamicObject sinBill = e.getDataEntities()[0];
        switch (opKey) {
            case "submit":
                sinBill.set("billstatus", "B");
                break;
            case "unsubmit":
                sinBill.set("billstatus", "A");
            case "invalid":
                sinBill.set("billstatus", "A");
                break;
            case "wfauditpass":
                DynamicObject modifyFieldObj = getModifyField(sinBill);
                // A bill without a hlcs_modifyfield record skips the effect call but still gets
                // the effective statuses below.
                if (null != modifyFieldObj) {
                    // 变更直接生效
                    ContractModifyUtil.submitAndEffectSingle(sinBill, modifyFieldObj);
                }
                sinBill.set("contractstatus", "1");
                sinBill.set("billstatus", "C");
                sinBill.set("auditstatus", "C");
                break;
            case "save_effect":
                // save_effect only sets statuses here; unlike wfauditpass it makes no call to
                // ContractModifyUtil.
                sinBill.set("contractstatus", "1");
                sinBill.set("billstatus", "C");
                sinBill.set("auditstatus", "C");
                break;
            case BTN_SUBMITANDEFFECT:
                sinBill.set("billstatus", "C");
                sinBill.set("auditstatus", "C");
                for (DynamicObject dy : e.getDataEntities()) {
                    // Entities not loaded from the database count as new; loaded ones keep their
                    // existing billno.
                    boolean isNew = !dy.getDataEntityState().getFromDatabase();
                    if (isNew) {
                        // The number comes from the hlcs_contractmodsinbill code rule, scoped to
                        // the entity's org id, which is 0 when it has no org.
                        Long org = dy.getLong("org.id");
                        String orgId = org == null ? null : String.valueOf(org);
                        dy.set("billno", CodeRuleServiceHelper.getNumber("hlcs_contractmodsinbill", dy, orgId));
                    }
                }
                break;
            default:break;
        }
    }

    /**
     * Looks up the hlcs_modifyfield record whose modsinbill matches this bill's id, reading
     * modsinbill and the MODIFY_FIELDS columns; the caller treats a null result as no record.
     */
    private DynamicObject getModifyField(DynamicObject sinBill) {
        long billId = sinBill.getLong("id");
        HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_modifyfield");
        return help.queryOne("modsinbill," + String.join(",", MODIFY_FIELDS),
                new QFilter[]{new QFilter("modsinbill", "in", billId)});
    }
}
