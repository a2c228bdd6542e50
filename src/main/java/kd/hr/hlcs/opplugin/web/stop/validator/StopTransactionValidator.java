/*
 * Rejects a bill when the same person already has a bill in one of four listed audit statuses on
 * another of four contract bill entities. On save, submit or approvepass, validate passes each
 * data entity to isExistOtherRecord. That method queries every listed entity except the current
 * one by person id and status. For each entity with a match, getTypeByBillNo turns the bill
 * number's prefix into a readable type, and a fatal error naming that type and number is added to
 * the data entity.
 */
package kd.hr.hlcs.opplugin.web.stop.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 终止窗口组操作常用校验器
 */
@Deprecated
public class   StopTransactionValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        // Other operation keys pass without any check.
        switch (operateKey){
            case  "save" :
            case "submit":
            case "approvepass":
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // The entity key is the same for every row; it decides which of the four
                    // entities is skipped in the query below.
                    String pageKey = this.getEntityKey();
                    this.isExistOtherRecord(dataEntity, pageKey);
                }
                break;
            default:
                break;
        }


    }

    private void isExistOtherRecord(ExtendedDataEntity dataEntity, String pageKey) {
        List<String> pageStrList = new ArrayList<>();
        pageStrList.add("hlcs_renewsinglebill");
        pageStrList.add("hlcs_contractmodsinbill");
        pageStrList.add("hlcs_termconsinglebill");
        pageStrList.add("hlcs_dissconsinglebill");
        DynamicObject dy = dataEntity.getDataEntity();
        // Bills whose auditstatus is any of these four codes count as blocking.
        List<String> inProgressStatus = new ArrayList<>(10);
        inProgressStatus.add("B");
        inProgressStatus.add("D");
        inProgressStatus.add("C");
        inProgressStatus.add("G");
        // Skipping the current entity keeps a bill from matching its own entity; if the key is not
        // in the list, all four are queried, giving up to four errors per row.
        pageStrList.stream()
                .filter(pageStr -> !HRStringUtils.equals(pageStr, pageKey))
                .forEach(pageStr -> {
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(pageStr);
                    DynamicObject person = dy.getDynamicObject("person");
                    QFilter personFilter = new QFilter("person.id", "=", person.getLong("id"));
                    QFilter auditStatusFilter = new QFilter("auditstatus", "in", inProgressStatus);
                    // Only billno is selected, since it is the only field the message needs.
                    DynamicObject[] query = helper.query("billno", new QFilter[]{personFilter, auditStatusFilter});
                    if( null != query && query.length > 0){
                        // Only the first match per entity is reported, even if several bills
                        // qualify.
                        DynamicObject result = query[0];
                        String billno = result.getString("billno");
                        String billType = getTypeByBillNo(billno);
                        this.addFatalErrorMessage(dataEntity,  String.format(ResManager.loadKDString("该员工当前已有进行中的劳动合同%1$s单%2$s，不可发起劳动合同终止，请重新选择!","StopTransactionValidator_0","hr-hlcs-opplugin",new Object[0]),billType,billno));
                    }
                });
    }

    /**
     * Uses the text before the first hyphen as prefix, e.g. RLC-0001 gives RLC and the label
     * loaded under StopTransactionValidator_1; a number without a hyphen is matched whole.
     */
    private String getTypeByBillNo(String billNo) {
        String[] billNoSplits = billNo.split("-");
        String type = "";
        switch (billNoSplits[0]){
            case "RLC":
                type =  ResManager.loadKDString( "续签","StopTransactionValidator_1","hr-hlcs-formplugin",new Object[0]);
                break;
            case "ULC":
                type =ResManager.loadKDString("变更","StopTransactionValidator_2","hr-hlcs-formplugin",new Object[0]);
                break;
            case "TLC":
                type =ResManager.loadKDString("终止","StopTransactionValidator_3","hr-hlcs-formplugin",new Object[0]);
                break;
            case "DLC":
                type =ResManager.loadKDString("解除","StopTransactionValidator_4","hr-hlcs-formplugin",new Object[0]);
                break;
            case "LEA":
                type =ResManager.loadKDString("离职","StopTransactionValidator_5","hr-hlcs-formplugin",new Object[0]);
                break;
            // All three prefixes map to the same label.
            case "TRA":
            case "TRO":
            case "TRI":
                type =ResManager.loadKDString("调动","StopTransactionValidator_6","hr-hlcs-formplugin",new Object[0]);
                break;
            // An unknown prefix leaves the type empty, so the message shows no type before the
            // number.
            default:
                break;
        }
        return type;
    }
}
