// Stand-in for the Microsoft sign-in service (login.microsoftonline.com) and a federated identity provider (ADFS):
// GetUserRealm, the MEX metadata, the WS-Trust STS (2005 and 1.3) that checks the user's password, and the OAuth
// token endpoint (SAML bearer and refresh grants). Its tokens are signed; the EWS and Graph stand-ins check them.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;

/** A stand-in for the sign-in service of one federated user, whose domain's realm points at its own STS. */
public final class SignInStub {
    private static final byte[] KEY = "sign-in stand-in".getBytes(StandardCharsets.UTF_8);
    private static final String TRUST13 = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
    private static final String TRUST2005 = "http://schemas.xmlsoap.org/ws/2005/02/trust";

    private final HttpServer server;
    private final String user;
    private final String password;
    private final int expiresIn;
    private final String trust;

    private SignInStub(HttpServer server, String user, String password, int expiresIn, String trust) {
        this.server = server;
        this.user = user;
        this.password = password;
        this.expiresIn = expiresIn;
        this.trust = trust;
    }

    /**
     * Starts a stand-in on the port (0 picks a free one); its access tokens live expiresIn seconds, and GetUserRealm
     * names its WS-Trust "13" or "2005" endpoint.
     */
    public static SignInStub start(int port, String user, String password, int expiresIn, String trust) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SignInStub stub = new SignInStub(http, user, password, expiresIn, trust);
        http.createContext("/", stub::exchange);
        http.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        int port = 8184;
        String user = "alice@example.com";
        String password = "secret";
        int expires = 3600;
        String trust = "13";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--user": user = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                case "--expires": expires = Integer.parseInt(args[i + 1]); break;
                case "--trust": trust = args[i + 1]; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]
                    + "; use --port n --user u --password p --expires seconds --trust 13|2005");
            }
        }
        SignInStub stub = start(port, user, password, expires, trust);
        System.out.println("Sign-in stand-in listening on " + stub.getUrl());
        System.out.println("OAuthAccessToken=" + issue("access", user, expires) + ";OAuthRefreshToken=" + issue("refresh", user, 86400) + ";");
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A token of the kind (access, refresh, saml) for the user, valid for the seconds; negative: already expired. */
    public static String issue(String kind, String user, int seconds) {
        String claims = base64(kind + "|" + user + "|" + (System.currentTimeMillis() + seconds * 1000L));
        return claims + "." + sign(claims);
    }

    /** The user of a token of the kind that this stand-in signed and that has not expired; null otherwise. */
    public static String check(String token, String kind) {
        int dot = token == null ? -1 : token.indexOf('.');
        if (dot < 0 || !sign(token.substring(0, dot)).equals(token.substring(dot + 1))) {
            return null;
        }
        String[] claims = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8).split("\\|");
        return claims[0].equals(kind) && Long.parseLong(claims[2]) > System.currentTimeMillis() ? claims[1] : null;
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = EwsStub.read(ex.getRequestBody());
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        try {
            if (path.equals("/GetUserRealm.srf")) {
                // GetUserRealm reads login only from a form body, so a GET with ?login=... in the
                // query string is answered as Managed with a Login of null. The real service takes
                // login from the query string.
                EwsStub.send(ex, 200, "text/xml; charset=utf-8", realm(form(body).get("login"), base));
            } else if (path.equals("/adfs/services/trust/mex")) {
                EwsStub.send(ex, 200, "text/xml; charset=utf-8", mex(base));
            } else if (path.matches("/adfs/services/trust/(13|2005)/usernamemixed")) {
                sts(ex, path.contains("/13/"), body, base);
            } else if (path.endsWith("/oauth2/v2.0/token")) {
                token(ex, form(body));
            } else {
                EwsStub.send(ex, 404, "text/plain; charset=utf-8", "Not found: " + path);
            }
        } catch (Exception e) {
            EwsStub.send(ex, 400, "text/plain; charset=utf-8", "Bad request: " + e);
        }
    }

    private String realm(String login, String base) {
        boolean federated = login != null && login.contains("@")
            && login.substring(login.indexOf('@')).equalsIgnoreCase(user.substring(user.indexOf('@')));
        return "<RealmInfo Success=\"true\"><Login>" + login + "</Login><NameSpaceType>" + (federated ? "Federated" : "Managed")
            + "</NameSpaceType><IsFederatedNS>" + federated + "</IsFederatedNS>"
            + (federated ? "<STSAuthURL>" + base + "/adfs/services/trust/" + trust + "/usernamemixed</STSAuthURL><MEXURL>" + base
            + "/adfs/services/trust/mex</MEXURL><CloudInstanceIssuerUri>urn:federation:MicrosoftOnline</CloudInstanceIssuerUri>" : "")
            + "</RealmInfo>";
    }

    private static String mex(String base) {
        StringBuilder wsdl = new StringBuilder("<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\""
            + " xmlns:soap12=\"http://schemas.xmlsoap.org/wsdl/soap12/\">");
        String[][] bindings = { { "2005", "UserNameWSTrustBinding_IWSTrustFeb2005Async", TRUST2005 + "/RST/Issue" },
            { "13", "UserNameWSTrustBinding_IWSTrust13Async", TRUST13 + "/RST/Issue" } };
        for (String[] b : bindings) {
            wsdl.append("<wsdl:binding name=\"").append(b[1]).append("\"><soap12:binding transport=\"http://schemas.xmlsoap.org/soap/http\"/>")
                .append("<wsdl:operation name=\"Issue\"><soap12:operation soapAction=\"").append(b[2]).append("\"/></wsdl:operation></wsdl:binding>");
        }
        wsdl.append("<wsdl:service name=\"SecurityTokenService\">");
        for (String[] b : bindings) {
            wsdl.append("<wsdl:port name=\"").append(b[1]).append("\"><soap12:address location=\"").append(base)
                .append("/adfs/services/trust/").append(b[0]).append("/usernamemixed\"/></wsdl:port>");
        }
        return wsdl.append("</wsdl:service></wsdl:definitions>").toString();
    }

    /** The WS-Trust issue request: the SAML assertion of the user whose password is right, a SOAP fault otherwise. */
    private void sts(HttpExchange ex, boolean v13, String body, String base) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        String ns = v13 ? TRUST13 : TRUST2005;
        String reply;
        if (!body.contains(ns + "/RST/Issue") || doc.getElementsByTagNameNS(ns, "RequestSecurityToken").getLength() == 0) {
            reply = fault("a:ActionNotSupported", "The request is not a WS-Trust " + (v13 ? "1.3" : "2005") + " issue request.");
        } else if (!user.equalsIgnoreCase(text(doc, "Username")) || !password.equals(text(doc, "Password"))) {
            reply = fault("a:FailedAuthentication", "ID3242: The security token could not be authenticated or authorized.");
        } else {
            String rstr = "<t:RequestSecurityTokenResponse><t:RequestedSecurityToken>"
                + "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" MajorVersion=\"1\" MinorVersion=\"1\" AssertionID=\""
                + issue("saml", user, 600) + "\" Issuer=\"" + base + "/adfs/services/trust\"><saml:AuthenticationStatement"
                + " AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\"><saml:Subject><saml:NameIdentifier>" + user
                + "</saml:NameIdentifier></saml:Subject></saml:AuthenticationStatement></saml:Assertion>"
                + "</t:RequestedSecurityToken></t:RequestSecurityTokenResponse>";
            reply = "<s:Body xmlns:t=\"" + ns + "\">" + (v13 ? "<t:RequestSecurityTokenResponseCollection>" + rstr
                + "</t:RequestSecurityTokenResponseCollection>" : rstr) + "</s:Body>";
        }
        EwsStub.send(ex, reply.contains("<s:Fault>") ? 500 : 200, "application/soap+xml; charset=utf-8",
            "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\">" + reply + "</s:Envelope>");
    }

    private static String fault(String code, String reason) {
        return "<s:Body><s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value xmlns:a=\"" + TRUST13 + "\">" + code
            + "</s:Value></s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en-US\">" + reason + "</s:Text></s:Reason></s:Fault></s:Body>";
    }

    private static String text(Document doc, String localName) {
        return doc.getElementsByTagNameNS("*", localName).getLength() == 0 ? null
            : doc.getElementsByTagNameNS("*", localName).item(0).getTextContent();
    }

    /** The token endpoint: an access and a refresh token for a valid SAML assertion or refresh token. */
    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        // Only grant_type and the assertion or refresh token are read. client_id and scope are
        // ignored and no client is checked, whereas the Microsoft identity platform requires
        // client_id for these grants.
        String grant = String.valueOf(form.get("grant_type"));
        String who = null;
        if (grant.equals("urn:ietf:params:oauth:grant-type:saml1_1-bearer")) {
            Matcher id = Pattern.compile("AssertionID=\"([^\"]+)\"")
                .matcher(new String(Base64.getDecoder().decode(form.get("assertion")), StandardCharsets.UTF_8));
            who = id.find() ? check(id.group(1), "saml") : null;
        } else if (grant.equals("refresh_token")) {
            who = check(form.get("refresh_token"), "refresh");
        } else {
            EwsStub.send(ex, 400, "application/json", "{\"error\":\"unsupported_grant_type\",\"error_description\":\"The grant type " + grant + " is not supported.\"}");
            return;
        }
        if (who == null) {
            EwsStub.send(ex, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"The assertion or refresh token is not valid or has expired.\"}");
            return;
        }
        EwsStub.send(ex, 200, "application/json", "{\"token_type\":\"Bearer\",\"expires_in\":" + expiresIn + ",\"access_token\":\""
            + issue("access", who, expiresIn) + "\",\"refresh_token\":\"" + issue("refresh", who, 86400) + "\"}");
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }
}
