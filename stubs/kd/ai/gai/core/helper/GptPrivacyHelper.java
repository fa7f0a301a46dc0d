// Stand-in for the engine's privacy agreement look-up (gai_privacy rows).
package kd.ai.gai.core.helper;

import kd.ai.gai.core.engine.Context;
import kd.bos.orm.Tables;
import kd.bos.orm.query.QFilter;

public class GptPrivacyHelper {
    public static boolean isUserAgreeNewByClient(long userId, Context context) {
        return Tables.query("gai_privacy", new QFilter("user", "=", userId)).stream().anyMatch(r -> r.getBoolean("agree"));
    }
}
