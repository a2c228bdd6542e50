/*
 * Approves discharge bills and carries the result over to the linked contract records. Inside the
 * transaction, each bill is marked audited and its contract status is chosen from its date: a
 * future date gives 1, while a date at or before now gives -3 and records now as the event effect
 * date. After the transaction, the linked contract records get new status 5 plus the bill's
 * status, date and id. Each bill then receives a number from the hlcs_dissconsinglebill code rule
 * and is saved again.
 */
package kd.hr.hlcs.opplugin.web.stop;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hlcs.opplugin.web.stop.validator.StopCommonBillValidator;

/**
 * 功能说明：解除单审核，更新关联合同档案信息
 * - 更新字段为：newstatus 新合同状态、sourcecontract 来源单据ID、status 合同状态、relievedate 解除/终止日期
 *
 */
public class DischargeBillApproveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the fields that the transaction steps below read or write, among them date,
        // constatus, contract, org and eventeffectdate.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("auditstatus");
        fieldKeys.add( "personnumber");
        fieldKeys.add( "person");
        fieldKeys.add("employee");
        fieldKeys.add("date");
        fieldKeys.add("constatus");
        fieldKeys.add("contract");
        fieldKeys.add("ermanfileid");
        fieldKeys.add("org");
        fieldKeys.add("auditor");
        fieldKeys.add("auditdate");
        fieldKeys.add("eventeffectdate");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The save, submit, invalidate and termination approval operations in this package add the
        // same StopCommonBillValidator.
        e.addValidator(new StopCommonBillValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dys = e.getDataEntities();
        // One timestamp is taken for the whole batch, so every bill is compared against, and
        // stamped with, the same moment.
        Date now = new Date();
        for (DynamicObject dy : dys) {
            dy.set("billstatus","C");
            dy.set("auditstatus","C");
            Date relieveDate = dy.getDate("date");
            // A bill without a date throws a business exception, and no later bill in the batch is
            // processed.
            if (relieveDate == null) {
                throw new KDBizException(ResManager.loadKDString("\u935a\u581d\u6093\u7459\uff49\u6ace\u93c3\u30e6\u6e61\u6d93\u8679\u2516","DischargeBillApproveOp_0",
                        "hr-hlcs-opplugin", new Object[0]));
            }
            //生效日期大于当前系统时间：未生效
            if(relieveDate.after(now)){
                dy.set("constatus", "1");
            }else{
                dy.set("constatus", "-3");
                dy.set("eventeffectdate",now);
            }
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] disChargeDys = e.getDataEntities();
        if (disChargeDys == null || disChargeDys.length < 1) {
            return;
        }
        //同步合同信息
        syncContractInfo(disChargeDys);
        //生成单据编号
        for (DynamicObject dy : disChargeDys) {
            Long org = dy.getLong("org.id");
            // A bill without an org passes org id 0 to the code rule.
            String orgId = org == null ? null : String.valueOf(org);
            // Each number is drawn for its own bill, with the bill and its org id as context for
            // the rule.
            dy.set("billno", CodeRuleServiceHelper.getNumber("hlcs_dissconsinglebill", dy,orgId));
        }
        // Saves the bills again so that the numbers just set are stored.
        new HRBaseServiceHelper("hlcs_dissconsinglebill").update(disChargeDys);
    }

    /**
     * 同步合同信息
     *
     * @param disChargeDys
     * @return
     */
    private Map<Long, DynamicObject> syncContractInfo(DynamicObject[] disChargeDys) {
        //合同档案
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hlcs_laborcontractsource");
        //合同ID
        List<Long> contractIds = new ArrayList<>(disChargeDys.length);
        //合同ID与单据的对应关系
        Map<Long, DynamicObject> contractBillMap = new HashMap<>(disChargeDys.length * 2);
        // If two bills point at the same contract, the map keeps the later bill, so that contract
        // takes the later bill's values.
        for (int i = 0; i < disChargeDys.length; i++) {
            Long id = disChargeDys[i].getLong("contract");
            contractIds.add(id);
            contractBillMap.put(id, disChargeDys[i]);
        }

        // 获取当前单据关联的合同档案
        QFilter filter = new QFilter("id", "in", contractIds);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject[] contractBills = hrBaseServiceHelper.query("relievedate,newstatus,status,sourcecontract", filters);
        // 合同档案为空返回
        if (contractBills == null || contractBills.length < 1) {
            // If no contract record matches, nothing is updated, and the caller still goes on to
            // number the bills.
            return contractBillMap;
        }
        //更新合同信息
        for (DynamicObject dy : contractBills) {
            if (dy == null) {
                continue;
            }
            //设置新状态为：5
            dy.set("newstatus", "5");
            // Finds the bill through the map keyed by contract id, so the contract's status
            // becomes 1 or -3, as chosen for that bill in beginOperationTransaction.
            DynamicObject billDy = contractBillMap.get(dy.getLong("id"));
            dy.set("status", billDy.getString("constatus"));
            dy.set("relievedate", billDy.getDate("date"));
            dy.set("sourcecontract", billDy.getLong("id"));
        }
        // All changed contract records are written in a single update.
        hrBaseServiceHelper.update(contractBills);
        return contractBillMap;
    }

}
