/*
 * Handles the unsubmit operation of a bill: it asks for the bill and audit status fields to be
 * loaded with each bill, then, inside the operation transaction, sets billstatus back to A on
 * every bill passed in.
 */
package kd.hr.hlcs.opplugin.web.sign;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 功能说明：撤销提交
 * - 属性准备时加入 billstatus、auditstatus 字段
 * - 事务开始时将单据状态重置为暂存（A）
 *
 */
public class SignBillUnsubmitOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("auditstatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only billstatus is written in the loop below; auditstatus is loaded with the bill but
        // keeps its stored value.
        DynamicObject[] dys = e.getDataEntities();
        //设置单据状态
        for (DynamicObject dy : dys) {
            dy.set("billstatus", "A");
        }
    }
}
