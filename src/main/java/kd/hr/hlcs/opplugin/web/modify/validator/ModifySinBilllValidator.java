/*
 * Validates a contract modification single bill by operation key, checking only the first data
 * entity: submit_list requires billstatus A, while save, submit and save_effect require the
 * effective end date not to be before the effective start date.
 */
package kd.hr.hlcs.opplugin.web.modify.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * @Description: 合同变更单校验规则
 */
public class ModifySinBilllValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity dataEntity = getDataEntities()[0];
        DynamicObject dy = dataEntity.getDataEntity();
        String operateKey = getOperateKey();
        switch (operateKey) {
            case "submit_list":
                String billstatus = dy.getString("billstatus");
                // Any status other than A adds a fatal error instead of throwing, so the
                // validation framework reports it.
                if (!HRStringUtils.equals("A", billstatus)) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("只有暂存的数据才允许提交!","ModifySinBilllValidator_0","hr-hlcs-opplugin"));
                }
                break;
            case "save":
            case "submit":
            case "save_effect":
                Date startDate_modify = dy.getDate("startdate_modify") ;
                Date startDate = dy.getDate("startdate") ;
                Date endDate_modify = dy.getDate("enddate_modify") ;
                Date endDate = dy.getDate("enddate") ;

                // When HRDateTimeUtils.dayEquals reports both start dates and both end dates
                // equal, the dates count as unchanged and no order check runs.
                if (HRDateTimeUtils.dayEquals(startDate, startDate_modify) && HRDateTimeUtils.dayEquals(endDate, endDate_modify)) {
                    return;
                }

                // The modified date is used where present, as in ContractModifyCheckDateValidator,
                // but here a failure throws at once instead of collecting messages.
                Date compareEndDate = null == endDate_modify ? endDate : endDate_modify;
                Date compareStartDate = null == startDate_modify ? startDate: startDate_modify;
                // Without an end or a start date there is nothing to compare, so the check passes.
                if (compareEndDate == null || compareStartDate == null) {
                    return;
                }
                if (compareEndDate.before(compareStartDate)) {
                    throw new KDBizException(ResManager.loadKDString("变更后合同结束日期不能早于合同开始日期，请调整","ModifySinBilllValidator_1","hr-hlcs-opplugin"));
                }
                break;
            default:break;
        }
    }

}
