/*
 * Runs the connector end to end against one HostRunner, which is started once with both servers on
 * free ports and is shared by every HTTP test. The install test instead builds fresh host contexts
 * of its own. Each client that logs in gets its own cookie jar, so sessions never leak between
 * tests. A test that changes the shared settings restores them before it returns.
 */
package runner;

import static org.junit.jupiter.api.Assertions.*;

import info.magnolia.connector.sso.oic.settings.OICSettings;
import info.magnolia.module.InstallContext;
import info.magnolia.wechat.setup.WechatConnectorVersionHandler;

import java.io.*;
import java.net.*;
import java.net.http.*;
import java.util.*;

import org.junit.jupiter.api.*;

class HostRunnerTest {

    /**
     * Holds what is written to System.err while the host starts, where the simple logger writes,
     * so the module-start line can be checked later.
     */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static HostRunner host;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets each server take a free port; the tests read the real site address from
        // host.site.getURI().
        System.setProperty("site.port", "0");
        System.setProperty("wechat.port", "0");
        final PrintStream err = System.err;
        // System.err is swapped only around construction, which includes module start, and is
        // restored right after, so later output still reaches the console.
        System.setErr(new PrintStream(log, true));
        host = new HostRunner();
        System.setErr(err);
    }

    @AfterAll
    static void stop() throws Exception {
        // Stopping the site also stops its handler tree, so HostRunner.doStop runs and stops the
        // module and WechatServer.
        host.site.stop();
    }

    @Test
    void runnerStartsTheModuleThatTheDescriptorNames() {
        assertTrue(log.toString().contains("WechatConnectorModule - Module started!"));
    }

    @Test
    void installImportsEachFileAndUpdateRunsTheSameTasks() throws Exception {
        final var versionHandler = new WechatConnectorVersionHandler();
        // A null fromVersion means a fresh install, which in DefaultModuleVersionHandler runs only
        // the extra install tasks.
        final InstallContext installed = HostRunner.install(versionHandler, HostRunner.hostContext(), null);
        assertNotNull(installed.getNode("usergroups", "/wechat-sso-default", false));
        assertNotNull(installed.getNode("website", "/travel/members/wechat", false));
        // Key order is checked: SSOConnector must land after Basic and before Form,
        // admincentral-sso after travel-demo-pur, and public-sso after form.
        assertEquals(List.of("Basic", "SSOConnector", "Form"), List.copyOf(installed.getNode("config", "/server/filters/login/loginHandlers", false).keySet()));
        assertEquals(List.of("travel-demo-pur", "admincentral-sso", "form", "public-sso"),
                List.copyOf(installed.getNode("config", "/server/filters/securityCallback/clientCallbacks", false).keySet()));

        final InstallContext withoutMembers = HostRunner.hostContext();
        // Clearing /travel removes /travel/members, so the members page must be skipped while the
        // dam folder is still imported.
        withoutMembers.getNode("website", "/travel", false).clear();
        assertNull(HostRunner.install(versionHandler, withoutMembers, null).getNode("website", "/travel/members", false));
        assertNotNull(withoutMembers.getNode("dam", "/wechat", false));

        // Updating from 0.9 must give the same trees as the fresh install in all five workspaces.
        final InstallContext updated = HostRunner.install(versionHandler, HostRunner.hostContext(), "0.9");
        for (String workspace : List.of("config", "dam", "usergroups", "userroles", "website")) {
            assertEquals(installed.getNode(workspace, "/", false), updated.getNode(workspace, "/", false));
        }
    }

    @Test
    void wechatUserFillsTheProfileFormUntilLogout() throws Exception {
        // Following redirects, the client goes from the site's login page to WechatServer, then to
        // the callback and back to redirect_uri. WechatServer turns nickname and city into the
        // profile, so the page shows a user starting with o and those two fields.
        final HttpClient client = client();
        final String page = get(client, wechatLogin("Alice&city=Shanghai")).body();
        assertTrue(page.matches("user: o\\S+\nnickname: Alice\ncity: Shanghai\ncountry: \n"), page);
        // Logging out drops the session, so the anonymous user is shown and the form echoes only
        // this request's parameters.
        assertEquals("user: anonymous\nnickname: Bob\ncity: \ncountry: \n", get(client, host.site.getURI() + "?mgnlLogout=true&nickname=Bob").body());
    }

    @Test
    void refusedLoginsFail() throws Exception {
        // Redirects are not followed here, so each hop's Location can be fetched by hand.
        final var carol = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        final String wechat = get(carol, wechatLogin("Carol")).headers().firstValue("Location").orElseThrow();
        final String callback = get(carol, wechat).headers().firstValue("Location").orElseThrow();
        // This refused attempt must not use up the code: the same callback still succeeds two
        // requests later.
        assertEquals(401, get(carol, callback + "&error=access_denied").statusCode());
        // A new client has no session cookie from Carol's flow, and the same callback is refused.
        assertEquals(401, get(client(), callback).statusCode());
        assertEquals(200, get(carol, callback).statusCode());
        // The successful exchange has already removed the code from WechatServer, so replaying the
        // callback fails.
        assertEquals(401, get(carol, callback).statusCode());
        assertTrue(get(carol, callback + "&mgnlLogout=true").body().startsWith("user: anonymous"));

        final OICSettings settings = (OICSettings) host.ssoConnector.getAuthenticationServices().get("wechatService");
        // With no default group the user has no groups and the login is refused with 403. The
        // group is set back because every test shares this host.
        settings.getUserManagement().setDefaultGroup(null);
        assertEquals(403, get(client(), wechatLogin("Dave")).statusCode());
        settings.getUserManagement().setDefaultGroup("wechat-sso-default");
    }

    private static String wechatLogin(String nickname) {
        // The nickname argument may carry further parameters, as in Alice&city=Shanghai, and
        // WechatServer copies those into the profile too.
        return host.site.getURI() + "travel/members/wechat.html?redirect_uri=" + host.site.getURI() + "&nickname=" + nickname;
    }

    private static HttpClient client() {
        // Each call gets a new cookie jar, and with it a new session.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    private static HttpResponse<String> get(HttpClient client, String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
