// Stand-in of the host platform: its part that runs one operation on bills, as when a user clicks it.
package host;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * Arguments: the data file, the entity, the operation key, the plug-in class, then the bills:
 * ids of stored rows (loaded with the fields the plug-in prepares), or one JSON file of bills as a
 * form hands them over. Prints each message and the outcome per bill, and writes the data file
 * back only when the operation succeeded.
 */
public class RunOperation {

    public static void main(String[] args) throws Exception {
        if (!run(args)) {
            System.exit(1);
        }
    }

    public static boolean run(String... args) throws Exception {
        File dataFile = new File(args[0]);
        String entity = args[1];
        String opKey = args[2];
        HostStore store = HostStore.load(dataFile);
        AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(args[3]).newInstance();
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugIn.onPreparePropertys(prepare);
        Map<DynamicObject, String> bills = loadBills(store, entity, prepare.getFieldKeys(),
                Arrays.copyOfRange(args, 4, args.length));
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        plugIn.onAddValidators(addValidators);
        List<DynamicObject> in = new ArrayList<>(bills.keySet());
        try {
            for (HRDataBaseValidator validator : addValidators.getValidators()) {
                ExtendedDataEntity[] entities = in.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
                validator.initialize(entities, opKey, entity);
                validator.validate();
                validator.getMessages().forEach((dataEntity, texts) -> {
                    texts.forEach(text -> System.out.println(bills.get(dataEntity.getDataEntity()) + ": " + text.trim()));
                    in.remove(dataEntity.getDataEntity());
                });
            }
            if (in.isEmpty()) {
                throw new KDBizException("no bill left");
            }
            DynamicObject[] dataEntities = in.toArray(new DynamicObject[0]);
            for (DynamicObject bill : dataEntities) {
                if (bill.getLong("id") == 0L) {
                    bill.set("id", store.newId());
                }
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, dataEntities);
            plugIn.beginOperationTransaction(begin);
            if (begin.isCancelOperation()) {
                throw new KDBizException("the plug-in cancelled the operation");
            }
            if ("delete".equals(opKey)) {
                in.forEach(bill -> store.rows(entity).remove(bill.getLong("id")));
            } else {
                new HRBaseServiceHelper(entity).save(dataEntities);
            }
            plugIn.endOperationTransaction(new EndOperationTransactionArgs(dataEntities));
        } catch (KDBizException e) {
            bills.forEach((bill, label) -> System.out.println(label + ": " + (in.contains(bill) ? "failed" : "refused")));
            System.out.println(opKey + " failed: " + e.getMessage().trim());
            return false;
        }
        bills.forEach((bill, label) -> System.out.println(label + ": "
                + (in.contains(bill) ? "done (id " + bill.getLong("id") + ")" : "refused")));
        store.write(dataFile);
        System.out.println(opKey + " succeeded: " + dataFile + " written");
        return true;
    }

    /**
     * The bills with their labels: stored rows by id with the prepared fields, or the bills of a
     * JSON file whole.
     */
    @SuppressWarnings("unchecked")
    private static Map<DynamicObject, String> loadBills(HostStore store, String entity, List<String> fieldKeys,
                                                        String[] bills) throws Exception {
        Map<DynamicObject, String> loaded = new LinkedHashMap<>();
        if (bills.length == 1 && bills[0].endsWith(".json")) {
            Object json = new ObjectMapper().readValue(new File(bills[0]), Object.class);
            List<Map<String, Object>> forms = json instanceof List ? (List) json : Arrays.asList((Map<String, Object>) json);
            for (Map<String, Object> form : forms) {
                DynamicObject bill = HostStore.toRow(entity, form);
                bill.getDataEntityState().setFromDatabase(store.rows(entity).containsKey(bill.getLong("id")));
                loaded.put(bill, "bill " + (bill.getLong("id") == 0L ? "new #" + (loaded.size() + 1) : bill.getLong("id")));
            }
            return loaded;
        }
        for (String id : bills) {
            DynamicObject bill = new HRBaseServiceHelper(entity).queryOne(String.join(",", fieldKeys),
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(id))});
            if (bill == null) {
                throw new IllegalArgumentException("no " + entity + " with id " + id);
            }
            loaded.put(bill, "bill " + id);
        }
        return loaded;
    }
}
