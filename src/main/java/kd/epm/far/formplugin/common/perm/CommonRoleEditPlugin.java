/*
 * Base role edit plugin built on the platform's RoleEditNewPlugin. It listens to the tbmain
 * toolbar, hides the org-to-user-group toolbar item after each data bind, and stops the
 * administrator role of the current application from being disabled.
 */
package kd.epm.far.formplugin.common.perm;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.permission.formplugin.plugin.RoleEditNewPlugin;
import kd.epm.far.business.common.perm.FarFunPermissionHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.formplugin.common.util.RolePermUtils;

public abstract class CommonRoleEditPlugin extends RoleEditNewPlugin {

    private static final String ID = "id";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(Boolean.FALSE, "baritem_org2usrgrp");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The operate key is read from the source.operateKey entry of the var map. The application
        // is found from the form's app id, and the edited role id is compared with that
        // application's entry in APP2ADMINROLEID. On a match the operation is cancelled first, and
        // then RolePermUtils.throwAdQryProhibitDisable is called for that application.
        if (Objects.equals(e.getVarMap().get("source.operateKey"), "disable")) {
            ApplicationTypeEnum app = ApplicationTypeEnum
                .getEnumByNumber(this.getView().getFormShowParameter().getAppId());
            if (Objects.equals(FarFunPermissionHelper.APP2ADMINROLEID.get(app), getModel().getValue("id"))) {
                e.setCancel(Boolean.TRUE);
                RolePermUtils.throwAdQryProhibitDisable(app);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    protected abstract String getPageNumber();

}
