/*
 * Sends AuthnRequests and a LogoutRequest through RedirectRequestService and unpacks the resulting
 * Location the way an IdP would: split the query, URL-decode, Base64-decode and inflate
 * SAMLRequest, then parse it. The second test signs the query and verifies it with the plain JDK
 * Signature API over the parameters exactly as transmitted. The service and the test share one
 * DefaultMessageSigningService, so signing parameters come from the instance the service signs
 * with.
 */
package se.pelletra.itu.saml.sp.request.redirect;

import static org.junit.jupiter.api.Assertions.*;
import static org.opensaml.saml.common.xml.SAMLConstants.SAML2_POST_BINDING_URI;
import static org.opensaml.saml.common.xml.SAMLConstants.SAML2_REDIRECT_BINDING_URI;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.RequestAbstractType;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.security.x509.BasicX509Credential;
import org.springframework.mock.web.MockHttpServletResponse;

import se.pelletra.itu.saml.sp.TestData;
import se.pelletra.itu.saml.sp.request.AuthnRequestFactory;
import se.pelletra.itu.saml.sp.request.RedirectRequestType;
import se.pelletra.itu.saml.sp.request.RequestUtils;
import se.pelletra.itu.saml.sp.security.sign.DefaultMessageSigningService;

class RedirectRequestServiceTest {
  private static IDPSSODescriptor idp;
  private final DefaultMessageSigningService signingService = new DefaultMessageSigningService();
  private final RedirectRequestService service = new RedirectRequestService(signingService);

  @BeforeAll
  static void init() throws Exception {
    TestData.init();
    idp = TestData.metadata().getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
  }

  /**
   * The request is addressed to the IdP's redirect endpoint and asks for the reply over HTTP-POST.
   */
  private static AuthnRequest authnRequest() throws Exception {
    return new AuthnRequestFactory().getRequest(SAML2_REDIRECT_BINDING_URI,
        SAML2_POST_BINDING_URI, "https://sp.example.org", TestData.metadata());
  }

  /** The query parameters of the redirect, still URL-encoded as they were sent. */
  private static Map<String, String> query(String location) {
    Map<String, String> params = new HashMap<>();
    // Takes everything after the first '?', splits pairs on '&' and key from value on '='; values
    // stay URL-encoded because the signature covers that encoded form.
    for (String pair : location.substring(location.indexOf('?') + 1).split("&")) {
      params.put(pair.split("=")[0], pair.split("=")[1]);
    }
    return params;
  }

  private static byte[] decode(String value) {
    // URL decoding comes first, since the '+', '/' and '=' characters of Base64 arrive
    // percent-encoded.
    return Base64.getDecoder().decode(URLDecoder.decode(value, StandardCharsets.UTF_8));
  }

  private static RequestAbstractType inflate(String location) throws Exception {
    ByteArrayOutputStream xml = new ByteArrayOutputStream();
    // Inflater(true) reads raw DEFLATE with no zlib header or checksum, the form the HTTP-Redirect
    // binding uses; closing the stream flushes the last inflated bytes into xml before parsing.
    try (InflaterOutputStream out = new InflaterOutputStream(xml, new Inflater(true))) {
      out.write(decode(query(location).get("SAMLRequest")));
    }
    return TestData.parse(xml.toString(StandardCharsets.UTF_8));
  }

  @Test
  void redirectsLoginAndLogoutRequests() throws Exception {
    AuthnRequest request = authnRequest();
    MockHttpServletResponse response = new MockHttpServletResponse();

    service.redirectAuthRequest(response, RequestUtils.getMessageContext(request), idp);

    // 302 is a temporary redirect, with the IdP URL in the Location header.
    assertEquals(302, response.getStatus());
    String location = response.getRedirectedUrl();
    // SAMLRequest must be the first parameter, and the endpoint must be the SSO redirect location.
    assertTrue(location.startsWith("https://idp.example.org/sso/redirect?SAMLRequest="), location);
    assertEquals(request.getID(), inflate(location).getID());
    assertFalse(query(location).get("RelayState").isEmpty());

    LogoutRequest logout = TestData.build(LogoutRequest.DEFAULT_ELEMENT_NAME);
    logout.setID("_logout");
    MockHttpServletResponse logoutResponse = new MockHttpServletResponse();
    service.redirectLogoutRequest(logoutResponse, RequestUtils.getMessageContext(logout), idp);
    String logoutLocation = logoutResponse.getRedirectedUrl();
    // The logout redirect goes to the SingleLogoutService redirect endpoint instead.
    assertTrue(logoutLocation.startsWith("https://idp.example.org/slo/redirect?"), logoutLocation);
    assertEquals("_logout", inflate(logoutLocation).getID());
  }

  @Test
  void signsRedirectQuery() throws Exception {
    BasicX509Credential credential = TestData.credential();
    MessageContext context = RequestUtils.getMessageContext(authnRequest());
    MockHttpServletResponse response = new MockHttpServletResponse();

    // The signing context must be attached before redirectRequest so the encoder adds SigAlg and
    // Signature; redirectRequest then takes the endpoint directly instead of looking it up.
    service.addSigningContextIfNecessary(context,
        signingService.getDefaultSignatureSigningParameters(credential));
    service.redirectRequest(response, context, RequestUtils
        .getIdpBindingEndpoint(SAML2_REDIRECT_BINDING_URI, RedirectRequestType.LOGIN, idp));

    Map<String, String> params = query(response.getRedirectedUrl());
    assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
        URLDecoder.decode(params.get("SigAlg"), StandardCharsets.UTF_8));
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(credential.getPublicKey());
    // The signed text is SAMLRequest, RelayState and SigAlg in that order, joined with '&' and
    // kept URL-encoded; only the Signature value itself is decoded before verification.
    verifier.update(("SAMLRequest=" + params.get("SAMLRequest") + "&RelayState="
        + params.get("RelayState") + "&SigAlg=" + params.get("SigAlg")).getBytes());
    assertTrue(verifier.verify(decode(params.get("Signature"))));
  }
}
