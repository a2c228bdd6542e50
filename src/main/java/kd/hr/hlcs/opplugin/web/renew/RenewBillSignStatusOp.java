/*
 * Sets the signing status of renewal bills and stamps who changed them and when. The prepare step
 * loads signstatus, modifier and modifytime so that the transaction hook can overwrite them on
 * each bill in the operation.
 */
package kd.hr.hlcs.opplugin.web.renew;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * // 修改签订 //
 *
 *  @Description: 续签单据修改签订状态的操作插件
 */
public class RenewBillSignStatusOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加要加载到单据模型中的字段
        List<String> fieldKeys = e.getFieldKeys();
        // 签订状态
        fieldKeys.add("signstatus");
        // 修改人
        fieldKeys.add("modifier");
        // 修改时间
        fieldKeys.add("modifytime");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 操作标识
        String opKey = e.getOperationKey();
        // 单据数组
        DynamicObject[] dys = e.getDataEntities();

        // Status "1" is the default for every key except comfirmsign, which sets "2". The key must
        // match that exact spelling, or the bill gets "1".
        String signStatus = "1";
        if ("comfirmsign".equals(opKey)) {
            signStatus = "2";
        }
        // 当前操作用户ID
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // 获取当前系统时间
        Date sysCurrentTime = new Date();
        // All bills in one operation get the same user id and the same timestamp, which is taken
        // once before the loop.
        for (DynamicObject dy : dys) {
            // 设置签订状态
            dy.set("signstatus", signStatus);
            // 设置修改人为当前用户
            dy.set("modifier", userId);
            // 设置修改时间系统当前时间
            dy.set("modifytime", sysCurrentTime);
        }

    }

}
