/*
 * Updates the sign status of the selected bills inside the operation transaction. It sets each
 * bill to "2" when the operation key is "comfirmsign" and to "1" for any other key, and stamps the
 * current user and time as modifier and modifytime.
 */
package kd.hr.hlcs.opplugin.web.sign;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class SignBillSignStatusOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Only these three fields are written, so only they are added to the loaded properties.
        fieldKeys.add("signstatus");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String opKey = e.getOperationKey();
        DynamicObject[] dys = e.getDataEntities();
        String signStatus = "1";
        // The key must match "comfirmsign" exactly as spelled; any other key that reaches this
        // plugin resets bills to "1".
        if("comfirmsign".equals(opKey)){
            signStatus = "2";
        }
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // One timestamp is shared by every bill in the batch.
        Date sysCurrentTime = new Date();
        for(DynamicObject dy : dys){
            dy.set("signstatus", signStatus);
            dy.set("modifier", userId);
            dy.set("modifytime", sysCurrentTime);
        }
    }
}
