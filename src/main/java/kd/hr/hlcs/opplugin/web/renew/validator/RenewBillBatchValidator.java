/*
 * Checks the renewal-information entry rows of each bill for missing or inverted renewal dates
 * before the operation continues. checkEndDate walks every row of every bill and collects one
 * localized message per problem, each with a 1-based row number. validate then turns that list
 * into either an exception or a set of error messages.
 */
package kd.hr.hlcs.opplugin.web.renew.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 功能描述： 续签单据校验操作
 */
public class RenewBillBatchValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // A null list means there were no entities, and an empty list means every row passed; in
        // both cases nothing is reported.
        List<String> result = checkEndDate(dataEntities);
        // Exactly one problem aborts the whole operation with an exception carrying that text. Two
        // or more problems are all attached as errors to the first bill, whichever bill they came
        // from.
        if (result != null && result.size() == 1) {
            // 抛错，终止执行
            throw new KDBizException(result.get(0));
        } else if (result != null && result.size() > 1) {
            ExtendedDataEntity dataEntity = dataEntities[0];
            for (String message : result) {
                addErrorMessage(dataEntity, message);
            }
        }
    }

    /**
     * 当续签开始日期为空、续签信息结束日期为空，或者续签合同结束日期早于续签合同开始日期时，记录错误信息
     *
     * @param dataEntities
     * @return
     */
    private List<String> checkEndDate(ExtendedDataEntity[] dataEntities) {
        // Null or empty input returns null rather than an empty list; validate treats both the
        // same way.
        if (null != dataEntities && dataEntities.length > 0) {
            List<String> result = new ArrayList<>(dataEntities.length);
            for (int i = 0, length = dataEntities.length; i < length; i++) {
                ExtendedDataEntity extendedDataEntity = dataEntities[i];
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
                for (int index = 0, size = entryentity.size(); index < size; index++) {
                    DynamicObject dco = entryentity.get(index);
                    // 续签期限类型
                    String relimittype = dco.getString("relimittype.id");
                    // 续签合同开始日期
                    Date restartdate = dco.getDate("restartdate");
                    // 续签合同结束日期
                    Date reenddate = dco.getDate("reenddate");
                    // A missing start date is the only problem reported for that row. The end-date
                    // checks run only when a start date exists, so they never compare against
                    // null.
                    if (null == restartdate) {
                        // Row index 0 is shown as row 1. Each message ends with a newline, so
                        // several messages read as separate lines.
                        result.add(ResManager.loadKDString("请填写“续签信息”第", "RenewBillBatchValidator_1",
                                "hr-hlcs-opplugin", new Object[0])
                            + (index + 1)
                            + ResManager.loadKDString("行“续签开始日期”\n", "RenewBillBatchValidator_2", "hr-hlcs-opplugin",
                                new Object[0]));
                    } else if (StringUtils.isNotBlank(relimittype) && StringUtils.equals(relimittype, "1010")) {
                        // The end date is required only when the limit-type id is exactly "1010".
                        // Other or blank limit types accept any end date or none.
                        if (null == reenddate) {
                            result.add(ResManager.loadKDString("请填写“续签信息”第", "RenewBillBatchValidator_1",
                                    "hr-hlcs-opplugin", new Object[0])
                                + (index + 1)
                                + ResManager.loadKDString("行“续签结束日期”\n", "RenewBillBatchValidator_3", "hr-hlcs-opplugin",
                                    new Object[0]));
                        } else if (restartdate.getTime() > reenddate.getTime()) {
                            // The comparison is strict: equal start and end dates pass, while a
                            // start one day after the end adds this message.
                            result.add(ResManager.loadKDString("“续签信息”第", "RenewBillBatchValidator_4",
                                    "hr-hlcs-opplugin", new Object[0])
                                + (index + 1)
                                + ResManager.loadKDString("行续签合同结束日期不能早于续签合同开始日期\n", "RenewBillBatchValidator_5",
                                    "hr-hlcs-opplugin", new Object[0]));
                        }
                    }
                }
            }
            return result;
        }
        return null;
    }

}
