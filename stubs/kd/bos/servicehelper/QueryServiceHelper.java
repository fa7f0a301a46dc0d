// Stand-in for the host platform's query service over the in-memory tables.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Tables;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = Tables.query(entity, filters);
        return rows.isEmpty() ? null : Tables.copy(rows.get(0), fields);
    }
}
