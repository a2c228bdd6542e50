/*
 * Runs RenewBillBatchValidator before the batch invalidate operation proceeds.
 */
package kd.hr.hlcs.opplugin.web.renew;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hlcs.opplugin.web.renew.validator.RenewBillBatchValidator;

/**
 * 批量作废
 */
public class RenewBillBatchInvalidOp extends HRDataBaseOp {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RenewBillBatchValidator());
    }
}
