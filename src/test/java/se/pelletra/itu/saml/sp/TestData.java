/*
 * Gives the tests one place for the fixture paths, the shared password and the IdP entity ID, and
 * for OpenSAML setup, object building and XML round trips. init() has to run before build, toXml
 * or parse, because those use the builder registry and parser pool that the initializer fills.
 * parse(toXml(x)) yields a new object that holds its own DOM, as a message received over the wire
 * would.
 */
package se.pelletra.itu.saml.sp;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.security.x509.BasicX509Credential;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import se.pelletra.itu.saml.sp.config.OpenSamlInitializer;
import se.pelletra.itu.saml.sp.metadata.MetadataUtils;

/** Shared test data: the IdP metadata file and the key store that serves as IdP and SP key. */
public final class TestData {
  public static final String METADATA = "src/test/resources/idp-metadata.xml";
  public static final String KEY_STORE = "src/test/resources/keystore.p12";
  public static final String PASSWORD = "password";
  public static final String IDP_ENTITY_ID = "https://idp.example.org/idp";

  private TestData() {}

  public static void init() throws Exception {
    new OpenSamlInitializer().init();
  }

  public static EntityDescriptor metadata() throws Exception {
    return MetadataUtils.getEntityDescriptorFromFile(METADATA);
  }

  public static BasicX509Credential credential() throws Exception {
    // The store and the key under alias "idp" open with the same PASSWORD, and that one alias
    // supplies both certificate and private key, so a single credential can sign and verify, or
    // encrypt and decrypt.
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(KEY_STORE)) {
      keyStore.load(in, PASSWORD.toCharArray());
    }
    return new BasicX509Credential(
        (X509Certificate) keyStore.getCertificate("idp"),
        (PrivateKey) keyStore.getKey("idp", PASSWORD.toCharArray()));
  }

  /**
   * T is inferred from the assignment target, so a QName whose builder yields another type fails
   * with ClassCastException at the caller, not here.
   */
  @SuppressWarnings("unchecked")
  public static <T extends XMLObject> T build(QName name) {
    return (T) XMLObjectSupport.buildXMLObject(name);
  }

  /** Marshals and serializes the object. */
  public static String toXml(XMLObject object) throws Exception {
    return SerializeSupport.nodeToString(XMLObjectSupport.marshall(object));
  }

  /** Parses XML as the library receives it, so the object carries its DOM. */
  @SuppressWarnings("unchecked")
  public static <T extends XMLObject> T parse(String xml) throws Exception {
    return (T) XMLObjectSupport.unmarshallFromInputStream(
        XMLObjectProviderRegistrySupport.getParserPool(),
        new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }
}
