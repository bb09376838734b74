package kd.epm.epbs.formplugin.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

/** EPM base module replacement: a plug-in of a sub page, held by a main page (its parent form). */
public interface SubPage {
    void dealMsg(CommandParam com);

    /** Sends a command to the main page: each of its MainPage plug-ins dispatches it. */
    default void sendMsg(IFormView view, CommandParam com) {
        IFormView main = view.getParentView();
        if (main instanceof FormView) {
            for (Object plugin : ((FormView) main).getPlugins()) {
                if (plugin instanceof MainPage) {
                    ((MainPage) plugin).disPatchMsg(main, com);
                }
            }
        }
    }
}
