// Stand-in for the host platform's workflow service: records the flowchart opening in the page's view.
package kd.bos.servicehelper.workflow;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.OpenStyle;
import kd.bos.mvc.SessionManager;

public class WorkflowServiceHelper {
    public static void viewFlowchart(String pageId, String billPkId, OpenStyle openStyle) {
        Map<String, Object> action = new HashMap<>();
        action.put("viewFlowchart", billPkId);
        action.put("showType", openStyle.getShowType());
        SessionManager.getCurrent().getView(pageId).getActionResult().add(action);
    }
}
