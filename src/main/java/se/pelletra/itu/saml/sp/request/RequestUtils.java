/*
 * Helpers for outgoing requests. One finds the IdP endpoint for a binding, using single sign-on
 * services for LOGIN and single logout services otherwise. The other wraps a SAML message in a new
 * OpenSAML MessageContext.
 */
package se.pelletra.itu.saml.sp.request;

import java.util.List;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;

public class RequestUtils {

  private RequestUtils() {}

  public static Endpoint getIdpBindingEndpoint(
      String binding, RedirectRequestType redirectRequestType, IDPSSODescriptor idpssoDescriptor) {

    List<? extends Endpoint> endpoints;
    // Any value other than LOGIN, including null, selects the logout services.
    if (RedirectRequestType.LOGIN.equals(redirectRequestType)) {
      endpoints = idpssoDescriptor.getSingleSignOnServices();
    } else {
      endpoints = idpssoDescriptor.getSingleLogoutServices();
    }

    for (Endpoint endpoint : endpoints) {
      if (binding.equalsIgnoreCase(endpoint.getBinding())) {
        return endpoint;
      }
    }
    // Null when no endpoint of the chosen kind uses the binding; case is ignored when matching.
    return null;
  }

  public static MessageContext getMessageContext(SAMLObject message) {
    MessageContext messageCtx = new MessageContext();
    messageCtx.setMessage(message);
    return messageCtx;
  }
}
