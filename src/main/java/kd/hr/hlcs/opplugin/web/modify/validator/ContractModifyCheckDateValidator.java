/*
 * Checks, for save, submit and save_effect on contract modification bills, that each entry row's
 * effective end date is not before its effective start date, where a modified date replaces the
 * original when present. Errors from all entities are gathered first, then either thrown as one
 * exception or attached to the first entity.
 */
package kd.hr.hlcs.opplugin.web.modify.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class ContractModifyCheckDateValidator extends HRDataBaseValidator {

    /**
     * Operation keys for which the check runs; every other key returns right after the base
     * validation.
     */
    private static Set<String> OPERATOR_BUTTON_KEY = new HashSet<>();

    static {
        OPERATOR_BUTTON_KEY.add("save");
        OPERATOR_BUTTON_KEY.add("submit");
        OPERATOR_BUTTON_KEY.add("save_effect");
    }

    @Override
    public void validate() {
        super.validate();
        String operateKey = getOperateKey();
        if (!OPERATOR_BUTTON_KEY.contains(operateKey)) {
            return;
        }
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<String> errorMessage = new ArrayList<>();
        for (int i = 0, length = dataEntities.length; i < length; i++) {
            DynamicObject dynamicObject = dataEntities[i].getDataEntity();
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (int j = 0, size = entryentity.size(); j < size; j++) {
                DynamicObject dco = entryentity.get(j);
                Date startDate_modify = dco.getDate("startdate_modify") ;
                Date startDate = dco.getDate("startdate") ;
                Date endDate_modify = dco.getDate("enddate_modify") ;
                Date endDate = dco.getDate("enddate") ;

                // Example: with startdate_modify empty and enddate_modify set, the original start
                // is compared with the modified end. A row where either side stays null passes.
                Date compareEndDate = null == endDate_modify ? endDate : endDate_modify;
                Date compareStartDate = null == startDate_modify ? startDate: startDate_modify;
                if (compareEndDate != null && compareStartDate != null && compareEndDate.before(compareStartDate)) {
                    // The reported row number is one-based and counts within its own entity, so
                    // rows from different bills can share a number.
                    errorMessage.add(String.format(ResManager.loadKDString("第【%s】行变更后合同结束日期不能早于合同开始日期，请调整\r\n","ContractModifyCheckDateValidator_0","hr-hlcs-opplugin"), j + 1));
                }
            }
        }
        // A single error aborts the operation by exception, while two or more are all added to the
        // first entity, even those that came from other entities.
        if (errorMessage.size() == 1) {
            throw new KDBizException(errorMessage.get(0));
        } else if (errorMessage.size() > 1){
            ExtendedDataEntity dataEntity = dataEntities[0];
            for (String str:errorMessage) {
                addErrorMessage(dataEntity, str);
            }
        }
    }
}
