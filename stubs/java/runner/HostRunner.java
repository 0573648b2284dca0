// Host runner standing in for Magnolia and, in WechatServer, for WeChat.
package runner;

import info.magnolia.cms.security.*;
import info.magnolia.cms.security.auth.login.*;
import info.magnolia.connector.sso.SSOConnector;
import info.magnolia.connector.sso.util.UserAccountUtils;
import info.magnolia.context.*;
import info.magnolia.module.*;
import info.magnolia.module.delta.Task;
import info.magnolia.module.form.templates.components.FormModel;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.*;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.*;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.w3c.dom.Document;
import org.yaml.snakeyaml.Yaml;

public class HostRunner extends AbstractHandler {

    static {
        System.setProperty("org.slf4j.simpleLogger.log.info.magnolia", "info");
        System.setProperty("org.slf4j.simpleLogger.log.info.magnolia.wechat", "debug");
    }

    private static final String SERVICE = "/modules/sso-connector/config/authenticationServices/wechatService";
    private static final String FORM = "/travel/members/wechat-profile/form";
    private static final String APP_ID = "wx0demo0app0id";
    private static final String APP_SECRET = "demo-app-secret";

    final InstallContext installContext = hostContext();
    final SSOConnector ssoConnector = new SSOConnector();
    final WechatServer wechat = new WechatServer(Integer.getInteger("wechat.port", 8091));
    final String wechatUrl = wechat.getServer().getURI().toString();
    final Server site = new Server(new InetSocketAddress("localhost", Integer.getInteger("site.port", 8080)));
    private final ModuleLifecycle module;
    private final LoginHandler loginHandler;
    private final FormModel formModel;

    public static void main(String[] args) throws Exception {
        new HostRunner().site.setStopAtShutdown(true);
    }

    // Host nodes: those the install checks and orders after, and a later login handler
    static InstallContext hostContext() {
        final InstallContext context = new InstallContext();
        context.getNode("config", "/modules/sso-connector/config/authenticationServices", true);
        for (String path : List.of("login/loginHandlers/Basic", "login/loginHandlers/Form", "logout", "securityCallback/clientCallbacks/travel-demo-pur", "securityCallback/clientCallbacks/form")) {
            context.getNode("config", "/server/filters/" + path, true);
        }
        context.getNode("website", "/travel/members", true);
        return context;
    }

    static InstallContext install(DefaultModuleVersionHandler versionHandler, InstallContext context, String fromVersion) throws Exception {
        for (Task task : versionHandler.getTasks(context, fromVersion)) {
            task.execute(context);
        }
        return context;
    }

    HostRunner() throws Exception {
        final Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getClass().getResourceAsStream("/META-INF/magnolia/wechat-connector.xml"));
        module = (ModuleLifecycle) create(descriptor.getElementsByTagName("class").item(0).getTextContent());
        install((DefaultModuleVersionHandler) create(descriptor.getElementsByTagName("versionHandler").item(0).getTextContent()), installContext, null);
        module.start(null);

        // The site's settings, at the WeChat stand-in
        installContext.getNode("config", SERVICE, false).putAll(Map.of("apiKey", APP_ID, "apiSecret", APP_SECRET, "userInfoUrl", wechatUrl + "sns/userinfo"));
        installContext.getNode("config", SERVICE + "/api", false).put("accessTokenEndpoint", wechatUrl + "sns/oauth2/access_token");
        ssoConnector.getAuthenticationServices().put("wechatService", bean(installContext.getNode("config", SERVICE, false), Object.class));
        loginHandler = (LoginHandler) Class.forName((String) installContext.getNode("config", "/server/filters/login/loginHandlers/SSOConnector", false).get("class"))
                .getConstructor(SecuritySupport.class, SSOConnector.class, UserAccountUtils.class).newInstance(new SecuritySupport(), ssoConnector, new UserAccountUtils());

        final String template = (String) installContext.getNode("website", FORM, false).get("mgnl:template");
        final Map<String, String> definition = new Yaml().load(getClass().getResourceAsStream("/" + template.replace(":", "/templates/") + ".yaml"));
        final Constructor<?> model = Class.forName(definition.get("modelClass")).getDeclaredConstructors()[0];
        model.setAccessible(true);
        formModel = (FormModel) model.newInstance(null, null, null, null);

        final SessionHandler sessions = new SessionHandler();
        sessions.setHandler(this);
        site.setHandler(sessions);
        site.start();
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
        baseRequest.setHandled(true);
        final LoginResult result = loginHandler.handle(request, response);
        if (result.getStatus() == LoginResult.STATUS_FAILED) {
            if (response.getStatus() == HttpServletResponse.SC_OK) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
            return;
        } else if (result.getStatus() == LoginResult.STATUS_SUCCEEDED) {
            request.getSession().setAttribute("user", result.getSubject().getPrincipals(User.class).iterator().next());
        } else if (request.getParameter("mgnlLogout") != null) {
            request.getSession().invalidate();
        } else if (target.endsWith("/wechat.html")) {
            // The WeChat login page: to WeChat, with a state kept in the session
            final String state = UUID.randomUUID().toString();
            request.getSession().setAttribute("state", state);
            response.sendRedirect(wechatUrl + "connect/qrconnect?appid=" + APP_ID + "&state=" + state + "&" + request.getQueryString());
            return;
        }
        final User user = (User) Objects.requireNonNullElse(request.getSession().getAttribute("user"), new User("anonymous", Map.of(), List.of()));
        MgnlContext.setInstance(new WebContext(request, user));
        response.setContentType("text/plain;charset=utf-8");
        response.getWriter().println("user: " + user.getName());
        for (Map.Entry<String, Object> field : installContext.getNode("website", FORM, false).entrySet()) {
            if (field.getValue() instanceof Map) {
                final var formField = formModel.getFormField(field.getKey());
                response.getWriter().println(field.getKey() + ": " + Objects.toString(formField == null ? null : formField.getValue(), ""));
            }
        }
    }

    @Override
    protected void doStop() throws Exception {
        module.stop(null);
        wechat.getServer().stop();
        super.doStop();
    }

    private static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className.trim()).getConstructor().newInstance();
    }

    // Magnolia's node2bean
    private static Object bean(Map<String, Object> node, Class<?> type) throws ReflectiveOperationException {
        // Unlike node2bean, values reach the setters unconverted, and a nested map always becomes
        // a bean of its class entry or of the setter's parameter type. A text value on a setter
        // that takes neither String nor Object therefore makes invoke throw.
        final Object bean = create((String) node.getOrDefault("class", type.getName()));
        for (Method setter : bean.getClass().getMethods()) {
            final Object value = node.get(StringUtils.uncapitalize(StringUtils.removeStart(setter.getName(), "set")));
            if (setter.getName().startsWith("set") && value != null) {
                final Class<?> parameter = setter.getParameterTypes()[0];
                setter.invoke(bean, value instanceof Map ? bean((Map<String, Object>) value, parameter) : value);
            }
        }
        return bean;
    }

    static class WechatServer extends AbstractHandler {

        private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
        private final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();

        WechatServer(int port) throws Exception {
            new Server(new InetSocketAddress("localhost", port)).setHandler(this);
            getServer().start();
        }

        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
            baseRequest.setHandled(true);
            final boolean knownApp = APP_ID.equals(request.getParameter("appid"));
            Object answer = Map.of("errcode", 40013, "errmsg", "invalid appid");
            if (target.equals("/connect/qrconnect") && knownApp) {
                // The user scans the QR code and confirms; the other parameters are its profile
                final Map<String, String> profile = new HashMap<>();
                request.getParameterMap().forEach((name, values) -> profile.put(name, values[0]));
                profile.keySet().removeAll(List.of("appid", "redirect_uri", "state"));
                // WeChat gives each user a distinct openid per app. Here it is a name-based UUID
                // of the app id and nickname, so two logins with the same nickname share one
                // openid.
                profile.put("openid", "o" + UUID.nameUUIDFromBytes((APP_ID + profile.get("nickname")).getBytes()));
                final String code = UUID.randomUUID().toString();
                codes.put(code, profile);
                // WeChat sends the browser back only after the code is scanned on a phone; here
                // the redirect follows at once and passes state through unchanged.
                response.sendRedirect(request.getParameter("redirect_uri") + "?code=" + code + "&state=" + request.getParameter("state"));
                return;
            } else if (target.equals("/sns/oauth2/access_token") && request.getMethod().equals("GET")) {
                // WeChat's token request also carries grant_type, which is not checked here. Codes
                // never expire, but removing one on use lets it serve only one exchange.
                final Map<String, String> user = knownApp && APP_SECRET.equals(request.getParameter("secret")) ? codes.remove(StringUtils.defaultString(request.getParameter("code"))) : null;
                final String token = UUID.randomUUID().toString();
                answer = user == null ? Map.of("errcode", 40029, "errmsg", "invalid appid, secret or code")
                        : Map.of("access_token", token, "expires_in", 7200, "refresh_token", UUID.randomUUID().toString(), "openid", user.get("openid"), "scope", "snsapi_login");
                if (user != null) {
                    tokens.put(token, user);
                }
            } else if (target.equals("/sns/userinfo")) {
                // WeChat's userinfo returns a fixed set of profile fields; this returns every
                // parameter the login request carried, plus openid.
                final Map<String, String> user = tokens.get(StringUtils.defaultString(request.getParameter("access_token")));
                answer = user != null && user.get("openid").equals(request.getParameter("openid")) ? user : Map.of("errcode", 40001, "errmsg", "invalid credential");
            }
            new ObjectMapper().writeValue(response.getOutputStream(), answer);
        }
    }
}
