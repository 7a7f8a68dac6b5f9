/*
 * Static helpers for SAML metadata and XML. One pulls an identity provider's public key out of the
 * X.509 certificate embedded in a matching key descriptor. Others unmarshal an EntityDescriptor
 * from a file or any XMLObject from a string, and one marshals an EntityDescriptor back to text.
 * Parsing uses the parser pool from OpenSAML's global registry, so OpenSAML must already be
 * initialized. The string conversions log and return null on failure instead of throwing.
 */
package se.pelletra.itu.saml.sp.metadata;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.List;

import net.shibboleth.utilities.java.support.xml.ParserPool;
import net.shibboleth.utilities.java.support.xml.SerializeSupport;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.signature.X509Certificate;
import org.opensaml.xmlsec.signature.X509Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class MetadataUtils {
  private static final Logger log = LoggerFactory.getLogger(MetadataUtils.class);

  private MetadataUtils() {}

  /**
   * Searches the SAML 2.0 protocol IdP descriptor and returns the key from the first KeyDescriptor
   * whose use equals keyUsageType and that carries KeyInfo. Descriptors with no use attribute are
   * skipped. Returns null when there is no IdP descriptor or no such key descriptor.
   */
  public static PublicKey extractPublicKeyFromMetadata(
      EntityDescriptor entityDescriptor, UsageType keyUsageType) throws CertificateException {
    IDPSSODescriptor idpSSODescriptor =
        entityDescriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
    if (idpSSODescriptor != null) {
      List<KeyDescriptor> keyDescriptors = idpSSODescriptor.getKeyDescriptors();
      for (KeyDescriptor keyDescriptor : keyDescriptors) {
        if (keyDescriptor.getUse() != null
            && keyDescriptor.getUse().equals(keyUsageType)
            && keyDescriptor.getKeyInfo() != null) {
          // Only the first X509Data and its first certificate are read. An empty list here throws
          // IndexOutOfBoundsException instead of moving on to the next descriptor.
          X509Data xd = keyDescriptor.getKeyInfo().getX509Datas().get(0);
          X509Certificate x509Certificate = xd.getX509Certificates().get(0);
          String certString = x509Certificate.getValue();
          CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
          // The MIME decoder accepts the line breaks that base64 certificate text inside XML
          // elements often contains.
          byte[] decodedCert = Base64.getMimeDecoder().decode(certString);
          java.security.cert.X509Certificate certificate =
              (java.security.cert.X509Certificate)
                  certFactory.generateCertificate(new ByteArrayInputStream(decodedCert));
          return certificate.getPublicKey();
        }
      }
    }
    return null;
  }

  /**
   * The cast throws ClassCastException when the root element is not an EntityDescriptor.
   * Try-with-resources closes the stream in every case.
   */
  public static EntityDescriptor getEntityDescriptorFromFile(String fileName)
      throws IOException, XMLParserException, UnmarshallingException {
    try (FileInputStream fileInputStream = new FileInputStream(fileName)) {
      return (EntityDescriptor)
          XMLObjectSupport.unmarshallFromInputStream(
              XMLObjectProviderRegistrySupport.getParserPool(), fileInputStream);
    }
  }

  /**
   * Unmarshalling an XML String to a XML Object.
   *
   * @param inputString XML String to unmarshall.
   * @return XMLObject if operation is successfully performed, otherwise null.
   */
  public static XMLObject convertStringToXmlObject(String inputString) {
    ParserPool parserPool = XMLObjectProviderRegistrySupport.getParserPool();
    // getBytes encodes with the platform default charset.
    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(inputString.getBytes());

    try {
      return XMLObjectSupport.unmarshallFromInputStream(parserPool, byteArrayInputStream);
    } catch (XMLParserException | UnmarshallingException exception) {
      log.info("Failed to unmarshall XML String to a XML Object.");
    }

    return null;
  }

  /**
   * Marshalling and serializing EntityDescriptor to XML String
   *
   * @param entity EntityDescriptor to marshall and serialize.
   * @return XML String.
   */
  public static String convertEntityToString(EntityDescriptor entity) {
    // A null entity yields null without logging anything.
    if (entity == null) {
      return null;
    }

    try {
      Element element = XMLObjectSupport.marshall(entity);
      return SerializeSupport.nodeToString(element);
    } catch (MarshallingException exception) {
      log.info("Failed to marshall and serialize EntityDescriptor to XML String.");
    }

    return null;
  }
}
