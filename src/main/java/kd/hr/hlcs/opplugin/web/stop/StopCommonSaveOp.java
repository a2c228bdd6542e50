/*
 * Attaches StopCommonBillValidator to the save operation, so a saved bill is checked by the same
 * rules as on submit and approval.
 */
package kd.hr.hlcs.opplugin.web.stop;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hlcs.opplugin.web.stop.validator.StopCommonBillValidator;

/**
 * 功能说明：终止单保存，添加通用校验器
 *
 */

public class StopCommonSaveOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 数据校验 的校验器
        e.addValidator(new StopCommonBillValidator());
    }
}
