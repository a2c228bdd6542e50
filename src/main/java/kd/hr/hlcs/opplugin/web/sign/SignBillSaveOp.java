/*
 * Save operation for sign bills. It adds the bill fields that SignBillValidator needs to the
 * loaded properties and registers that validator; everything else about saving is left to
 * HRDataBaseOp.
 */
package kd.hr.hlcs.opplugin.web.sign;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hlcs.opplugin.web.sign.validator.SignBillValidator;

public class SignBillSaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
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
        // The same validator is registered by the submit and approve-pass operations, so a bill is
        // checked at each stage.
        e.addValidator(new SignBillValidator());
    }
}
