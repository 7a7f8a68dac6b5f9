/*
 * Runs the login step outside a servlet container: it initializes OpenSAML, loads IdP metadata
 * from the path in args[0], builds an AuthnRequest and sends it once by HTTP-Redirect and once by
 * HTTP-POST, printing what each response carries. Each send gets a fresh request from the factory,
 * because the first binding argument picks the IdP endpoint that becomes that request's
 * destination.
 */
package se.pelletra.itu.saml.sp.example;

import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.springframework.mock.web.MockHttpServletResponse;

import se.pelletra.itu.saml.sp.config.OpenSamlInitializer;
import se.pelletra.itu.saml.sp.metadata.MetadataUtils;
import se.pelletra.itu.saml.sp.request.AuthnRequestFactory;
import se.pelletra.itu.saml.sp.request.RequestUtils;
import se.pelletra.itu.saml.sp.request.post.PostRequestService;
import se.pelletra.itu.saml.sp.request.redirect.RedirectRequestService;
import se.pelletra.itu.saml.sp.security.sign.DefaultMessageSigningService;

/**
 * Example: a service provider's login step, sending the user to the IdP named by the metadata
 * file given as the only argument. A servlet container hands real responses to the library's
 * callers; spring-test's MockHttpServletResponse stands in for them here.
 */
public class LoginExample {
  private static final String SP_ENTITY_ID = "https://sp.example.org";

  public static void main(String[] args) throws Exception {
    new OpenSamlInitializer().init();
    EntityDescriptor idp = MetadataUtils.getEntityDescriptorFromFile(args[0]);
    // Both services look up endpoints in this SAML 2.0 protocol role, so metadata without it
    // leaves nothing to send to.
    IDPSSODescriptor idpsso = idp.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
    AuthnRequestFactory factory = new AuthnRequestFactory();
    String redirect = SAMLConstants.SAML2_REDIRECT_BINDING_URI;
    String post = SAMLConstants.SAML2_POST_BINDING_URI;

    MockHttpServletResponse redirectResponse = new MockHttpServletResponse();
    // This request names the redirect SSO endpoint as destination but asks, through the second
    // binding, for the reply over HTTP-POST.
    new RedirectRequestService(new DefaultMessageSigningService()).redirectAuthRequest(
        redirectResponse,
        RequestUtils.getMessageContext(factory.getRequest(redirect, post, SP_ENTITY_ID, idp)),
        idpsso);
    System.out.println("HTTP-Redirect: " + redirectResponse.getStatus() + " to "
        + redirectResponse.getRedirectedUrl());

    MockHttpServletResponse postResponse = new MockHttpServletResponse();
    new PostRequestService().postAuthRequest(postResponse,
        RequestUtils.getMessageContext(factory.getRequest(post, post, SP_ENTITY_ID, idp)),
        idpsso);
    // The POST binding answers with an HTML form in the body, not a Location header, so the
    // content is printed instead.
    System.out.println("HTTP-POST form:\n" + postResponse.getContentAsString());
  }
}
