// Stand-in for the host platform's save service over the in-memory tables.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Tables;

public class SaveServiceHelper {
    public static void update(DynamicObject row) { Tables.save(row); }
}
