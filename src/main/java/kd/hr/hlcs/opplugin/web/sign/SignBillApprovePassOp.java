/*
 * Handles approval of sign bills in two phases that run in a fixed order. Before the transaction,
 * it resolves each bill's person number to a person id and an active employee id, and attaches an
 * employment relation file id and vid to the bill. It also marks the bill signed and audited and
 * derives a contract status from the entry flag and the start and end dates. After the
 * transaction, it numbers and updates the bills, then reloads them. From the reloaded bills it
 * saves labor contract source records, whose generated numbers become the contract numbers of the
 * contract history records pushed to the personnel archive. Each archive record is tied to a sign
 * event and then effected.
 */
package kd.hr.hlcs.opplugin.web.sign;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hlcs.business.service.ERFileAndContractRelService;
import kd.hr.hlcs.opplugin.web.sign.validator.SignBillValidator;

public class SignBillApprovePassOp extends AbstractOperationServicePlugIn {

    /**
     * Strategy value written into every sign event that generateEvent creates.
     */
    private static final String STRATEGY_SIGN = "1060";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the bill fields that beginOperationTransaction reads or writes to the properties
        // loaded for this operation.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("auditstatus");
        fieldKeys.add("personnumber");
        fieldKeys.add("personname");
        fieldKeys.add("person");
        fieldKeys.add("employee");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        fieldKeys.add("contractstatus");
        fieldKeys.add("signstatus");
        fieldKeys.add("isentry");
        fieldKeys.add("ermanfileid");
        fieldKeys.add("ermanfilevid");
        fieldKeys.add("org");
        fieldKeys.add("auditor");
        fieldKeys.add("auditdate");
        fieldKeys.add("eventeffectdate");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        // Every bill passes SignBillValidator before either transaction callback runs.
        e.addValidator(new SignBillValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dys = e.getDataEntities();
        List<String> personNums = new ArrayList<>();
        List<Long> noErFileIdPersons = new ArrayList<>();
        // Bills with an empty person number are left out here and skipped again in the main loop,
        // so they receive no person, employee or status changes.
        for(DynamicObject dy : dys){
            String personNum = dy.getString("personnumber");
            if(!HRStringUtils.isEmpty(personNum)){
                personNums.add(personNum);
            }
        }
        HRBaseServiceHelper help = new HRBaseServiceHelper("hers_personhis");
        QFilter filter = new QFilter("number", "in", personNums);
        QFilter[] filters = {filter};
        // The history row's "bo" value serves as the person id from here on. The batch fails only
        // when no number matches at all; a single unmatched number just yields a null person id
        // later.
        DynamicObject[] personDys = help.query("id,number,bo", filters);
        if(personDys == null || personDys.length<1){
            throw new KDBizException(ResManager.loadKDString("人员信息数据错误", "SignBillApprovePassOp_0", "hr-hlcs-opplugin", new Object[0]));
        }
        List<Long> perIds = new ArrayList<>(personDys.length);
        Map<String, Long> numIdsMap = new HashMap<>(personDys.length);
        // If two rows share a number, the later one wins in numIdsMap, and perIds may then hold
        // the same person twice.
        for(DynamicObject perDy : personDys){
            Long perId = perDy.getLong("bo");
            String perNum = perDy.getString("number");
            perIds.add(perDy.getLong("bo"));
            numIdsMap.put(perNum,perId);
        }
        help = new HRBaseServiceHelper("hers_employee");
        filter = new QFilter("person","in",perIds);
        // Only employees with businessstatus "1" are used; if a person has several, the last one
        // returned overwrites the earlier ones in empIdsMap.
        filter.and(new QFilter("businessstatus", "=", "1"));
        filters = new QFilter[]{filter};
        DynamicObject[] employeeDys = help.query("id,person.id", filters);
        if(employeeDys == null || employeeDys.length<1){
            throw new KDBizException(ResManager.loadKDString("人员信息数据错误,请联系系统管理员处理", "SignBillApprovePassOp_1", "hr-hlcs-opplugin", new Object[0]));
        }
        Map<Long, Long> empIdsMap = new HashMap<>(employeeDys.length);
        for(DynamicObject empDy : employeeDys){
            Long empId = empDy.getLong("id");
            Long perId = empDy.getLong("person.id");
            empIdsMap.put(perId, empId);
        }
        // A single timestamp is used for every bill, so all start-date and expiry checks in the
        // batch compare against the same instant.
        Date now = new Date();
        // Each value is cast to a map with "id" and "vid" keys at the lookup below; persons
        // without an entry are collected for the fallback search further down.
        Map<Long, Object> erFileMap = ERFileAndContractRelService.getInstance().getERFileRel(perIds);
        for(DynamicObject dy : dys){
            String isEntry = dy.getString("isentry");
            String personNum = dy.getString("personnumber");
            if(HRStringUtils.isEmpty(personNum)){
                continue;
            }
            // An unmatched number gives a null perId; empIdsMap.get(null) then returns null, so
            // both person and employee are cleared on the bill.
            Long perId = numIdsMap.get(personNum);
            Long empId = empIdsMap.get(perId);
            dy.set("person",perId);
            dy.set("employee",empId);
            Map<String, Object> erFileSubMap = (Map<String, Object>)erFileMap.get(perId);
            if(erFileSubMap != null){
                dy.set("ermanfileid", erFileSubMap.get("id"));
                dy.set("ermanfilevid",erFileSubMap.get("vid"));
            }else{
                //没有关联的人事业务数据
                noErFileIdPersons.add(perId);
            }
            // These statuses are set before the start-date check, but a missing start date throws
            // and aborts the whole batch.
            dy.set("signstatus", "1");
            dy.set("billstatus", "C");
            dy.set("auditstatus", "C");

            // The start date is cut to midnight, so a bill starting today counts as started. For
            // example, a start of today at 00:00 is not after 10:00 now, so an entry bill gets
            // status "1" with effect date now; a start of tomorrow gives "0".
            Date startDate = HRDateTimeUtils.truncateDate(dy.getDate("startdate"));
            Date endDate = dy.getDate("enddate");
            if(startDate == null){
                throw new KDBizException(ResManager.loadKDString("合同开始日期为空", "SignBillApprovePassOp_2", "hr-hlcs-opplugin", new Object[0]));
            }
            // The entry flag may arrive as "true" or "1"; any other value is treated as not
            // entered and always gives "0".
            if("true".equals(isEntry) || "1".equals(isEntry)){
                if(!startDate.after(now)){
                    dy.set("contractstatus", "1");
                    dy.set("eventeffectdate", now);
                }else{
                    dy.set("contractstatus", "0");
                }
            }else{
                dy.set("contractstatus", "0");
            }
            // This is checked last so that expiry overrides "1" as well. The end date's own day
            // still counts, so only an end date before today expires the contract.
            if(endDate != null && endDate.before(HRDateTimeUtils.truncateDate(now))){
                //已过期
                dy.set("contractstatus", "-3");
            }
        }

        // The fallback lookup runs only when at least one person had no relation in erFileMap.
        if(noErFileIdPersons.size() < 1){
        	return;
        }
        Map<Long, DynamicObject> erFileDyMap = this.getErFileInfo(noErFileIdPersons);
        for(DynamicObject dy : dys){
            // The person field was set from a Long above, but it may read back as either a
            // DynamicObject or a Long, so both forms are handled. For any other type, personId
            // stays 0.
            Object personObj = dy.get("person");
            if(personObj == null){
                continue;
            }
            Long personId = 0L;
            if(personObj instanceof DynamicObject){
                personId = ((DynamicObject)personObj).getLong("id");
            }else if(personObj instanceof Long){
                personId = (Long)personObj;
            }
            // This loop visits every bill, but erFileDyMap only holds persons from
            // noErFileIdPersons, so bills already given a relation are not touched.
            DynamicObject erFileDy = erFileDyMap.get(personId);
            if(erFileDy == null){
                continue;
            }
            Long erFileId = erFileDy.getLong("id");
            Long erFileVid = erFileDy.getLong("vid");
            dy.set("ermanfileid", erFileId);
            dy.set("ermanfilevid",erFileVid);
        }
    }

    /**
     * Searches the employment relation files of the given persons, restricted to the fixed labor
     * relation type class and status values below, and keeps one file per person. Returns an empty
     * map for a null or empty list, or when nothing matches.
     */
    private Map<Long, DynamicObject> getErFileInfo(List<Long> noErFileIdPersons){
        Map<Long, DynamicObject> erFileDy = new HashMap<>();
        if(noErFileIdPersons == null || noErFileIdPersons.size()<1){
            return erFileDy;
        }
        HRBaseServiceHelper help = new HRBaseServiceHelper("hers_ermanfile");
        QFilter filter = new QFilter("person","in",noErFileIdPersons);
        filter.and(new QFilter("filetype.laborreltype.laborreltypecls", "=", 1010L));
        filter.and(new QFilter("filetype.laborreltype.labrelstatusprd", "=", 1020L));
        QFilter[] filters = {filter};
        DynamicObject[] erFileDys = help.query("id,vid,person.id,createtime", filters);
        if(erFileDys == null || erFileDys.length<1){
            return erFileDy;
        }
        for(DynamicObject dy : erFileDys){
            Long personId = dy.getLong("person.id");
            
            // Keeps the file with the latest createtime for each person, whatever order the rows
            // arrive in. For example, rows created at 09:00 and 11:00 leave the 11:00 row. If
            // either createtime is null, the row already stored is kept.
            DynamicObject erFile = erFileDy.get(personId);
            if(erFile == null) {
                // 如果erFile为空,则直接给erFileDy填充值
                erFileDy.put(personId, dy);
                continue;
            }
            // 如果erFile不为空,则判断createtime
            Date erFileDate = erFile.getDate("createtime");
            Date dyDate = dy.getDate("createtime");
            if (dyDate == null || erFileDate == null) {
                continue;
            }
            if (dyDate.after(erFileDate)) {
                // 如果当前关系的创建时间更新,则使用当前关系覆盖
                erFileDy.put(personId, dy);
            }
        }
        return erFileDy;
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs after beginOperationTransaction has set person, employee, relation ids and contract
        // status, which the sync steps below read from the reloaded bills.
        DynamicObject[] dys =  e.getDataEntities();
        if(dys == null || dys.length<1){
            return;
        }
        List<Long> billIds = new ArrayList<>(dys.length);
        for(DynamicObject dy : dys){
            Long id = dy.getLong("id");
            billIds.add(id);
            Long org = dy.getLong("org.id");
            String orgId = org == null ? null: String.valueOf(org);
            // Each bill gets a fresh number from the code rule, scoped to its org id, or to null
            // when the bill has no org. Any earlier billno is replaced.
            dy.set("billno", CodeRuleServiceHelper.getNumber("hlcs_signbillsingle", dy, orgId));
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hlcs_signbillsingle");
        hrBaseServiceHelper.update(dys);
        QFilter filter = new QFilter("id","in",billIds);
        QFilter[] filters = {filter};
        // Bills are reloaded after the update so the sync steps work on the stored values, not on
        // the in-memory entities.
        DynamicObject[] signBills = hrBaseServiceHelper.loadDynamicObjectArray(filters);

        // Contract source records must be saved first, because their numbers become the contract
        // numbers of the archive records.
        Map<Long, String> contractNumMap = syncContractInfo(signBills);

        syncContractFile(signBills, contractNumMap);

    }

    /**
     * Builds one contract history record per bill and adds them all in a single addNewPersonFile
     * call. Each record is then effected separately with its own event id. The effect calls come
     * after the add because they refer to records created by it.
     */
    private void syncContractFile(DynamicObject[] signBills, Map<Long, String> contractNumMap){
        if(signBills == null || signBills.length<1){
            return;
        }

        DynamicObject[] contractInfos = new DynamicObject[signBills.length];
        HRBaseServiceHelper help = new HRBaseServiceHelper("hers_empcontracthis");
        int i = 0;
        Map<Long, Long> eventIdMap = new HashMap<>(signBills.length);
        for(DynamicObject dy : signBills){
            long billId = dy.getLong("id");
            DynamicObject contractDy = help.generateEmptyDynamicObject();
            setContractFile(dy, contractDy);
            contractDy.set("contractnumber",contractNumMap.get(billId));
            //注册签署事件
            long eventId = getEventId(billId);
            if(eventId == 0) {
                eventId = generateEvent(billId);
            }
            contractDy.set("ce",eventId);
            eventIdMap.put(billId,eventId);
            contractInfos[i] = contractDy;
            i++;
        }
        Map<String, DynamicObject[]> map = new HashMap<>();
        map.put("hers_empcontracthis", contractInfos);
        HRMServiceHelper.invokeHRService("hers", "IHERSService", "addNewPersonFile", new Object[]{map});

        for(DynamicObject dy : signBills) {
            long billId = dy.getLong("id");
            // Every bill got an event id in the first loop, so this lookup does not return null
            // before unboxing.
            long eventId = eventIdMap.get(billId);
            HRMServiceHelper.invokeHRService("hers", "IHERSService", "effectPersonFile", new Object[]{"hers_empcontracthis", eventId});
        }
    }

    /**
     * Copies bill values into a contract history record and stamps the current user as creator and
     * modifier. The contract type is fixed at 1010, and the pretermination date mirrors the end
     * date.
     */
    private void setContractFile(DynamicObject fromDy, DynamicObject toDy){
        Date now = new Date();
        /*creator	创建人
createtime	创建时间
modifier	修改人
modifytime	修改时间*/

        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        toDy.set("creator", userId);
        toDy.set("createtime", sysCurrentTime);
        toDy.set("modifier", userId);
        toDy.set("modifytime",sysCurrentTime);

        toDy.set("person", fromDy.get("person"));
        toDy.set("employee", fromDy.get("employee"));
        //startdate	合同开始日期
        toDy.set("startdate",fromDy.get("startdate"));
        //enddate	合同结束日期
        toDy.set("enddate", fromDy.get("enddate"));
        //signdate	签订日期
        toDy.set("signdate", now);
        //contracttype	合同类型
        toDy.set("contracttype", 1010L);
        //preterminationdate	预终止日期
        toDy.set("preterminationdate",fromDy.get("enddate"));
        //contractterm	合同期限
        toDy.set("contractterm",fromDy.get("limittype"));
        //partya	甲方签署主体
        toDy.set("partya",fromDy.get("partya"));
        toDy.set("orderlabortype","0");
        //length	期限长度
        toDy.set("length",fromDy.get("limit"));

        String perprobationUnit = fromDy.getString("perprobationtime");
        int probationperiod = fromDy.getInt("probationperiod");
        // The bill's probation period and unit are converted to a single length by
        // calculateProbation.
        BigDecimal probationLength = calculateProbation(perprobationUnit,probationperiod);
        //probationlength	试用期长度
        toDy.set("probationlength",probationLength);
        toDy.set("isprobation",fromDy.get("isprobation"));
        toDy.set("islatest", true);
        //status	合同状态，单据的已过期(-3)对应档案的"2"

        String contractStatus = fromDy.getString("contractstatus");
        String status = null;
        if("-3".equals(contractStatus)){
            status = "2";
        }else {
            // Statuses other than "-3", such as "0" and "1", are copied unchanged.
            status = contractStatus;
        }
        toDy.set("status",status);
    }

    /**
     * Converts a probation period into a length. Unit "2" divides by 4 and unit "3" divides by 30,
     * keeping one decimal place with rounding mode 0, which rounds away from zero. For example, 7
     * with unit "2" gives 1.75, stored as 1.8; 40 with unit "3" gives 1.33…, stored as 1.4. Any
     * other unit returns the period unchanged, and an empty unit returns zero.
     */
    private BigDecimal calculateProbation(String perprobationUnit, int probationperiod) {
        BigDecimal result = BigDecimal.ZERO;
        if(HRStringUtils.isEmpty(perprobationUnit)){
            return result;
        }
        BigDecimal temp = BigDecimal.valueOf(probationperiod);
        if("2".equals(perprobationUnit)){
            //周
            result = temp.divide(BigDecimal.valueOf(4),1,0);
        }else if("3".equals(perprobationUnit)){
            //天
            result = temp.divide(BigDecimal.valueOf(30),1,0);
        }else{
            result = temp;
        }
        return result;
    }

    /**
     * Returns the id of the event registered for the given sign bill.
     *
     * @param billId the id of the sign bill
     * @return the event id, or 0 if no event exists
     */
  public long getEventId(long billId) {
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hlcs_signbillevent");
    QFilter entityFilter = new QFilter("sourceentity", "=", "hlcs_signbillsingle");
    QFilter billFilter = new QFilter("sourcebill", "=", billId);
    DynamicObject eventDy = serviceHelper.queryOne(new QFilter[] { entityFilter, billFilter });
    if (null == eventDy) {
      return 0L;
    }
    return eventDy.getLong("id");
  }

  /**
   * Saves a new sign event linked to the bill, with fixed app, entity, class, status and strategy
   * values, and returns the id from the saved object.
   */
  private static long generateEvent(long billId) {
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hlcs_signbillevent");
    DynamicObject eventDy = serviceHelper.generateEmptyDynamicObject();
    eventDy.set("sourceapp", "hlcs");
    eventDy.set("sourceentity", "hlcs_signbillsingle");
    eventDy.set("sourcebill", billId);
    eventDy.set("eventcls", "A");
    eventDy.set("status", "1");
    eventDy.set("strategy", STRATEGY_SIGN);
    return ((DynamicObject)serviceHelper.saveOne(eventDy)).getLong("id");
  }

    /**
     * Creates one contract source record per non-null bill, saves them together, then links them
     * through contractSignRel. Returns each bill id mapped to the number generated for its record.
     */
    private Map<Long, String> syncContractInfo(DynamicObject[] signBills){
        Map<Long, String> contractNumMap = new HashMap<>();
        if(signBills == null || signBills.length<1){
            return contractNumMap;
        }
        DynamicObject[] contractInfos = new DynamicObject[signBills.length];
        int i = 0;
        HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_laborcontractsource");
        for(DynamicObject dy : signBills){
            if(dy != null){
                DynamicObject contractDy = help.generateEmptyDynamicObject();
                String contractNum = setProValue(dy, contractDy);
                contractInfos[i] = contractDy;
                contractNumMap.put(dy.getLong("id"),contractNum);
                i++;
            }
        }
        help.save(contractInfos);
        ERFileAndContractRelService.getInstance().contractSignRel(contractInfos);
        return contractNumMap;
    }

    /**
     * Copies the bill into a contract source record and returns the code-rule number assigned to
     * it. The number is generated from toDy after only the audit fields are set.
     */
    private String setProValue(DynamicObject fromDy, DynamicObject toDy){
        String applyNum = null;
        Date now = new Date();

        Boolean isprobation = (Boolean) fromDy.get("isprobation");
        /*creator	创建人
        createtime	创建时间
        modifier	修改人
        modifytime	修改时间*/

        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        toDy.set("creator", userId);
        toDy.set("createtime", sysCurrentTime);
        toDy.set("modifier", userId);
        toDy.set("modifytime", sysCurrentTime);

        Long org = fromDy.getLong("org.id");
        String orgId = org == null ? null: String.valueOf(org);
        applyNum = CodeRuleServiceHelper.getNumber("hlcs_laborcontractsource", toDy, orgId);//生成编码

        toDy.set("number", applyNum);
        toDy.set("person", fromDy.get("person"));
        toDy.set("employee", fromDy.get("employee"));
        toDy.set("org", fromDy.get("org"));
        //startdate	合同开始日期
        toDy.set("startdate",fromDy.get("startdate"));
        //enddate	合同结束日期
        toDy.set("enddate", fromDy.get("enddate"));
         //signdate	签订日期
        toDy.set("signdate", now);
        // A new signing always starts with a sign count of 1.
        toDy.set("signcount", 1);
        //limittype	合同期限
        toDy.set("limittype", fromDy.get("limittype"));
        //limit	期限长度
        toDy.set("limit", fromDy.get("limit"));
        //partya	甲方签署主体
        toDy.set("partya", fromDy.get("partya"));
        //isfulltime	是否全日制
        toDy.set("isfulltime", fromDy.get("isfulltime"));
        //status	合同状态
        String contractStatus = fromDy.getString("contractstatus");
        // The raw bill status is copied here, including "-3", unlike the archive record, where
        // "-3" becomes "2".
        toDy.set("status", contractStatus);
        // newstatus and sourcestate are fixed at "1" for every record created here.
        toDy.set("newstatus", "1");
        toDy.set("sourcestate", "1");
        //address	通信地址
        toDy.set("address", fromDy.get("address"));
        //telephone	联系电话
        toDy.set("telephone", fromDy.get("telephone"));
        //postcode	邮编
        toDy.set("postcode", fromDy.get("postcode"));
        //fax	传真
        toDy.set("fax", fromDy.get("fax"));
        toDy.set("enterprise", fromDy.get("enterprise"));

        toDy.set("partyunitleader", fromDy.get("partyunitleader"));
        toDy.set("phonenumber", fromDy.get("phonenumber"));
        //email	邮箱
        toDy.set("email", fromDy.get("email"));
        //homeaddress	家庭地址
        toDy.set("homeaddress", fromDy.get("homeaddress"));
        toDy.set("homepostcode", fromDy.get("homepostcode"));
        //position	岗位
        toDy.set("position", fromDy.get("position"));
        //company	公司
        toDy.set("company", fromDy.get("company"));
        //adminorg	行政组织
        toDy.set("adminorg", fromDy.get("adminorg"));
        //job	职位
        toDy.set("job", fromDy.get("job"));

        //headsculpture	头像
        toDy.set("headsculpture", fromDy.get("headsculpture"));
        toDy.set("isprobation", isprobation);
        // Probation dates are copied only when the bill has probation.
        if(isprobation){
            toDy.set("probationstartdate",fromDy.get("probationstartdate"));
            toDy.set("probationenddate",fromDy.get("probationenddate"));
        }
        //perprobationtime	试用期单位
        toDy.set("perprobationtime", fromDy.get("perprobationtime"));
        //probationperiod	试用期长度

        toDy.set("probationperiod", fromDy.get("probationperiod"));
        toDy.set("isconfidence", fromDy.get("isconfidence"));
        toDy.set("isintellectual", fromDy.get("isintellectual"));
        toDy.set("isprotocol", fromDy.get("isprotocol"));
        //personnumber	工号
        toDy.set("personnumber", fromDy.get("personnumber"));
        //personname	员工姓名
        toDy.set("personname", fromDy.get("personname"));
        //credentialstype	证件类型
        toDy.set("credentialstype", fromDy.get("credentialstype"));
        //cardnumber	证件号码
        toDy.set("cardnumber", fromDy.get("cardnumber"));
        //sourcebill	来源单据
        toDy.set("sourcebill", fromDy.get("id"));
        toDy.set("hrbu", fromDy.get("hrbu"));
        toDy.set("affiliateadminorg", fromDy.get("affiliateadminorg"));
        toDy.set("dependency", fromDy.get("dependency"));
        toDy.set("dependencytype", fromDy.get("dependencytype"));
        toDy.set("ermanfileid", fromDy.get("ermanfileid"));
        toDy.set("ermanfilevid", fromDy.get("ermanfilevid"));
        toDy.set("empgroup", fromDy.get("empgroup"));
        // Records created here are always marked as not coming from a renewal bill.
        toDy.set("isrenewbill", "0");
        return applyNum;
    }
}
