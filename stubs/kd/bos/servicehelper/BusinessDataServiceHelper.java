// Stand-in for the host platform's record loader over the in-memory tables.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Tables;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return Tables.copy(Tables.find(entity, pk), fields);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        // No cache here: reads the table directly, every field.
        return Tables.copy(Tables.find(entity, pk), null);
    }
}
