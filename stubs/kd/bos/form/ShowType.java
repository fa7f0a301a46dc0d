// Stand-in for the host platform's page display modes.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, NewTabPage
}
