/*
 * Checks SamlResponseValidator in two parts: the XML signature on a Response, and the issuer,
 * audience and time window of an Assertion. Signed inputs are serialized and reparsed before
 * validation, so it sees the DOM an SP would receive. Bad signatures surface as
 * SignatureException, while a missing signature and every failed assertion check return false.
 */
package se.pelletra.itu.saml.sp.response;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPairGenerator;
import java.time.Instant;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SAMLObjectContentReference;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.Signer;

import se.pelletra.itu.saml.sp.TestData;
import se.pelletra.itu.saml.sp.security.sign.DefaultMessageSigningService;

class SamlResponseValidatorTest {
  private static final String SP = "https://sp.example.org";
  private static final String OTHER = "https://other.example.org";

  @BeforeAll
  static void init() throws Exception {
    TestData.init();
  }

  @Test
  void checksResponseSignature() throws Exception {
    BasicX509Credential credential = TestData.credential();
    String unsignedXml = "<samlp:Response xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol'"
        + " ID='_r' Version='2.0' IssueInstant='2026-01-01T00:00:00Z'><saml:Issuer"
        + " xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion'>" + TestData.IDP_ENTITY_ID
        + "</saml:Issuer></samlp:Response>";
    Response response = TestData.parse(unsignedXml);
    // With no assertion inside, signProtocolMessage puts the signature on the Response itself.
    new DefaultMessageSigningService().signProtocolMessage(response, credential);
    String xml = TestData.toXml(response);

    assertTrue(SamlResponseValidator.validateSignature(TestData.parse(xml), credential.getPublicKey()));
    // An unsigned response returns false rather than throwing.
    assertFalse(SamlResponseValidator.validateSignature(TestData.parse(unsignedXml),
        credential.getPublicKey()));
    assertThrows(SignatureException.class, () -> SamlResponseValidator.validateSignature(
        TestData.parse(xml), KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic()));
    // Changing the issuer text after signing breaks the digest, so the same key no longer
    // verifies.
    Response tampered = TestData.parse(xml.replace(TestData.IDP_ENTITY_ID, OTHER));
    assertThrows(SignatureException.class,
        () -> SamlResponseValidator.validateSignature(tampered, credential.getPublicKey()));

    // This response is signed by a reference that points at its inner Assertion instead of the
    // Response; validation must reject it, so a signature counts only when it covers the Response
    // itself.
    Response coversAssertion = TestData.parse(unsignedXml.replace("</samlp:Response>",
        "<saml:Assertion xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion' ID='_a' Version='2.0'"
        + " IssueInstant='2026-01-01T00:00:00Z'/></samlp:Response>"));
    Signature signature = TestData.build(Signature.DEFAULT_ELEMENT_NAME);
    signature.setSigningCredential(credential);
    signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
    signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
    signature.getContentReferences().add(
        new SAMLObjectContentReference(coversAssertion.getAssertions().get(0)));
    coversAssertion.setSignature(signature);
    // Marshalling builds the DOM that Signer.signObject computes over; without it there would be
    // no DOM to sign.
    XMLObjectSupport.marshall(coversAssertion);
    Signer.signObject(signature);
    Response received = TestData.parse(TestData.toXml(coversAssertion));
    assertThrows(SignatureException.class,
        () -> SamlResponseValidator.validateSignature(received, credential.getPublicKey()));
  }

  @Test
  void checksAssertion() throws Exception {
    Assertion assertion = TestData.parse("<saml:Assertion"
        + " xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion' ID='_a' Version='2.0'"
        + " IssueInstant='2026-01-01T00:00:00Z'><saml:Issuer>" + TestData.IDP_ENTITY_ID
        + "</saml:Issuer><saml:Conditions><saml:AudienceRestriction><saml:Audience>" + SP
        + "</saml:Audience></saml:AudienceRestriction></saml:Conditions></saml:Assertion>");
    Conditions conditions = assertion.getConditions();
    // The window runs from a minute ago to five minutes ahead, so now falls inside it.
    conditions.setNotBefore(Instant.now().minusSeconds(60));
    conditions.setNotOnOrAfter(Instant.now().plusSeconds(300));

    assertTrue(SamlResponseValidator.validateAssertion(assertion, TestData.IDP_ENTITY_ID, SP));
    // A different expected issuer, or a different SP entity ID for the audience, each fails on its
    // own.
    assertFalse(SamlResponseValidator.validateAssertion(assertion, OTHER, SP));
    assertFalse(SamlResponseValidator.validateAssertion(assertion, TestData.IDP_ENTITY_ID, OTHER));

    // NotBefore a minute in the future fails; then, with NotBefore cleared, NotOnOrAfter a minute
    // in the past fails, so each bound is checked separately.
    conditions.setNotBefore(Instant.now().plusSeconds(60));
    assertFalse(SamlResponseValidator.validateAssertion(assertion, TestData.IDP_ENTITY_ID, SP));
    conditions.setNotBefore(null);
    conditions.setNotOnOrAfter(Instant.now().minusSeconds(60));
    assertFalse(SamlResponseValidator.validateAssertion(assertion, TestData.IDP_ENTITY_ID, SP));

    // With both time bounds cleared, only the missing Issuer is left to make the check fail.
    conditions.setNotOnOrAfter(null);
    assertion.setIssuer(null);
    assertFalse(SamlResponseValidator.validateAssertion(assertion, TestData.IDP_ENTITY_ID, SP));
  }
}
