// Stand-in for the host platform's permission service, reading the host's "perm" rows
// (user, app, entity, item).
package kd.bos.servicehelper.permission;

import kd.bos.orm.Tables;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    public static boolean hasViewPermission(long userId, String appId, String entity) {
        return checkPermission(userId, appId, entity, "view");
    }

    public static boolean checkPermission(long userId, String appId, String entity, String item) {
        return !Tables.query("perm", new QFilter("user", "=", userId), new QFilter("app", "=", appId),
                new QFilter("entity", "=", entity), new QFilter("item", "=", item)).isEmpty();
    }
}
