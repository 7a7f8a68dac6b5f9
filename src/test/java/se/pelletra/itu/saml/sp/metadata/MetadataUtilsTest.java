/*
 * Exercises MetadataUtils against the IdP metadata fixture: reading a file into an
 * EntityDescriptor, converting between XML text and objects, and finding a public key by usage.
 * TestData.init() runs once first because all of these parse through the OpenSAML registry.
 */
package se.pelletra.itu.saml.sp.metadata;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.UsageType;

import se.pelletra.itu.saml.sp.TestData;

class MetadataUtilsTest {

  @BeforeAll
  static void init() throws Exception {
    TestData.init();
  }

  @Test
  void readsMetadataFile(@TempDir Path dir) throws Exception {
    EntityDescriptor entity = MetadataUtils.getEntityDescriptorFromFile(TestData.METADATA);

    assertEquals(TestData.IDP_ENTITY_ID, entity.getEntityID());
    List<SingleSignOnService> services =
        entity.getIDPSSODescriptor(SAMLConstants.SAML20P_NS).getSingleSignOnServices();
    // The SingleSignOnService entries keep file order: redirect first, then post.
    assertEquals("https://idp.example.org/sso/redirect", services.get(0).getLocation());
    assertEquals("https://idp.example.org/sso/post", services.get(1).getLocation());

    // A well-formed file whose root is an Issuer still parses, but the result is not an
    // EntityDescriptor, so the call ends in ClassCastException rather than returning null.
    Path other = Files.writeString(dir.resolve("issuer.xml"),
        "<saml:Issuer xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">x</saml:Issuer>");
    assertThrows(ClassCastException.class,
        () -> MetadataUtils.getEntityDescriptorFromFile(other.toString()));
  }

  @Test
  void convertsBetweenXmlAndObjects() throws Exception {
    String xml = MetadataUtils.convertEntityToString(TestData.metadata());
    EntityDescriptor parsed =
        assertInstanceOf(EntityDescriptor.class, MetadataUtils.convertStringToXmlObject(xml));
    assertEquals(TestData.IDP_ENTITY_ID, parsed.getEntityID());

    // Unparseable text and a null entity both give null instead of throwing.
    assertNull(MetadataUtils.convertStringToXmlObject("<md:EntityDescriptor"));
    assertNull(MetadataUtils.convertEntityToString(null));
  }

  @Test
  void extractsKeyByUsage() throws Exception {
    EntityDescriptor entity = TestData.metadata();

    assertEquals(TestData.credential().getPublicKey(),
        MetadataUtils.extractPublicKeyFromMetadata(entity, UsageType.SIGNING));
    // The fixture holds no key usable for encryption, so that lookup yields null.
    assertNull(MetadataUtils.extractPublicKeyFromMetadata(entity, UsageType.ENCRYPTION));

    // Inserts a line break after the first 64 characters of the first certificate's Base64 text;
    // the same key must still come out, so extraction tolerates wrapped certificate content.
    String wrapped = Files.readString(Path.of(TestData.METADATA))
        .replaceFirst("(<ds:X509Certificate>.{64})", "$1\n");
    assertEquals(TestData.credential().getPublicKey(), MetadataUtils.extractPublicKeyFromMetadata(
        (EntityDescriptor) MetadataUtils.convertStringToXmlObject(wrapped), UsageType.SIGNING));
  }
}
