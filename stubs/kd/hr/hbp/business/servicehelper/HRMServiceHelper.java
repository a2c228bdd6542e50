// Stand-in of the host platform: the employee-records service ("hers", "IHERSService") over the store.
package kd.hr.hbp.business.servicehelper;

import java.util.Map;

import host.HostStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRMServiceHelper {

    /**
     * addNewPersonFile(Map of entity to rows) saves the rows. effectPersonFile(entity, eventId)
     * makes the rows saved under that event (property "ce") current: each becomes its person's
     * row in the entity without the "his" suffix, replacing that person's earlier one.
     */
    @SuppressWarnings("unchecked")
    public static Object invokeHRService(String app, String service, String method, Object[] params) {
        switch (method) {
            case "addNewPersonFile":
                ((Map<String, DynamicObject[]>) params[0]).forEach(
                        (entity, rows) -> new HRBaseServiceHelper(entity).save(rows));
                return null;
            case "effectPersonFile":
                String entity = (String) params[0];
                String currentEntity = entity.replaceAll("his$", "");
                HRBaseServiceHelper current = new HRBaseServiceHelper(currentEntity);
                for (DynamicObject his : new HRBaseServiceHelper(entity).loadDynamicObjectArray(
                        new QFilter[]{new QFilter("ce", "=", params[1])})) {
                    QFilter samePerson = new QFilter("person", "=", his.getLong("person.id"));
                    for (DynamicObject old : current.query("id", new QFilter[]{samePerson})) {
                        HostStore.get().rows(currentEntity).remove(old.getLong("id"));
                    }
                    DynamicObject row = current.generateEmptyDynamicObject();
                    his.getValues().forEach(row::set);
                    row.set("id", null);
                    current.save(new DynamicObject[]{row});
                }
                return null;
            default:
                throw new UnsupportedOperationException(app + "." + service + "." + method);
        }
    }
}
