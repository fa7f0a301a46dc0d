// Stand-in for the host platform's page opener: records the opening in the view's actions.
package kd.bos.portal.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class OpenPageUtils {
    public static void openApp(String appId, String menuId, Map<String, Object> params, IFormView view) {
        // Records only appId, ignoring menuId and params, instead of opening the app.
        Map<String, Object> action = new HashMap<>();
        action.put("openApp", appId);
        view.getActionResult().add(action);
    }

    public static void openMenu(IFormView view, String menuId, String appId, Map<String, Object> params) {
        Map<String, Object> action = new HashMap<>();
        action.put("openMenu", menuId);
        action.put("appId", appId);
        view.getActionResult().add(action);
    }
}
