/*
 * Prepares the invalidate operation. It asks for the bill's status, person, employee, date,
 * contract status, contract and file fields to be loaded, and it runs StopCommonBillValidator;
 * this class itself changes no field.
 */
package kd.hr.hlcs.opplugin.web.stop;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hlcs.opplugin.web.stop.validator.StopCommonBillValidator;

/**
 * 功能说明：作废操作
 *
 */

public class StopIncalidOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // This field list matches the one the approval operations load, minus org, auditor,
        // auditdate and eventeffectdate.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add( "billstatus");
        fieldKeys.add( "auditstatus");
        fieldKeys.add( "personnumber");
        fieldKeys.add( "person");
        fieldKeys.add("employee");
        fieldKeys.add("date");
        fieldKeys.add("constatus");
        fieldKeys.add("contract");
        fieldKeys.add("ermanfileid");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 数据校验 的校验器
        e.addValidator(new StopCommonBillValidator());
    }

}
