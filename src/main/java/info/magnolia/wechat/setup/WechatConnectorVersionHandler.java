/*
 * Builds the setup tasks that wire a WeChat login into the SSO, login, logout and
 * security-callback configuration, and that import the pages, groups, roles and assets it needs.
 * updateTo_1_0 builds one task list. That list is used for a fresh install through
 * getExtraInstallTasks and for the version 1.0 delta registered in the constructor, so both paths
 * apply the same steps. Most steps are wrapped so that they run only when their target parent node
 * already exists.
 */
package info.magnolia.wechat.setup;

import info.magnolia.module.DefaultModuleVersionHandler;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.BootstrapSingleResource;
import info.magnolia.module.delta.BootstrapSingleResourceAndOrderAfter;
import info.magnolia.module.delta.DeltaBuilder;
import info.magnolia.module.delta.NodeExistsDelegateTask;
import info.magnolia.module.delta.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the bootstrap tasks of the wechat-connector module, both on install and on update to 1.0.
 */
public class WechatConnectorVersionHandler extends DefaultModuleVersionHandler {

    public WechatConnectorVersionHandler() {
        // Registering this delta means an update to version 1.0 runs the same tasks as a fresh
        // install.
        register(DeltaBuilder.update("1.0", "")
                        .addTasks(updateTo_1_0())
        );
    }

    @Override
    protected List<Task> getExtraInstallTasks(InstallContext installContext) {
        // The install path adds nothing beyond the 1.0 tasks and returns a new list on each call.
        final ArrayList<Task> tasks = new ArrayList<>();

        tasks.addAll(updateTo_1_0());

        return tasks;
    }

    /**
     * Each call builds fresh task instances, and the tasks run in the order they are added.
     */
    private List<Task> updateTo_1_0() {
        final ArrayList<Task> tasks = new ArrayList<>();

        // The delegate runs its bootstrap only if the given path exists in the config workspace.
        // If the path is absent, this step is skipped.
        tasks.add(new NodeExistsDelegateTask("Add wechatService to sso-connector/config/authenticationServices"
                , "", "config", "/modules/sso-connector/config/authenticationServices"
                , new BootstrapSingleResource("", "", "/mgnl-bootstrap/wechat-connector/config.modules.sso-connector.config.authenticationServices.wechatService.xml")
        ));

        // The imported handler is placed directly after the existing sibling named Basic, which
        // fixes its position among the login handlers.
        tasks.add(new NodeExistsDelegateTask("Add SSOConnector to /server/filters/login/loginHandlers"
                , "", "config", "/server/filters/login/loginHandlers"
                , new BootstrapSingleResourceAndOrderAfter("", "", "/mgnl-bootstrap/wechat-connector/config.server.filters.login.loginHandlers.SSOConnector.xml", "Basic")
        ));


        tasks.add(new NodeExistsDelegateTask("Update config.server.filters.logout with new class info.magnolia.cms.security.auth.logout.SSOLogoutFilter"
                , "", "config", "/server/filters/logout"
                , new BootstrapSingleResource("", "", "/mgnl-bootstrap/wechat-connector/config.server.filters.logout.xml")
        ));

        // This callback is ordered right after the sibling travel-demo-pur. The next one is
        // ordered after form.
        tasks.add(new NodeExistsDelegateTask("Add admincentral-sso to securityCallback/clientCallbacks"
                , "", "config", "/server/filters/securityCallback/clientCallbacks"
                , new BootstrapSingleResourceAndOrderAfter("", "", "/mgnl-bootstrap/wechat-connector/config.server.filters.securityCallback.clientCallbacks.admincentral-sso.xml", "travel-demo-pur")
        ));

        tasks.add(new NodeExistsDelegateTask("Add public-sso to securityCallback/clientCallbacks"
                , "", "config", "/server/filters/securityCallback/clientCallbacks"
                , new BootstrapSingleResourceAndOrderAfter("", "", "/mgnl-bootstrap/wechat-connector/config.server.filters.securityCallback.clientCallbacks.public-sso.xml", "form")
        ));


        // This import and the three after it have no existence check, so they run whenever the
        // task list runs.
        tasks.add(new BootstrapSingleResource("Add wechat logo to Dam", "", "/mgnl-bootstrap/wechat-connector/dam.wechat.xml"));

        tasks.add(new BootstrapSingleResource("Add virtualUriMappings to wechat-connector module", "", "/mgnl-bootstrap/wechat-connector/config.modules.wechat-connector.virtualUriMappings.yaml"));

        tasks.add(new BootstrapSingleResource("Add wechat-sso-default to Usergroups", "", "/mgnl-bootstrap/wechat-connector/usergroups.wechat-sso-default.yaml"));
        tasks.add(new BootstrapSingleResource("Add wechat-sso-default to Userroles", "", "/mgnl-bootstrap/wechat-connector/userroles.wechat-sso-default.yaml"));

        // Both member pages depend on /travel/members existing in the website workspace. If it is
        // missing, neither page is imported.
        tasks.add(new NodeExistsDelegateTask("Add wechat page to website/members"
                , "", "website", "/travel/members"
                , new BootstrapSingleResource("", "", "/mgnl-bootstrap/wechat-connector/website.travel.members.wechat.xml")
        ));
        tasks.add(new NodeExistsDelegateTask("Add wechat profile page to website/members"
                , "", "website", "/travel/members"
                , new BootstrapSingleResource("", "", "/mgnl-bootstrap/wechat-connector/website.travel.members.wechat-profile.xml")
        ));

        return tasks;
    }

}
