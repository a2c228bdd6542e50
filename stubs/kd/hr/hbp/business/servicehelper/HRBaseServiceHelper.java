// Stand-in of the host platform: reads and writes one entity's rows in the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.HostStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Rows handed out are copies: nothing reaches the store until it is saved or updated.
 */
public class HRBaseServiceHelper {

    private final String entity;

    public HRBaseServiceHelper(String entity) {
        this.entity = entity;
    }

    private Map<Long, DynamicObject> stored() {
        return HostStore.get().rows(entity);
    }

    private List<DynamicObject> find(QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : stored().values()) {
            boolean match = true;
            for (QFilter filter : filters) {
                match = match && (filter == null || filter.test(row));
            }
            if (match) {
                DynamicObject copy = row.copy();
                copy.getDataEntityState().setFromDatabase(true);
                found.add(copy);
            }
        }
        return found;
    }

    /**
     * The matching rows with their id and those of the listed fields they hold; a dotted field
     * brings its whole reference.
     */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        List<DynamicObject> found = find(filters);
        DynamicObject[] result = new DynamicObject[found.size()];
        for (int i = 0; i < result.length; i++) {
            DynamicObject row = found.get(i);
            result[i] = generateEmptyDynamicObject();
            result[i].getDataEntityState().setFromDatabase(true);
            result[i].set("id", row.get("id"));
            for (String field : fields.split(",")) {
                String name = field.trim().split("\\.")[0];
                if (row.getValues().containsKey(name)) {
                    result[i].set(name, row.get(name));
                }
            }
        }
        return result;
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] found = query(fields, filters);
        return found.length > 0 ? found[0] : null;
    }

    public DynamicObject queryOne(QFilter[] filters) {
        List<DynamicObject> found = find(filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return find(filters).toArray(new DynamicObject[0]);
    }

    /**
     * The stored rows with these ids, in the order of the ids; ids not stored are left out.
     */
    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object id : ids) {
            found.addAll(find(new QFilter[]{new QFilter("id", "=", id)}));
        }
        return found.toArray(new DynamicObject[0]);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne(new QFilter[]{filter});
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new DynamicObjectType(entity));
    }

    /**
     * Writes each row's properties onto the stored row with its id, or stores it anew, with a new
     * id when it has none. Nulls are skipped.
     */
    public void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            if (row == null) {
                continue;
            }
            if (row.getLong("id") == 0L) {
                row.set("id", HostStore.get().newId());
            }
            write(row);
        }
    }

    /**
     * Writes the row's properties onto the stored row with its id, storing it anew when none is.
     */
    private void write(DynamicObject row) {
        DynamicObject target = stored().computeIfAbsent(row.getLong("id"), id -> generateEmptyDynamicObject());
        row.copy().getValues().forEach(target::set);
    }

    public Object saveOne(DynamicObject row) {
        save(new DynamicObject[]{row});
        return row;
    }

    /**
     * Writes each row's properties onto the stored row with its id; rows not stored are skipped.
     */
    public DynamicObject[] update(DynamicObject[] rows) {
        List<DynamicObject> updated = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (row != null && stored().containsKey(row.getLong("id"))) {
                write(row);
                updated.add(row);
            }
        }
        return updated.toArray(new DynamicObject[0]);
    }

    public void updateOne(DynamicObject row) {
        update(new DynamicObject[]{row});
    }
}
