/*
 * Sends an AuthnRequest and a LogoutRequest through PostRequestService and reads the returned HTML
 * form back: the form's action must be the IdP's post endpoint for that request type, and the
 * SAMLRequest field must decode to a request with the same ID. The form is read with regular
 * expressions rather than parsed as HTML.
 */
package se.pelletra.itu.saml.sp.request.post;

import static org.junit.jupiter.api.Assertions.*;
import static org.opensaml.saml.common.xml.SAMLConstants.SAML2_POST_BINDING_URI;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.RequestAbstractType;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.springframework.mock.web.MockHttpServletResponse;

import se.pelletra.itu.saml.sp.TestData;
import se.pelletra.itu.saml.sp.request.AuthnRequestFactory;
import se.pelletra.itu.saml.sp.request.RequestUtils;

class PostRequestServiceTest {
  private static IDPSSODescriptor idp;

  @BeforeAll
  static void init() throws Exception {
    TestData.init();
    idp = TestData.metadata().getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
  }

  /**
   * Returns the first capture group of the first match; a missing match fails the test and prints
   * the whole page.
   */
  private static String find(String regex, String html) {
    Matcher matcher = Pattern.compile(regex).matcher(html);
    assertTrue(matcher.find(), html);
    return matcher.group(1);
  }

  /** The form's action, with the template's character references resolved. */
  private static String action(String html) {
    // The template writes URL characters as hex references; each is parsed base 16, so &#x3a;
    // becomes 58, a colon.
    return Pattern.compile("&#x(\\p{XDigit}+);").matcher(find("action=\"([^\"]*)\"", html))
        .replaceAll(ref -> Character.toString(Integer.parseInt(ref.group(1), 16)));
  }

  private static RequestAbstractType samlRequest(String html) throws Exception {
    // Only Base64 is undone here, since the POST binding carries the request XML without
    // compression.
    byte[] xml = Base64.getDecoder().decode(find("name=\"SAMLRequest\" value=\"([^\"]*)\"", html));
    return TestData.parse(new String(xml, StandardCharsets.UTF_8));
  }

  @Test
  void postsLoginAndLogoutRequests() throws Exception {
    PostRequestService service = new PostRequestService();
    AuthnRequest request = new AuthnRequestFactory().getRequest(SAML2_POST_BINDING_URI,
        SAML2_POST_BINDING_URI, "https://sp.example.org", TestData.metadata());
    MockHttpServletResponse response = new MockHttpServletResponse();

    service.postAuthRequest(response, RequestUtils.getMessageContext(request), idp);

    String html = response.getContentAsString();
    assertEquals("https://idp.example.org/sso/post", action(html));
    assertEquals(request.getID(), samlRequest(html).getID());
    // A non-empty RelayState field must be present although the test sets none.
    assertTrue(find("name=\"RelayState\" value=\"([^\"]+)\"", html).length() > 0);

    // A bare LogoutRequest with only an ID is enough, because the endpoint comes from the
    // descriptor, not from the request.
    LogoutRequest logout = TestData.build(LogoutRequest.DEFAULT_ELEMENT_NAME);
    logout.setID("_logout");
    MockHttpServletResponse logoutResponse = new MockHttpServletResponse();
    service.postLogoutRequest(logoutResponse, RequestUtils.getMessageContext(logout), idp);
    String logoutHtml = logoutResponse.getContentAsString();
    assertEquals("https://idp.example.org/slo/post", action(logoutHtml));
    assertEquals("_logout", samlRequest(logoutHtml).getID());
  }
}
