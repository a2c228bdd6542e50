/*
 * Runs RenewBillValidator on the query operation and loads auditstatus, constatus and quiryresult
 * for it.
 */
package kd.hr.hlcs.opplugin.web.renew;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hlcs.opplugin.web.renew.validator.RenewBillValidator;

public class RenewBillQueryOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("auditstatus");
        fieldKeys.add("constatus");
        // quiryresult is loaded along with auditstatus and constatus before the validator runs.
        fieldKeys.add("quiryresult");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RenewBillValidator());
    }
}
