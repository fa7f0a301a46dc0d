// Stand-in for the host platform's app metadata cache, read from the host's "bos_app" rows.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Tables;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appIdOrNumber) {
        for (DynamicObject app : Tables.rows("bos_app")) {
            if (appIdOrNumber.equals(app.getString("id")) || appIdOrNumber.equals(app.getString("number"))) {
                return new AppInfo(app.getString("id"), app.getString("number"));
            }
        }
        return null;
    }
}
