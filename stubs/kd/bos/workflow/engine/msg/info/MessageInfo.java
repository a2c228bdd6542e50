// Stand-in of the host platform: a message for the message centre, its fields by name.
package kd.bos.workflow.engine.msg.info;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageInfo {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setType(String type) {
        fields.put("type", type);
    }

    public void setTitle(String title) {
        fields.put("title", title);
    }

    public void setContent(String content) {
        fields.put("content", content);
    }

    public void setContentUrl(String contentUrl) {
        fields.put("contentUrl", contentUrl);
    }

    public void setMobContentUrl(String mobContentUrl) {
        fields.put("mobContentUrl", mobContentUrl);
    }

    public void setUserIds(List<Long> userIds) {
        fields.put("userIds", userIds);
    }

    public void setSenderId(Long senderId) {
        fields.put("senderId", senderId);
    }

    public void setSendTime(Date sendTime) {
        fields.put("sendTime", sendTime);
    }

    public void setEntityNumber(String entityNumber) {
        fields.put("entityNumber", entityNumber);
    }

    public void setPubaccNumber(String pubaccNumber) {
        fields.put("pubaccNumber", pubaccNumber);
    }

    public void setOperation(String operation) {
        fields.put("operation", operation);
    }

    public void setTag(String tag) {
        fields.put("tag", tag);
    }
}
