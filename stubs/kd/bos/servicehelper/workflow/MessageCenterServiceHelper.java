// Stand-in of the host platform: the message centre, its messages kept with the store.
package kd.bos.servicehelper.workflow;

import java.util.LinkedHashMap;
import java.util.Map;

import host.HostStore;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    /**
     * Only stores the message under a new id; no user is notified.
     */
    public static long sendMessage(MessageInfo messageInfo) {
        long id = HostStore.get().newId();
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", id);
        message.putAll(messageInfo.getFields());
        HostStore.get().messages().add(message);
        return id;
    }

    public static void retractMessage(Long messageId) {
        HostStore.get().messages().removeIf(message -> message.get("id").equals(messageId));
    }
}
