// Stand-in of the host platform: the HR apps' base validator, with no rules of its own.
package kd.hr.hbp.opplugin.validator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

/**
 * Each message is recorded against its bill; a bill with a message leaves the operation.
 */
public abstract class HRDataBaseValidator {

    private ExtendedDataEntity[] dataEntities;

    private String operateKey;

    private String entityKey;

    private final Map<ExtendedDataEntity, List<String>> messages = new LinkedHashMap<>();

    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, String entityKey) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.entityKey = entityKey;
    }

    public void validate() {
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public Map<ExtendedDataEntity, List<String>> getMessages() {
        return messages;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        messages.computeIfAbsent(dataEntity, key -> new ArrayList<>()).add(message);
    }

    /**
     * This stub records it exactly as addMessage does, while the platform keeps error and
     * fatal-error levels apart.
     */
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message);
    }
}
