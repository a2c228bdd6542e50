/*
 * Validates new-contract sign bills one at a time. On the approvepass operation it first requires
 * the person to be marked as entered. For every operation it then looks for another live sign bill
 * and for a pending or active contract record of the same person. A bill that arrives without its
 * person number is reloaded from the database before those lookups. Each failed rule adds a fatal
 * error to that bill and the remaining checks still run, so one bill can collect several messages.
 */
package kd.hr.hlcs.opplugin.web.sign.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 功能说明：新签单校验：人员是否已入职、是否已存在新签申请、是否已存在合同档案
 *
 */
public class SignBillValidator extends HRDataBaseValidator {

    //获取有效状态
    private static final String[] billStatusArray = new String[]{"A", "B", "D", "G", "C"};

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        opValidate(dataEntities,operateKey);
    }


    private void opValidate(ExtendedDataEntity[] dataEntities,String operateKey) {
        if (dataEntities == null || dataEntities.length < 1) return;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            //获取单据数据包
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // isentry is read as text, and only the exact string true counts as entered; null or
            // any other value fails the approvepass check.
            String isEntry = dynamicObject.getString("isentry");
            // 审批通过时，校验人员是否已入职
            if ("approvepass".equals(operateKey) && !"true".equals(isEntry)) {
                // Adding the error does not end the loop, so the duplicate-bill and contract
                // checks below still run for this bill.
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("该人员还未入职，不能执行此操作",
                        "SignBillValidator_0", "hr-hlcs-opplugin", new Object[0]));
            }
            // pkId is 0 for a bill that has not been saved yet; both the reload below and the
            // self-exclusion in isExistBill depend on this.
            Long pkId = dynamicObject.getLong("id");
            //获取单据先关信息
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_signbillsingle");//签署合同单
            // A saved bill (id not 0) handed over without its person number is replaced by its
            // stored copy. Any other bill is checked with its own data, as edited on the form.
            if (pkId != null && pkId != 0L && dynamicObject.getString("personnumber") == null) {
                // The first loaded object replaces the form data for the rest of this iteration,
                // so person and employee are also read from the stored copy.
                dynamicObject = helper.loadDynamicObjectArray(new Object[]{pkId})[0];
            }
            // The person number comes either from the form or, after the reload, from the stored
            // copy, and it is the key of both lookups below.
            String empNum = dynamicObject.getString("personnumber");//人员工号
            // personId stays 0 when the person reference is empty, and a 0 tells both lookups to
            // match on the person number alone.
            Long personId = 0L;//人员Id
            Long employeeId = 0l;//任职id
            DynamicObject personDy = dynamicObject.getDynamicObject("person");
            DynamicObject empDy = dynamicObject.getDynamicObject("employee");
            if (personDy != null) {
                personId = personDy.getLong("id");
            }
            if (empDy != null) {
                employeeId = empDy.getLong("id");
            }
            // 检查是否存在新签申请
            isExistBill(dataEntity, pkId, personId, empNum);
            // 检查是否存在合同
            isExistContractInfo(dataEntity, personId, empNum);
        }
    }

    /**
     * 校验人员是否存在待生效或离职的事件
     * @param dataEntity
     */
    private void checkPersonExistBillEvent(ExtendedDataEntity dataEntity,long employeeId) {
        // An employee id of 0 means there is no employment record to ask about, so neither service
        // call is made.
        if(employeeId == 0){
            return;
        }
        //获取单据数据包
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String personName = dynamicObject.getString("personname");
        // Calls isBillEventValid on the hers IHERSService with the employee id and the event type
        // quit and casts the result to boolean; a true result adds an error, and the transfer
        // check below still runs.
        boolean isQuit = (boolean) HRMServiceHelper.invokeHRService("hers", "IHERSService",
                "isBillEventValid",new Object[]{employeeId,"quit"});
        if(isQuit){
            addFatalErrorMessage(dataEntity,ResManager.loadKDString("所选人员 - ", "SignBillValidator_1",
                    "hr-hlcs-opplugin", new Object[0])+ personName +
                    ResManager.loadKDString(" 存在待生效或者已离职的记录，不允许再提交离职申请", "SignBillValidator_2",
                            "hr-hlcs-opplugin", new Object[0]));
        }
        //检测在调动单中有该人员的记录
        boolean isTransferByEmployee = (boolean) HRMServiceHelper.invokeHRService("hers", "IHERSService",
                "isBillEventValid",new Object[]{employeeId,"transfer"});
        // This is a separate call with the event type transfer, so a bill can receive both errors.
        if(isTransferByEmployee){
            addFatalErrorMessage(dataEntity,ResManager.loadKDString("所选人员 - ", "SignBillValidator_1",
                    "hr-hlcs-opplugin", new Object[0])+ personName +
                    ResManager.loadKDString(" 存在调动记录，请先处理完调动业务", "SignBillValidator_3",
                            "hr-hlcs-opplugin", new Object[0]));
        }
    }


    /**
     * 是否存在新签申请
     * @param dataEntity
     * @param pkId
     * @param personId
     * @param empNum
     */
    private void isExistBill(ExtendedDataEntity dataEntity,Long pkId,Long personId,String empNum) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_signbillsingle");//签署合同单
        // A match needs the same person number and an auditstatus that appears in billStatusArray.
        QFilter filter = new QFilter("personnumber", "=",empNum);//人员工号
        filter.and(new QFilter("auditstatus", "in",billStatusArray));
        // For a saved bill its own id is excluded, so validating an existing bill again does not
        // find itself; an unsaved bill has nothing to exclude.
        if(pkId != null && pkId != 0L){
            filter.and(new QFilter("id", "!=",pkId));
        }
        // When a person is set, the match must also be the same person; with personId 0 this
        // filter is left out.
        if(personId != null && personId != 0L){
            filter.and(new QFilter("person", "=",personId));
        }
        QFilter[] filters = new QFilter[] { filter };
        // Only the id, person name and bill number are fetched, because the message needs nothing
        // else.
        DynamicObject[] billDy = helper.query("id,personname,billno",filters);
        // Only the first match is reported, even if several bills match.
        if(billDy != null && billDy.length > 0){
            String personName = billDy[0].getString("personname");
            String msg = ResManager.loadKDString("检测到", "SignBillValidator_4",
                    "hr-hlcs-opplugin", new Object[0])+personName+
                    ResManager.loadKDString("已有进行中或已完成的新签申请，单据编号为 ", "SignBillValidator_5",
                            "hr-hlcs-opplugin", new Object[0])+billDy[0].getString("billno")+
                    ResManager.loadKDString("，不可重复发起新签申请。", "SignBillValidator_6",
                            "hr-hlcs-opplugin", new Object[0]);
            addFatalErrorMessage(dataEntity, msg);
        }
    }


    /**
     * 是否存在合同档案
     * @param dataEntity
     * @param personId
     * @param empNum
     */
    private void isExistContractInfo(ExtendedDataEntity dataEntity,Long personId,String empNum) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_laborcontractsource");//合同源单
        // Only contract records with status 0 or 1 block a new sign bill; records in any other
        // status are ignored.
        String[] statusArray = new String[] { "0","1" };
        QFilter filter = new QFilter("personnumber", "=",empNum);//人员工号
        filter.and(new QFilter("status", "in",statusArray));
        // As in isExistBill, the person filter is added only for a nonzero person id.
        if(personId != null && personId != 0L){
            filter.and(new QFilter("person", "=",personId));
        }
        QFilter[] filters = new QFilter[] { filter };
        DynamicObject[] contractDy = helper.query("id,personname,number",filters);
        // Only the first matching contract record's number goes into the message.
        if(contractDy != null && contractDy.length > 0){
            String personName = contractDy[0].getString("personname");
            String msg = ResManager.loadKDString("检测到", "SignBillValidator_4",
                    "hr-hlcs-opplugin", new Object[0])+personName+
                    ResManager.loadKDString("已有待生效或者生效中的合同档案，单据编号为 ", "SignBillValidator_7",
                            "hr-hlcs-opplugin", new Object[0])+contractDy[0].getString("number")+
                    ResManager.loadKDString("，不可重复发起新签申请。", "SignBillValidator_6",
                            "hr-hlcs-opplugin", new Object[0]);
            addFatalErrorMessage(dataEntity, msg);
        }
    }

}
