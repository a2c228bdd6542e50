/*
 * After renewal bills are deleted, sets isrenewbill back to "0" on every contract the bills
 * referenced through oldcon. The same validator as approval runs first, and onPreparePropertys
 * loads oldcon so the end hook can read it.
 */
package kd.hr.hlcs.opplugin.web.renew;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hlcs.opplugin.web.renew.validator.RenewBillValidator;

public class RenewBillDeleteOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("auditstatus");
        fieldKeys.add("oldcon");
        fieldKeys.add("constatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RenewBillValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dys = e.getDataEntities();
        // Null or empty input leaves every contract untouched.
        if (dys==null || dys.length<1){
            return;
        }
        List<Long> idList = new ArrayList<>(dys.length);
        for (DynamicObject dy : dys) {
            // Duplicate oldcon ids are harmless because they feed an "in" filter.
            idList.add(dy.getLong("oldcon"));
        }
        HRBaseServiceHelper contractHelper = new HRBaseServiceHelper("hlcs_laborcontractsource");
        QFilter filter = new QFilter("id", "in", idList);
        // Loads only isrenewbill, so the update changes just that field on each matched contract.
        DynamicObject[] updateDys = contractHelper.query("isrenewbill", new QFilter[]{filter});
        for (int i = 0; i < updateDys.length; i++) {
            updateDys[i].set("isrenewbill","0");
        }
        contractHelper.update(updateDys);
    }
}
