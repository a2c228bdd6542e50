/*
 * Moves renewal bills through their bill status as they are submitted, audited or withdrawn. On
 * submit it also flags the linked old contracts as having a renewal bill. The prepare step loads
 * billstatus, auditstatus and oldcon. The transaction hook picks a status letter by operation key
 * and writes it to every bill in the batch, and only the submit branch calls
 * updateContractIsRenew.
 */
package kd.hr.hlcs.opplugin.web.renew;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hlcs.opplugin.web.renew.validator.RenewBillValidator;

/**
 * @Description: 续签单据提交、审核、撤回提交、撤回审核操作插件
 */
public class RenewBillSubmitOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加要加载到单据模型中的字段
        List<String> fieldKeys = e.getFieldKeys();
        // 单据状态
        fieldKeys.add("billstatus");
        // 审核状态
        fieldKeys.add("auditstatus");
        // 已有续签合同id
        fieldKeys.add("oldcon");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // RenewBillValidator only reacts to bar_query, so for the submit, audit and withdraw keys
        // it adds no messages.
        e.addValidator(new RenewBillValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 操作标识
        String opKey = e.getOperationKey();
        // dys
        DynamicObject[] dys = e.getDataEntities();
        // 操作标识分类执行
        switch (opKey) {
        // Both RenewBillSaveOp and this submit branch set the contract flag. When a contract was
        // already flagged on save, submitting just writes "1" to it again.
        case "submit":
            // 更新续签单据单据状态为“待审核”
            for (DynamicObject dy : dys) {
                // 待审核
                dy.set("billstatus", "B");
            }
            // 修改单据更新续签报审的状态
            updateContractIsRenew(dys);
            break;
        case "audit":
            // 审核更新续签单据单据状态为“已审核”
            for (DynamicObject dy : dys) {
                // 已审核
                dy.set("billstatus", "D");
            }
            break;
        case "unsubmit":
            // 撤回提交更新续签单据单据状态为“已保存”
            for (DynamicObject dy : dys) {
                // 已保存
                dy.set("billstatus", "A");
            }
            break;
        case "unaudit":
            // 撤回审核更新续签单据单据状态为“审核中”
            for (DynamicObject dy : dys) {
                // 审核中
                dy.set("billstatus", "G");
            }
            break;
        // Unknown keys leave the bill status unchanged.
        default:
            break;
        }
    }

    /**
     * 更新合同是否已续签报审状态
     *
     * @param dys
     */
    private void updateContractIsRenew(DynamicObject[] dys) {
        // Follows the same steps as in RenewBillSaveOp: collect each bill's oldcon, load
        // isrenewbill for those contracts, set it to "1" and save them in one batch.
        List<Long> idList = new ArrayList<>(dys.length);
        for (DynamicObject dy : dys) {
            idList.add(dy.getLong("oldcon"));
        }

        HRBaseServiceHelper contractHelper = new HRBaseServiceHelper("hlcs_laborcontractsource");
        QFilter filter = new QFilter("id", "in", idList);
        DynamicObject[] updateDys = contractHelper.query("isrenewbill", new QFilter[] {filter});
        for (int i = 0; i < updateDys.length; i++) {
            updateDys[i].set("isrenewbill", "1");
        }
        contractHelper.update(updateDys);
    }

}
