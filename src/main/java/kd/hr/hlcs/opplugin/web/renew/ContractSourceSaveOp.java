/*
 * Links the labor contracts being saved to employee files, then copies each file's employee back
 * onto the contract. Before commit, it goes from the saved contracts' person ids to their primary
 * hers_empposorgrel rows, then to hers_ermanfile rows with status "1", and saves one
 * hlcs_ercontractrel row per file. After commit, it finds each contract's relation row by its
 * contract field. That lookup only succeeds for contracts the first step matched to a file.
 */
package kd.hr.hlcs.opplugin.web.renew;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 劳动合同单据保存时填充劳动合同与二开合同关系单据
 */
public class ContractSourceSaveOp extends HRDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dys = e.getDataEntities();
        // getFieldValues returns one person id per saved entity, duplicates and nulls included,
        // and the query keeps only relations flagged isprimary "1".
        DynamicObject[] empPosRels = getEmpPosRels(getFieldValues(dys, "person.id"));
        // Files are matched on their empposrel field against the relation ids, not on person, and
        // only files with status "1" come back.
        DynamicObject[] erManDys = getErManFile(getFieldValues(empPosRels, "id"));
        // Has one slot per active file. Each relation row built below takes the next slot.
        DynamicObject[] erContracts = new DynamicObject[erManDys.length];
        int i=0;
        //构造劳动合同与二开合同关系数据
        for (DynamicObject erManDy : erManDys) {
            DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("hlcs_ercontractrel"));
            // Reloaded on every pass, with only the name and picture fields, and stored as the
            // creator of each row.
            DynamicObject currentUser = UserServiceHelper.getCurrentUser("name,picturefield");
            //createor
            dynamicObject.set("creator",currentUser);
            dynamicObject.set("createtime",new Date());
            dynamicObject.set("issysgenerate",1);
            dynamicObject.set("erfile",erManDy.get("id"));
            dynamicObject.set("status","1");
            dynamicObject.set("employee",erManDy.get("employee.id"));
            dynamicObject.set("source", "2");
            dynamicObject.set("empposrel",erManDy.get("empposrel.id"));
            // Linear scan. The first saved entity whose person id equals the file's person id
            // supplies the contract, and if none matches, contract stays unset on this row.
            for (DynamicObject dy : dys) {
                if (dy.getLong("person.id")==erManDy.getLong("person.id")){
                    dynamicObject.set("contract",dy.get("id"));
                    break;
                }
            }
            erContracts[i]=dynamicObject;
            i++;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hlcs_ercontractrel");
        // All relation rows are saved in one call from the begin-transaction hook, before
        // endOperationTransaction reads them back.
        serviceHelper.save(erContracts);

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dys = e.getDataEntities();
        // Null or empty input leaves every contract untouched.
        if (dys==null || dys.length<1){
            return;
        }
        DynamicObject[] laborContracts = new DynamicObject[dys.length];

        HRBaseServiceHelper serviceContractHelper = new HRBaseServiceHelper("hlcs_laborcontractsource");
        HRBaseServiceHelper serviceContractRelHelper = new HRBaseServiceHelper("hlcs_ercontractrel");
        int i = 0;
        for (DynamicObject dy : dys) {
            // The saved entity's id is the contract id, used both to reload the contract and to
            // find its relation row.
            Long contractId = (Long) dy.get("id");
            QFilter idContractFilter = new QFilter("id","=",contractId);
            QFilter[] idContractFilterArray = {idContractFilter};
            // Reloads only id and employee, so the update below writes just the employee change.
            DynamicObject laborContractDy = serviceContractHelper.queryOne("id,employee",idContractFilterArray);

            QFilter idContractRelFilter = new QFilter("contract","=",contractId);
            QFilter[] idContractRelFilterArray = {idContractRelFilter};
            // queryOne yields a single relation row even if several files pointed at this
            // contract.
            DynamicObject laborContractRelDy = serviceContractRelHelper.queryOne("id,contract,employee.id",idContractRelFilterArray);
            // Without a relation row the contract's employee is left as loaded, but the contract
            // is still included in the update.
            if (laborContractRelDy!=null){
                Long employeeId = laborContractRelDy.getLong("employee.id");
                laborContractDy.set("employee",employeeId);
            }
            laborContracts[i]=laborContractDy;
            i++;
        }
        // One batch update covering every saved contract, in the order of the data entities.
        serviceContractHelper.update(laborContracts);
    }

    /**
     * Builds an array the same length and order as the input, one value of the given field per
     * object.
     */
    private  Object[] getFieldValues(DynamicObject[] dys, String param) {
        Object[] ids = new Object[dys.length];
        int i=0;
        for (DynamicObject dynamicObject : dys) {
            ids[i++] = dynamicObject.get(param);
        }
        return ids;
    }

    /**
     * Returns id and person of the primary hers_empposorgrel rows for the given persons.
     */
    private  DynamicObject[] getEmpPosRels(Object[] personIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empposorgrel");
        QFilter idFilter = new QFilter("person","in",personIds);
        QFilter isFilter = new QFilter("isprimary","=","1");
        QFilter[] idFilterArray = {idFilter,isFilter};
        return serviceHelper.query("person,id", idFilterArray);
    }

    /**
     * Returns the hers_ermanfile rows with status "1" whose empposrel is one of the given ids.
     */
    private  DynamicObject[] getErManFile(Object[] empPosRelIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_ermanfile");
        QFilter idFilter = new QFilter("empposrel","in",empPosRelIds);
        QFilter statusFilter = new QFilter("status","=","1");
        QFilter[] idFilterArray = {idFilter,statusFilter};
        return serviceHelper.query("person,id,employee,empposrel,postype", idFilterArray);
    }

}
