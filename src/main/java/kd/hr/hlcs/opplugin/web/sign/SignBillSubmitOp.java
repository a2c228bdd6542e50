/*
 * Operation plugin for sign bills that is shared by submit and audit. It registers
 * SignBillValidator, and inside the transaction it sets the bill status to "B" on "submit" and the
 * audit status to "D" on "audit". For any other operation key, both fields are left unchanged.
 */
package kd.hr.hlcs.opplugin.web.sign;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hlcs.opplugin.web.sign.validator.SignBillValidator;

public class SignBillSubmitOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the bill fields that SignBillValidator needs, along with the two status fields
        // written below.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("auditstatus");
        fieldKeys.add("personnumber");
        fieldKeys.add("personname");
        fieldKeys.add("person");
        fieldKeys.add("employee");
        fieldKeys.add("startdate");
        fieldKeys.add("contractstatus");
        fieldKeys.add("isentry");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SignBillValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String opKey = e.getOperationKey();
        DynamicObject[] dys = e.getDataEntities();
        for(DynamicObject dy : dys){
            // The two keys are checked independently, so a single call changes at most one field,
            // and only for the matching key.
            if("submit".equals(opKey)){
                dy.set("billstatus", "B");
            }
            if("audit".equals(opKey)){
                dy.set("auditstatus", "D");
            }
        }
    }

}
