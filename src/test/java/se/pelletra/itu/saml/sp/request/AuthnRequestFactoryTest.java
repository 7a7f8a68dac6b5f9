/*
 * Checks how AuthnRequestFactory fills an AuthnRequest from IdP metadata: the first binding
 * argument picks which SingleSignOnService location becomes the Destination, the second is copied
 * into ProtocolBinding, and the SP entity ID becomes the Issuer. The longer overload adds optional
 * parts that appear only when its flags, index and class ref list ask for them.
 */
package se.pelletra.itu.saml.sp.request;

import static org.junit.jupiter.api.Assertions.*;
import static org.opensaml.saml.common.xml.SAMLConstants.SAML2_POST_BINDING_URI;
import static org.opensaml.saml.common.xml.SAMLConstants.SAML2_REDIRECT_BINDING_URI;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.NameIDType;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;

import se.pelletra.itu.saml.sp.TestData;

class AuthnRequestFactoryTest {
  private static final String SP = "https://sp.example.org";
  private static EntityDescriptor idp;

  @BeforeAll
  static void init() throws Exception {
    TestData.init();
    idp = TestData.metadata();
  }

  @Test
  void buildsPlainRequest() {
    AuthnRequestFactory factory = new AuthnRequestFactory();
    // The lower-cased POST binding still matches the metadata's post endpoint, so binding matching
    // ignores case.
    AuthnRequest request = factory.getRequest(
        SAML2_POST_BINDING_URI.toLowerCase(), SAML2_REDIRECT_BINDING_URI, SP, idp);

    assertEquals("https://idp.example.org/sso/post", request.getDestination());
    assertEquals(SAML2_REDIRECT_BINDING_URI, request.getProtocolBinding());
    assertEquals(SP, request.getIssuer().getValue());
    assertEquals(NameIDType.TRANSIENT, request.getNameIDPolicy().getFormat());
    // A binding with no endpoint in the metadata leaves Destination null rather than failing.
    assertNull(factory.getRequest("urn:none", SAML2_POST_BINDING_URI, SP, idp).getDestination());
  }

  @Test
  void buildsRequestWithOptions() {
    AuthnRequestFactory factory = new AuthnRequestFactory();
    // With the first and third flags set, index 2 and two class refs, the request carries every
    // optional part checked below.
    AuthnRequest request = factory.getRequest(SAML2_REDIRECT_BINDING_URI, SAML2_POST_BINDING_URI,
        true, false, true, 2, SP, List.of("loa3", "loa4"), idp);

    assertEquals("https://idp.example.org/sso/redirect", request.getDestination());
    assertTrue(request.isForceAuthn());
    assertEquals(2, request.getAttributeConsumingServiceIndex());
    // The audience restriction lists the fixed "samltokenbearerclient" value before the IdP entity
    // ID.
    assertEquals(List.of("samltokenbearerclient", TestData.IDP_ENTITY_ID),
        request.getConditions().getAudienceRestrictions().get(0).getAudiences().stream()
            .map(audience -> audience.getURI()).collect(Collectors.toList()));
    // Class refs keep their input order under an EXACT comparison.
    assertEquals(AuthnContextComparisonTypeEnumeration.EXACT,
        request.getRequestedAuthnContext().getComparison());
    assertEquals(List.of("loa3", "loa4"),
        request.getRequestedAuthnContext().getAuthnContextClassRefs().stream()
            .map(AuthnContextClassRef::getURI).collect(Collectors.toList()));

    // All flags off, index -1 and an empty list leave out the index, the Conditions and the
    // RequestedAuthnContext entirely rather than filling them with empty values.
    AuthnRequest plain = factory.getRequest(SAML2_REDIRECT_BINDING_URI, SAML2_POST_BINDING_URI,
        false, false, false, -1, SP, List.of(), idp);
    assertNull(plain.getAttributeConsumingServiceIndex());
    assertNull(plain.getConditions());
    assertNull(plain.getRequestedAuthnContext());
  }
}
