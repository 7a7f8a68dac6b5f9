/*
 * Checks that one init() call registers the SAML builders, shown by the AuthnRequest builder, and
 * a parser pool; every other test relies on both through TestData.init().
 */
package se.pelletra.itu.saml.sp.config;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.saml2.core.AuthnRequest;

class OpenSamlInitializerTest {

  @Test
  void initializesOpenSaml() throws Exception {
    new OpenSamlInitializer().init();

    assertNotNull(XMLObjectProviderRegistrySupport.getBuilderFactory()
        .getBuilder(AuthnRequest.DEFAULT_ELEMENT_NAME));
    assertNotNull(XMLObjectProviderRegistrySupport.getParserPool());
  }
}
