/*
 * Runs StopCommonBillValidator on submit and asks for billstatus and auditstatus to be loaded with
 * each bill; this class itself changes no field.
 */
package kd.hr.hlcs.opplugin.web.stop;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hlcs.opplugin.web.stop.validator.StopCommonBillValidator;

/**
 * 功能说明：终止单提交，添加通用校验器
 *
 */

public class StopCommonSubmitOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add( "billstatus");
        fieldKeys.add( "auditstatus");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 数据校验 的校验器
        e.addValidator(new StopCommonBillValidator());
    }

}
