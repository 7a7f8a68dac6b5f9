/*
 * Shows where DefaultMessageSigningService puts signatures for each message type: a Response with
 * assertions gets its assertions signed, an ArtifactResponse gets both itself and the Response it
 * carries signed, and an AuthnRequest is signed directly.
 */
package se.pelletra.itu.saml.sp.security.sign;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensaml.saml.saml2.core.ArtifactResponse;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

import se.pelletra.itu.saml.sp.TestData;

class DefaultMessageSigningServiceTest {
  private static BasicX509Credential credential;

  @BeforeAll
  static void init() throws Exception {
    TestData.init();
    credential = TestData.credential();
  }

  /**
   * Built with an ID because a signature reference points at its element by that ID.
   */
  private static Response response(String id) {
    Response response = TestData.build(Response.DEFAULT_ELEMENT_NAME);
    response.setID(id);
    return response;
  }

  @Test
  void signsByMessageType() throws Exception {
    MessageSigningService service = new DefaultMessageSigningService();

    Response withAssertion = response("_withAssertion");
    Assertion assertion = TestData.build(Assertion.DEFAULT_ELEMENT_NAME);
    assertion.setID("_assertion");
    withAssertion.getAssertions().add(assertion);
    service.signProtocolMessage(withAssertion, credential);
    // Only the assertion is signed; the outer Response stays unsigned.
    assertTrue(assertion.isSigned());
    assertFalse(withAssertion.isSigned());

    ArtifactResponse artifactResponse = TestData.build(ArtifactResponse.DEFAULT_ELEMENT_NAME);
    artifactResponse.setID("_artifactResponse");
    artifactResponse.setMessage(response("_payload"));
    service.signProtocolMessage(artifactResponse, credential);
    // Both signatures hold on the document as sent, so the payload was signed first.
    ArtifactResponse received = TestData.parse(TestData.toXml(artifactResponse));
    // SignatureValidator throws on failure, so getting past both calls means both signatures
    // verified against the one credential.
    SignatureValidator.validate(received.getSignature(), credential);
    SignatureValidator.validate(((Response) received.getMessage()).getSignature(), credential);

    AuthnRequest request = TestData.build(AuthnRequest.DEFAULT_ELEMENT_NAME);
    request.setID("_request");
    service.signProtocolMessage(request, credential);
    // A request has nothing nested to sign, so the signature goes on the request itself.
    assertTrue(request.isSigned());
  }
}
