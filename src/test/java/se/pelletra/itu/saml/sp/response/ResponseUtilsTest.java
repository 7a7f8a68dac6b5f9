/*
 * Covers ResponseUtils: decrypting an EncryptedAssertion with a private key and certificate,
 * reading attributes and the authentication class ref from an assertion, and building a Status.
 * The assertion fixture is one XML string with a two-valued attribute and one
 * AuthnContextClassRef, so each extraction has a known answer.
 */
package se.pelletra.itu.saml.sp.response;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPairGenerator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.encryption.Encrypter;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.encryption.support.DataEncryptionParameters;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.opensaml.xmlsec.encryption.support.EncryptionConstants;
import org.opensaml.xmlsec.encryption.support.KeyEncryptionParameters;

import se.pelletra.itu.saml.sp.TestData;
import se.pelletra.itu.saml.sp.model.NameValue;

class ResponseUtilsTest {
  /**
   * Kept as its own constant so a test can drop the class ref from ASSERTION with a plain string
   * replace.
   */
  private static final String LOA =
      "<saml:AuthnContextClassRef>loa3</saml:AuthnContextClassRef>";
  private static final String ASSERTION =
      "<saml:Assertion xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion' ID='_a' Version='2.0'"
          + " IssueInstant='2026-01-01T00:00:00Z'><saml:Issuer>" + TestData.IDP_ENTITY_ID
          + "</saml:Issuer><saml:AttributeStatement><saml:Attribute Name='mail'>"
          + "<saml:AttributeValue>a@example.org</saml:AttributeValue>"
          + "<saml:AttributeValue>b@example.org</saml:AttributeValue></saml:Attribute>"
          + "</saml:AttributeStatement><saml:AuthnStatement AuthnInstant='2026-01-01T00:00:00Z'>"
          + "<saml:AuthnContext>" + LOA + "</saml:AuthnContext></saml:AuthnStatement>"
          + "</saml:Assertion>";

  @BeforeAll
  static void init() throws Exception {
    TestData.init();
  }

  @Test
  void decryptsAssertion() throws Exception {
    BasicX509Credential credential = TestData.credential();
    // AES-128 encrypts the assertion and RSA-OAEP wraps that data key for the fixture certificate;
    // the matching private key from the same credential is what decryption must use.
    DataEncryptionParameters data = new DataEncryptionParameters();
    data.setAlgorithm(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128);
    KeyEncryptionParameters key = new KeyEncryptionParameters();
    key.setEncryptionCredential(credential);
    key.setAlgorithm(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
    Encrypter encrypter = new Encrypter(data, key);
    // The library resolves the encrypted key inside EncryptedData's KeyInfo.
    encrypter.setKeyPlacement(Encrypter.KeyPlacement.INLINE);
    // Serializing and reparsing the encrypted result gives it a DOM as received, so decryption
    // runs on wire-shaped XML rather than on objects the encrypter still holds.
    EncryptedAssertion encrypted = TestData.parse(
        TestData.toXml(encrypter.encrypt((Assertion) TestData.parse(ASSERTION))));

    Assertion decrypted = ResponseUtils.decryptAssertion(
        encrypted, credential.getPrivateKey(), credential.getEntityCertificate());

    assertEquals(TestData.IDP_ENTITY_ID, decrypted.getIssuer().getValue());
    // A freshly generated RSA key cannot unwrap the data key, so decryption throws instead of
    // returning null.
    assertThrows(DecryptionException.class, () -> ResponseUtils.decryptAssertion(encrypted,
        KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate(),
        credential.getEntityCertificate()));
  }

  @Test
  void readsAttributesAndLoa() throws Exception {
    Assertion assertion = TestData.parse(ASSERTION);

    // Each attribute value becomes its own NameValue under the attribute name, in document order.
    assertEquals(List.of(new NameValue("mail", "a@example.org"),
        new NameValue("mail", "b@example.org")), ResponseUtils.extractAttributes(assertion));
    assertEquals("loa3", ResponseUtils.extractLoa(assertion));
    // Without any AuthnContextClassRef the result is null.
    assertNull(ResponseUtils.extractLoa(TestData.parse(ASSERTION.replace(LOA, ""))));
  }

  @Test
  void createsStatus() {
    // The second code becomes a StatusCode nested under the first, and the text becomes a
    // StatusMessage.
    Status status =
        ResponseUtils.createStatus(StatusCode.REQUESTER, StatusCode.REQUEST_DENIED, "denied");
    assertEquals(StatusCode.REQUESTER, status.getStatusCode().getValue());
    assertEquals(StatusCode.REQUEST_DENIED, status.getStatusCode().getStatusCode().getValue());
    assertEquals("denied", status.getStatusMessage().getValue());

    // A null second code and a null message leave the nested code and the message out rather than
    // empty.
    Status plain = ResponseUtils.createStatus(StatusCode.SUCCESS, null, null);
    assertNull(plain.getStatusCode().getStatusCode());
    assertNull(plain.getStatusMessage());
  }
}
