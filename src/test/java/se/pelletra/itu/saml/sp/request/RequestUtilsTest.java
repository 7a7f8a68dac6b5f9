/*
 * Checks the two RequestUtils helpers: endpoint lookup in an IDPSSODescriptor by binding and
 * request type, and wrapping a message in a MessageContext.
 */
package se.pelletra.itu.saml.sp.request;

import static org.junit.jupiter.api.Assertions.*;
import static org.opensaml.saml.common.xml.SAMLConstants.SAML2_POST_BINDING_URI;
import static org.opensaml.saml.common.xml.SAMLConstants.SAML2_REDIRECT_BINDING_URI;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;

import se.pelletra.itu.saml.sp.TestData;

class RequestUtilsTest {

  @BeforeAll
  static void init() throws Exception {
    TestData.init();
  }

  @Test
  void picksEndpointAndWrapsMessage() throws Exception {
    IDPSSODescriptor idp = TestData.metadata().getIDPSSODescriptor(SAMLConstants.SAML20P_NS);

    // LOGIN selects among SingleSignOnService entries and LOGOUT among SingleLogoutService
    // entries, each matched by binding; a binding with no entry yields null.
    assertEquals("https://idp.example.org/sso/redirect", RequestUtils.getIdpBindingEndpoint(
        SAML2_REDIRECT_BINDING_URI, RedirectRequestType.LOGIN, idp).getLocation());
    assertEquals("https://idp.example.org/slo/post", RequestUtils.getIdpBindingEndpoint(
        SAML2_POST_BINDING_URI, RedirectRequestType.LOGOUT, idp).getLocation());
    assertNull(RequestUtils.getIdpBindingEndpoint("urn:none", RedirectRequestType.LOGIN, idp));

    AuthnRequest request = TestData.build(AuthnRequest.DEFAULT_ELEMENT_NAME);
    // assertSame shows the context holds the very request passed in, not a copy, so later changes
    // to the request reach the context.
    assertSame(request, RequestUtils.getMessageContext(request).getMessage());
  }
}
