/*
 * Handles the bar_query operation on renewal bills by sending, or refusing to send, a reminder
 * about the renewal intention inquiry. For each bill, opQueryValidate decides from the inquiry
 * result and audit status whether a reminder is allowed, and otherwise adds a message.
 * sendAskUrgeMessage loads the bill's hlcs_querymessage record, enforces a one-day interval
 * between repeat reminders, retracts the previous message and sends a new one through sendMessage.
 * After a send it saves the new message id on that record, and updateRegularListById marks the
 * bill as reminded. Bills that pass the check therefore trigger message sends and database updates
 * during validation itself.
 */
package kd.hr.hlcs.opplugin.web.renew.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 续签单据操作校验
 */
public class RenewBillValidator extends HRDataBaseValidator {

    /**审批中/已审核/暂存/已提交状态*/
    private final static Set<String> DURING_STATUS_LIST = new HashSet<String>(4) {
        {
            // 暂存
            add("A");
            // 已提交
            add("B");
            // 审核中
            add("D");
            // 已审核
            add("G");
        }
    };
    /**后缀*/
    public static final String SUFFIX ="/";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = getOperateKey();
        // Only the bar_query key is checked; every other operation key passes with no message.
        switch (operateKey) {
            case "bar_query":
                opQueryValidate(dataEntities);
                break;
            default:
                break;
        }
    }
    /**
     * 校验：
     1.当旧合同数据且反馈结果为未签、签，且审批状态为暂存、待提交、审核中、审核完成、未确认状态的，可提醒操作；
     2.当旧合同数据没有记录或反馈结果为“签”，或审批状态不在“暂存、待提交、审核中、审核完成、未确认状态”的，抛错
     3.上次发送提醒大于24小时的才能再次发送


     * @param dataEntities 数据库操作的DataEntity
     */
    private void opQueryValidate(ExtendedDataEntity[] dataEntities) {
        // Each bill is judged on its own, so a message on one bill does not stop reminders for the
        // others.
        for (ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // 反馈结果是否签
            String quiryResult = dynamicObject.getString("quiryresult");
            // 审核状态,续签单据的审核状态
            String auditStatus = dynamicObject.getString("auditstatus");
            // 反馈结果,标签，和续签单据一致
            String conStatus = dynamicObject.getString("constatus");

            // Only inquiry results "1" and "3" allow a reminder; "3" also changes the wording and
            // the mobile page later.
            boolean notReceiveYet = HRStringUtils.equals("1", quiryResult) || HRStringUtils.equals("3", quiryResult);
            // && binds tighter than ||, so this reads "status in the set" OR ("C" AND constatus
            // "0"). Status "C" counts only when constatus is "0".
            boolean isDuring = DURING_STATUS_LIST.contains(auditStatus) || HRStringUtils.equals("C", auditStatus)
                    && HRStringUtils.equals("0", conStatus);

            // A blank or "0" inquiry result is tested first, so such bills get this message
            // whatever their audit status.
            if (HRStringUtils.isEmpty(quiryResult) || "0".equals(quiryResult)) {
                addMessage(dataEntity,
                        ResManager.loadKDString("该人员未发起意向征询，不可发起征询提醒", "RenewBillValidator_0",
                                "hr-hlcs-opplugin", new Object[0]));
            } else if (notReceiveYet && isDuring) {
                // The bill's own id links it to its hlcs_querymessage record. A false result means
                // a repeat reminder was already sent within the last day.
                boolean isUrge = sendAskUrgeMessage(dynamicObject.get("id"), quiryResult);
                if (!isUrge) {
                    addMessage(dataEntity,
                            ResManager.loadKDString("征询提醒已经发送，请不要在一天之内多次发送。", "RenewBillValidator_2",
                                    "hr-hlcs-opplugin", new Object[0]));
                }
            } else {
                // This branch is reached when the result is something other than blank, "0", "1"
                // or "3", or when isDuring is false. For example, result "1" with status "C" and
                // constatus "1" lands here.
                addMessage(dataEntity,
                        ResManager.loadKDString(
                                "只可向征询结果未反馈且审批状态为暂存/已提交/待重新提交/审批中/审批通过未生效的单据发送催办",
                                "RenewBillValidator_3", "hr-hlcs-opplugin", new Object[0]));
            }

        }
    }

    /**
     * Returns false without sending when a reminder was already sent and the last change was under
     * a day ago. Otherwise it replaces the previous message and returns true.
     */
    private boolean sendAskUrgeMessage(Object rowId, String quiryResult) {

        HRBaseServiceHelper askPersonHelper = new HRBaseServiceHelper("hlcs_querymessage");
        QFilter idFilter = new QFilter("renewbill", "=", rowId);
        QFilter[] filters = {idFilter};
        String select = "id,person,message,leader,creator,createtime,modifier,modifytime,oldlimit";

        // 人员姓名
        DynamicObject askPersonObj = askPersonHelper.queryOne(select, filters);
        String personName = askPersonObj.getString("person.name");
        // 主键id
        String pkId = askPersonObj.get("id").toString();
        // 旧消息id
        Long msgId = askPersonObj.getLong("message");
        // 创建时间
        Date createTime = askPersonObj.getDate("createtime");
        // 修改时间
        Date modifyTime = askPersonObj.getDate("modifytime");
        // 首次提醒标识
        int oldLimit = askPersonObj.getInt("oldlimit");
        // 设置修改人为当前用户
        askPersonObj.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        // 设置修改时间
        askPersonObj.set("modifytime", new Date());
        // 当前时间
        Date nowTime = new Date();
        // The interval is measured from the record's last modification, or from its creation if it
        // was never modified.
        if (modifyTime == null) {
            modifyTime = createTime;
        }
        // 计算两个时间之间的时长
        long diffTime = HRDateTimeUtils.dateDiff(modifyTime, nowTime);
        // 如果上次发送提醒距离现在没有超过一天，而且已经提醒过，则返回
        if (diffTime < 86400000L && 1 == oldLimit) {
            // The one-day limit applies only once oldlimit is 1, so the first reminder can go out
            // at any time. Returning here skips updateOne, so the modifier and modifytime just set
            // on the object are not stored, and the interval keeps counting from the last real
            // change.
            return false;
        }
        // 撤回[撤回消息]
        MessageCenterServiceHelper.retractMessage(msgId);

        // The default wording asks the recipient for feedback on the named person's renewal
        // intention inquiry.
        String title =
                ResManager.loadKDString("请尽快反馈", "RenewBillValidator_4", "hr-hlcs-opplugin", new Object[0]) + personName
                        + ResManager.loadKDString("的续签意向征询，您的意见很重要！", "RenewBillValidator_5", "hr-hlcs-opplugin",
                        new Object[0]);
        String content = ResManager.loadKDString("关于", "RenewBillValidator_6", "hr-hlcs-opplugin", new Object[0])
                + personName + ResManager.loadKDString("续签意向征询情况，请进行评价！", "RenewBillValidator_7", "hr-hlcs-opplugin",
                new Object[0]);
        // The desktop link opens the hlcs_querymessage form for this record by its primary key.
        String contentUrl = UrlService.getDomainContextUrl() + "/?formId=hlcs_querymessage&formPkId=" + pkId;
        String mobPageValue = "hlcs_querymessage_mob";
        // The recipient is the record's leader, not the current user.
        Long userId = askPersonObj.getLong("leader.id");
        String tag = ResManager.loadKDString("续签意向征询", "RenewBillValidator_8", "hr-hlcs-opplugin", new Object[0]);
        // Inquiry result "3" replaces the title and content with self-evaluation wording and
        // points the mobile link at a different page. The desktop link and the tag stay the same.
        if (HRStringUtils.equals("3", quiryResult)) {
			title = ResManager.loadKDString("续签意向征询评价，请注意查看！", "RenewBillValidator_9",
                    "hr-hlcs-opplugin", new Object[0]);
			content = ResManager.loadKDString("请进行自我评价！", "RenewBillValidator_10", "hr-hlcs-opplugin",
                    new Object[0]);
            mobPageValue = "hlcs_quertpermsg_mob";
        }
        // 发送及返回
        long messageId = sendMessage(pkId, title, content, contentUrl, userId, tag, mobPageValue);
        // 更新
        askPersonObj.set("message", messageId);
        // 已提醒标识置为1
        askPersonObj.set("oldlimit", 1);
        // Stores the new message id and the oldlimit flag that subjects later sends to the one-day
        // limit. It also stores the modifier and modify time stamped earlier, which become the
        // start of the next interval.
        askPersonHelper.updateOne(askPersonObj);

        // 更新中间表
        updateRegularListById(rowId);
        // True is returned only after the message, the query record and the renewal bill have all
        // been updated.
        return true;
    }

    /**
     * 发送消息到信息中心
     *
     * @param pkId       单据id
     * @param title      发送的标题
     * @param content    内容
     * @param contentUrl 在云之家跳转的页面url
     * @param userId     发送到人的实体id
     * @param tag        标签
     * @return long
     */
    private long sendMessage(String pkId, String title, String content, String contentUrl, Long userId, String tag,
                             String mobPageValue) {
        // 微信地址作为菜单点击的时候的页面展示地址；手机端跳转的页面依赖于开启云之家免登入
        String client = UrlService.getDomainContextUrl();
        StringBuilder mobUrl = new StringBuilder(client);
        // A separator is added only when the trimmed context URL lacks a trailing slash. This
        // keeps the integration path from fusing with the last segment and avoids a double slash.
        if (!client.trim().endsWith(SUFFIX)){
            mobUrl.append(SUFFIX);
        }
        // The mobile link passes mobPageValue as mb_formId and the record id as formPkId.
        mobUrl.append("integration/yzjShareOpen.do?").append("mb_formId=").append(mobPageValue).append("&formPkId=")
                .append(pkId);

        MessageInfo messageInfo = new MessageInfo();
        // 消息的类型
        messageInfo.setType("message");
        // title
        messageInfo.setTitle(title);
        // 内容
        messageInfo.setContent(content);
        // contentUrl
        messageInfo.setContentUrl(contentUrl);
        // mobUrl
        messageInfo.setMobContentUrl(mobUrl.toString());
        // 设置userid
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        // The leader id is the single recipient and is also set as the sender just below.
        messageInfo.setUserIds(userIds);
        // SenderId
        messageInfo.setSenderId(userId);
        // SendTime
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        // EntityNumber
        messageInfo.setEntityNumber("hlcs_querymessage");
        // PubaccNumber
        messageInfo.setPubaccNumber("flowassist");
        // Operation
        messageInfo.setOperation("edit");
        // Tag
        messageInfo.setTag(tag);

        // Returns the id assigned by the message center. sendAskUrgeMessage stores it so that the
        // next reminder can retract this one.
        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Marks the hlcs_renewsinglebill row with this id as reminded by setting isremind to "1" and
     * stamping remindtime with the current time. It loads only id and those two fields, then
     * writes the one row back.
     */
    public static void updateRegularListById(Object rowId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_renewsinglebill");
        DynamicObject renewBill = helper.queryOne("id,isremind,remindtime", new QFilter[] {new QFilter("id", "=", rowId)});
        renewBill.set("isremind", "1");
        renewBill.set("remindtime", new Date());
        helper.updateOne(renewBill);
    }

}
