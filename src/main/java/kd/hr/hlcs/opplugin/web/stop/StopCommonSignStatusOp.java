/*
 * Records a change of sign status on each bill inside the operation transaction. The comfirmsign
 * operation writes 2, and any other operation key bound to this class writes 1. The current user
 * and time are stored as modifier and modifytime.
 */
package kd.hr.hlcs.opplugin.web.stop;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 功能说明：修改签署状态操作
 * - 确认签署时状态为2，其他操作为1，同时记录修改人及修改时间
 *
 */
public class StopCommonSignStatusOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("signstatus");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String opKey = e.getOperationKey();
        DynamicObject[] dys = e.getDataEntities();
        //签署状态：确认签署为2，其他为1
        String signStatus = "1";
        // Only the exact key comfirmsign gives 2; every other key keeps the default of 1.
        if("comfirmsign".equals(opKey)){
            signStatus = "2";
        }
        // The user id from the request context is parsed into a Long, and the single timestamp
        // below is shared by every bill in the batch.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date(); // 获取系统当前时间
        for (DynamicObject dy : dys) {
            dy.set("signstatus",signStatus);
            dy.set("modifier",userId);
            dy.set("modifytime",sysCurrentTime);
        }

    }

}
