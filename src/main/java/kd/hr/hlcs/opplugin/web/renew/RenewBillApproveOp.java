/*
 * Approves contract renewal bills and turns each into a new labor contract. Before commit, each
 * bill is marked audited and given a contract status derived from its renewal dates. After commit,
 * bills get numbers from the code rule and are reloaded in full. syncContractInfo then creates
 * hlcs_laborcontractsource records and marks expired predecessor contracts as ended, returning a
 * map of bill id to contract number. syncContractFile uses that map to overwrite the person's
 * hers_empcontract record, and creates a signing event when the bill has none. syncContractInfo
 * must run first because it produces the numbers.
 */
package kd.hr.hlcs.opplugin.web.renew;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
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
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hlcs.business.service.ERFileAndContractRelService;
import kd.hr.hlcs.opplugin.web.renew.validator.RenewBillValidator;

public class RenewBillApproveOp extends HRDataBaseOp {

    /**
     * Strategy code written onto every event built by generateEvent.
     */
    private static final String STRATEGY_SIGN = "1060";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the fields that the validator and the transaction hooks read or write, so they are
        // loaded with the bill.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("auditstatus");
        fieldKeys.add("personnumber");
        fieldKeys.add("person");
        fieldKeys.add("employee");
        fieldKeys.add("restartdate");
        fieldKeys.add("reenddate");
        fieldKeys.add("constatus");
        fieldKeys.add("ermanfileid");
        fieldKeys.add("oldcon");
        fieldKeys.add("org");

        fieldKeys.add("auditor");
        fieldKeys.add("auditdate");
        fieldKeys.add("eventeffectdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RenewBillValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dys = e.getDataEntities();
        Date now = new Date();
        for (DynamicObject dy : dys) {
            // Billstatus and auditstatus are both set to "C" before the transaction commits.
            dy.set("billstatus", "C");
            dy.set("auditstatus","C");
            Date startDate = dy.getDate("restartdate");
            Date endDate = dy.getDate("reenddate");
            // 续签合同开始日期不能为空
            if(startDate == null){
                throw new KDBizException(ResManager.loadKDString("合同开始日期为空","RenewBillApproveOp_0", "hr-hlcs-opplugin", new Object[0]));
            }
            // 根据开始日期给合同每条状态
            if (startDate.after(now)){
                dy.set("constatus", "0");
            }else {
                dy.set("constatus", "1");
                dy.set("eventeffectdate", now);
            }
            // 已终止
            if (endDate != null && endDate.before(HRDateTimeUtils.truncateDate(now))){
                dy.set("constatus", "-3");
            }

        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dys = e.getDataEntities();
        if (dys==null || dys.length<1){
            return;
        }
        List<Long> billIds = new ArrayList<>(dys.length);
        for (DynamicObject dy : dys) {
            Long id = dy.getLong("id");
            billIds.add(id);
            // codeRule
            Long org = dy.getLong("org.id");
            String orgId = (org==null)?null:String.valueOf(org);
            dy.set("billno", CodeRuleServiceHelper.getNumber("hlcs_renewsinglebill", dy, orgId));
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hlcs_renewsinglebill");
        // Persists the new billno together with the statuses set in beginOperationTransaction.
        hrBaseServiceHelper.update(dys);

        QFilter filter = new QFilter("id", "in", billIds);
        QFilter[] filters = {filter};
        // Reloads the bills by id with all fields, so the copy steps can read fields not listed in
        // onPreparePropertys.
        DynamicObject[] renewBills = hrBaseServiceHelper.loadDynamicObjectArray(filters);
        // 同步合同信息
        Map<Long, String> contractNumMap = syncContractInfo(renewBills);
        // 同步劳动合同相关文件信息
        syncContractFile(renewBills,contractNumMap);
    }

    /**
     * Overwrites the person's employee contract record with the renewed terms, one per bill, and
     * writes all of them in one update at the end.
     */
    private void syncContractFile(DynamicObject[] renewBills, Map<Long, String> contractNumMap) {
        if (renewBills==null || renewBills.length<1){
            return;
        }
        DynamicObject[] contractInfos = new DynamicObject[renewBills.length];
        HRBaseServiceHelper help = new HRBaseServiceHelper("hers_empcontract");
        int i = 0;
        for (DynamicObject dy : renewBills) {
            long billId = dy.getLong("id");
            // 按人员筛选合同
            Long personId = dy.getLong("person.id");
            QFilter personFilter = new QFilter("person.id", "=", personId);
            // Loads one hers_empcontract row for the bill's person, and setContractFile then
            // overwrites its fields in place rather than creating a new row.
            DynamicObject contractDy = help.loadDynamicObject(personFilter);
            setContractFile(dy,contractDy);
            // 设置合同编号
            contractDy.set("contractnumber", contractNumMap.get(billId));
            // 生成合同事件
            long eventId = getEventId(billId);
            // getEventId returns 0 when no event exists, so an event is only generated for a bill
            // that has none yet.
            if (eventId == 0){
                generateEvent(billId);
            }
            contractInfos[i]=contractDy;
            i++;
        }
        help.update(contractInfos);
    }

    /**
     * Saves a new hlcs_signbillevent pointing at the bill, with the same sourceentity and
     * sourcebill that getEventId filters on, and returns the saved event's id.
     */
    private static long generateEvent(long billId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hlcs_signbillevent");
        DynamicObject eventDy = serviceHelper.generateEmptyDynamicObject();
        eventDy.set("sourceapp", "hlcs");
        eventDy.set("sourceentity","hlcs_signbillsingle");
        eventDy.set("sourcebill",billId);
        eventDy.set("eventcls", "A");
        eventDy.set("status", "1");
        eventDy.set("strategy",STRATEGY_SIGN);
        DynamicObject event = (DynamicObject)serviceHelper.saveOne(eventDy);
        return event.getLong("id");
    }

    /**
     * Copies renewal dates, term, party A and length from the bill. It stamps the current user and
     * time as both creator and modifier, fixes contracttype and orderlabortype, and marks the
     * record as latest.
     */
    private void setContractFile(DynamicObject fromDy, DynamicObject toDy) {
        Date now = new Date();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        toDy.set("creator",userId);
        toDy.set("createtime",sysCurrentTime);
        toDy.set("modifier",userId);
        toDy.set("modifytime",sysCurrentTime);
        toDy.set("person",fromDy.get("person"));
        toDy.set("employee",fromDy.get("employee"));
        toDy.set("startdate",fromDy.get("restartdate"));
        toDy.set("enddate",fromDy.get("reenddate"));
        toDy.set("signdate",now);
        toDy.set("contracttype",1010L);
        toDy.set("preterminationdate",fromDy.get("reenddate"));
        toDy.set("contractterm",fromDy.get("relimittype"));
        toDy.set("partya",fromDy.get("partya"));
        toDy.set("orderlabortype","1");
        toDy.set("length",fromDy.get("relimit"));
        // 表述该合同为最新合同
        toDy.set("islatest",true);
        String contractStatus = fromDy.getString("constatus");
        String status = null;
        // Status "-3" is stored as "2" on this record, and any other status is copied unchanged:
        // "-3" becomes "2", "1" stays "1".
        if ("-3".equals(contractStatus)){
            status = "2";
        }else {
            status = contractStatus;
        }
        toDy.set("status",status);
    }

    /**
     * Converts a probation length by unit: "2" divides by 4 and "3" by 30, to one decimal rounded
     * up (mode 0), other units pass through, and an empty unit gives zero. For example, 10 in unit
     * "2" gives 2.5, and 7 in unit "3" gives 0.3.
     */
    private BigDecimal calculateProbation(String perprobationUnit, int probationperiod) {
        BigDecimal result;
        if (HRStringUtils.isEmpty(perprobationUnit)){
            return BigDecimal.ZERO;
        }
        BigDecimal temp = BigDecimal.valueOf(probationperiod);
        if ("2".equals(perprobationUnit)){
            result = temp.divide(BigDecimal.valueOf(4),1,0);
        }else if ("3".equals(perprobationUnit)){
            result = temp.divide(BigDecimal.valueOf(30),1,0);
        }else {
            result = temp;
        }
        return result;
    }

    /**
     * 获取事件id
     * @param billId 单据id
     * @return 返回id eventId
     */
    public long getEventId(long billId) {
        // Matches on sourceentity hlcs_signbillsingle and the bill id, the pair generateEvent
        // writes, and returns 0 when no event is found.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hlcs_signbillevent");
        QFilter entityFilter = new QFilter("sourceentity","=","hlcs_signbillsingle");
        QFilter billFilter = new QFilter("sourcebill","=",billId);
        DynamicObject eventDy = serviceHelper.queryOne(new QFilter[]{entityFilter,billFilter});
        if (null == eventDy){
            return 0;
        }
        return eventDy.getLong("id");
    }

    /**
     * Builds one new labor contract per non-null bill, collects the bills' previous contract ids
     * and returns bill id mapped to the contract number used.
     */
    private Map<Long,String> syncContractInfo(DynamicObject[] renewBills) {
        Map<Long,String> contractNumMap = new HashMap<>();
        if (renewBills==null || renewBills.length<1){
            return contractNumMap;
        }
        DynamicObject[] contractInfos = new DynamicObject[renewBills.length];
        int i = 0;
        HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_laborcontractsource");
        List<Long> oldConList = new ArrayList<>();
        for (DynamicObject dy : renewBills) {
            // Null bills are skipped, and i advances only when a contract is stored.
            if (null != dy){
                DynamicObject contractDy = help.generateEmptyDynamicObject();
                String contractNum = setProValue(dy,contractDy);
                contractInfos[i] = contractDy;
                contractNumMap.put(dy.getLong("id"),contractNum);
                oldConList.add(dy.getLong("oldcon"));
                i++;
            }
        }
        // 已到期的续签前合同状态置为已终止
        QFilter oldConFilter = new QFilter("id", "in", oldConList);
        // Loads only status and enddate of the previous contracts, so the update writes just the
        // status change.
        DynamicObject[] oldContracts = help.query("status,enddate", new QFilter[]{oldConFilter});
        Date now = new Date();
        for (DynamicObject oldDy : oldContracts) {
            Date date = oldDy.getDate("enddate");
            // An end date before today's midnight marks the old contract "-3". Yesterday
            // qualifies, today does not.
            if (null != date && date.before(HRDateTimeUtils.truncateDate(now))){
                oldDy.set("status","-3");
            }
        }
        // The new contracts are saved before the relation service receives them, and the old
        // contracts are updated after it.
        help.save(contractInfos);
        // 更新档案与合同关系
        ERFileAndContractRelService.getInstance().contractChangeRel(contractInfos);
        help.update(oldContracts);
        return contractNumMap;
    }

    /**
     * Fills a new labor contract from a bill and returns the contract number it assigned.
     */
    private String setProValue(DynamicObject fromDy, DynamicObject toDy) {
        String applyNum = null;
        Date now = new Date();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        toDy.set("creator",userId);
        toDy.set("createtime",sysCurrentTime);
        toDy.set("modifier",userId);
        toDy.set("modifytime",sysCurrentTime);
        // codeRule
        Long org = fromDy.getLong("org.id");
        String orgId = (org==null)?null:String.valueOf(org);
        // An empty recontractno, or the literal text "null", makes the code rule generate a
        // number, and otherwise the bill's number is reused.
        if (HRStringUtils.isEmpty(fromDy.getString("recontractno")) || "null".equals(fromDy.getString("recontractno"))){
            applyNum = CodeRuleServiceHelper.getNumber("hlcs_laborcontractsource", toDy, orgId);
        }else {
            applyNum = fromDy.getString("recontractno");
        }
        toDy.set("number",applyNum);
        toDy.set("person",fromDy.get("person"));
        toDy.set("employee",fromDy.get("employee"));
        toDy.set("org",fromDy.get("org"));
        toDy.set("startdate",fromDy.get("restartdate"));
        toDy.set("enddate",fromDy.get("reenddate"));
        // 签订日期
        toDy.set("signdate",now);
        // 在原签订次数基础上加1
        toDy.set("signcount",fromDy.getInt("oldsigncount") + 1);
        toDy.set("limittype",fromDy.get("relimittype"));
        toDy.set("limit",fromDy.get("relimit"));
        toDy.set("partya",fromDy.get("partya"));
        // 合同属性 设定默认值为是
        toDy.set("isfulltime",true);
        //合同状态
        String contractStatus = fromDy.getString("constatus");
        // Copies constatus as is, including "-3", unlike setContractFile, which stores "-3" as
        // "2".
        toDy.set("status",contractStatus);
        //新合同状态
        toDy.set("newstatus","2");
        // 合同来源
        toDy.set("sourcestate","2");
        //甲方信息
        toDy.set("address",fromDy.get("address"));
        toDy.set("telephone",fromDy.get("telephone"));
        toDy.set("postcode",fromDy.get("postcode"));
        toDy.set("fax",fromDy.get("fax"));
        toDy.set("enterprise",fromDy.get("enterprise"));
        toDy.set("partyunitleader",fromDy.get("partyunitleader"));
        //乙方信息
        toDy.set("phonenumber",fromDy.get("phonenumber"));
        toDy.set("email",fromDy.get("email"));
        toDy.set("homeaddress",fromDy.get("homeaddress"));
        toDy.set("homepostcode",fromDy.get("homepostcode"));
        toDy.set("credentialstype",fromDy.get("credentialstype"));
        toDy.set("cardnumber",fromDy.get("cardnumber"));
        toDy.set("personnumber",fromDy.get("personnumber"));
        toDy.set("personname",fromDy.get("personname"));
        // 来源续签单据
        toDy.set("sourcebill",fromDy.get("id"));
        // 岗位 头像
        toDy.set("position",fromDy.get("position"));
        toDy.set("headsculpture",fromDy.get("headsculpture"));
        // 二开页面单据 设定关联旧合同id字段
        toDy.set("sourcecontract",fromDy.getLong("oldcon"));
        toDy.set("adminorg",fromDy.get("adminorg"));
        toDy.set("company",fromDy.get("company"));
        toDy.set("job",fromDy.get("job"));
        toDy.set("hrbu",fromDy.get("hrbu"));
        toDy.set("affiliateadminorg",fromDy.get("affiliateadminorg"));
        toDy.set("ermanfileid",fromDy.get("ermanfileid"));
        toDy.set("ermanfilevid",fromDy.get("ermanfilevid"));
        toDy.set("empgroup",fromDy.get("empgroup"));
        // 被抚养人
        toDy.set("dependency",fromDy.get("dependency"));
        toDy.set("dependencytype",fromDy.get("dependencytype"));
        return applyNum;
    }


}
