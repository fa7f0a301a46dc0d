// Stand-in for the engine's licence look-up: the user holds no licence groups.
package kd.ai.gai.core.util;

import java.util.Collections;
import java.util.List;

public class GaiLicenseUtils {
    public static List<String> getUserBLG(long userId) { return Collections.emptyList(); }
}
