/*
 * Marks the old labor contracts referenced by renewal bills as having a renewal bill when those
 * bills are saved. The prepare step loads the oldcon field. The transaction hook reads that field
 * from each bill on the save key, and updateContractIsRenew turns the collected ids into one query
 * and one batch update on hlcs_laborcontractsource.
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
 * @Description: 续签单据保存的操作插件，保存时更新旧合同的续签报审标记
 */
public class RenewBillSaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加要加载到单据模型中的字段
        List<String> fieldKeys = e.getFieldKeys();
        // 旧合同id
        fieldKeys.add("oldcon");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // RenewBillValidator only checks the bar_query key, so on save it adds no messages.
        e.addValidator(new RenewBillValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String opKey = e.getOperationKey();
        DynamicObject[] dys = e.getDataEntities();
        // 操作标识分类执行
        switch (opKey) {
        // Only the save key marks contracts; every other key falls through to the empty default.
        case "save":
            // 保存操作后，更新续签报审的状态
            updateContractIsRenew(dys);
            break;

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
        // Collects one id per bill, in bill order. Bills that share an old contract add the same
        // id twice, but the in-filter still matches that contract row once.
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
        // The flag is stored as the string "1", and all matched contract rows are written back in
        // one update call.
        contractHelper.update(updateDys);
    }

}
