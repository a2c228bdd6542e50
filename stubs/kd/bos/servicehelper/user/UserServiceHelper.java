// Stand-in of the host platform: users, the current one the stored bos_user row of the request's user.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class UserServiceHelper {

    public static DynamicObject getCurrentUser(String fields) {
        return new HRBaseServiceHelper("bos_user").queryOne(fields,
                new QFilter[]{new QFilter("id", "=", RequestContext.get().getUserId())});
    }
}
