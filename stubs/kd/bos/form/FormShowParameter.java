// Stand-in for the host platform's show parameters of a view.
package kd.bos.form;

public class FormShowParameter {
    private final OpenStyle openStyle = new OpenStyle();
    private String parentPageId;
    private String appId;
    private String rootPageId;

    public OpenStyle getOpenStyle() { return openStyle; }

    public String getParentPageId() { return parentPageId; }

    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }

    public String getAppId() { return appId; }

    public void setAppId(String appId) { this.appId = appId; }

    public String getRootPageId() { return rootPageId; }

    public void setRootPageId(String rootPageId) { this.rootPageId = rootPageId; }
}
