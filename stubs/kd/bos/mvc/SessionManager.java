// Stand-in for the host platform's session: one view per page id, recording its actions and tips
// (queued actions last for one request; show parameters stay).
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() { return CURRENT; }

    public IFormView getView(String pageId) { return pageId == null ? null : views.computeIfAbsent(pageId, View::new); }

    public IFormView getViewNoPlugin(String pageId) { return getView(pageId); }

    public void clear() { views.clear(); }

    /** A new request: the actions that views queued in the one before are dropped. */
    public void newRequest() { views.values().forEach(view -> view.getActionResult().clear()); }

    private static class View implements IFormView {
        private final String pageId;
        private final FormShowParameter showParameter = new FormShowParameter();
        private final List<Object> actions = Collections.synchronizedList(new ArrayList<>());

        View(String pageId) { this.pageId = pageId; }

        @Override
        public void showTipNotification(String tip) {
            System.out.println("tip " + pageId + " " + tip);
            actions.add(Collections.singletonMap("showTipNotification", tip));
        }

        @Override
        public FormShowParameter getFormShowParameter() { return showParameter; }

        @Override
        public IFormView getParentView() {
            String parent = showParameter.getParentPageId();
            return parent == null ? getMainView() : CURRENT.getView(parent);
        }

        @Override
        public IFormView getMainView() {
            String root = showParameter.getRootPageId();
            return root == null || root.equals(pageId) ? this : CURRENT.getView(root);
        }

        @Override
        public String getPageId() { return pageId; }

        @Override
        public List<Object> getActionResult() { return actions; }
    }
}
