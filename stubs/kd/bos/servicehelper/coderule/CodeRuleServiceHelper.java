// Stand-in of the host platform: the code rule, a counter per entity kept with the store.
package kd.bos.servicehelper.coderule;

import host.HostStore;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    /**
     * A new number on every call, unique per entity: the entity's name and its counter.
     */
    public static String getNumber(String entity, DynamicObject row, String orgId) {
        // This stub ignores row and orgId, while the platform's code rule can draw on both.
        return String.format("%s-%06d", entity, HostStore.get().nextNumber(entity));
    }
}
