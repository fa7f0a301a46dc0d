// Stand-in for the host platform's server-side form view.
package kd.bos.form;

import java.util.List;

public interface IFormView {
    void showTipNotification(String tip);

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IFormView getMainView();

    String getPageId();

    List<Object> getActionResult();
}
