/*
 * Sends SAML messages to an IdP with the HTTP-Redirect binding, which deflates and encodes the
 * message into the query string of a redirect sent through the servlet response. The login and
 * logout methods look up the IdP endpoint from its SSO descriptor, and redirectRequest takes one
 * from the caller. All three go through encodeRedirect, which builds, initializes, prepares and
 * encodes a one-use encoder. Signing is a separate step: for a signed redirect,
 * addSigningContextIfNecessary must run on the same message context before sending, because the
 * encoder only sees what the context holds when encode runs.
 */
package se.pelletra.itu.saml.sp.request.redirect;

import javax.servlet.http.HttpServletResponse;

import java.util.UUID;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.encoder.MessageEncodingException;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.binding.SAMLBindingSupport;
import org.opensaml.saml.common.messaging.context.SAMLEndpointContext;
import org.opensaml.saml.common.messaging.context.SAMLPeerEntityContext;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.binding.encoding.impl.HTTPRedirectDeflateEncoder;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.context.SecurityParametersContext;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.pelletra.itu.saml.sp.request.RedirectRequestType;
import se.pelletra.itu.saml.sp.request.RequestUtils;
import se.pelletra.itu.saml.sp.security.sign.MessageSigningService;

/**
 * Create and send HTTP Redirect requests containing
 * AuthnRequests and LogoutRequests
 */
public class RedirectRequestService {
    private static final Logger log = LoggerFactory.getLogger(RedirectRequestService.class);
    /**
     * Binding URI passed to the endpoint lookup so it selects for HTTP-Redirect; it is an instance
     * field but never changes.
     */
    private final String binding = SAMLConstants.SAML2_REDIRECT_BINDING_URI;
    /**
     * Used only by addSigningContextIfNecessary; the send methods do not touch it.
     */
    private final MessageSigningService messageSigningService;

    public RedirectRequestService(MessageSigningService messageSigningService) {
        this.messageSigningService = messageSigningService;
    }

    /**
     * Create an HTTP Redirect request from an AuthnRequest message
     *
     * @param response  The servlet response
     * @param message   The auth request
     * @param idpssoDescriptor The IdP SSO descriptor of the recipient
     */
    public void redirectAuthRequest(HttpServletResponse response, MessageContext message,
                                    IDPSSODescriptor idpssoDescriptor) {
        var endpoint =
                RequestUtils.getIdpBindingEndpoint(binding, RedirectRequestType.LOGIN, idpssoDescriptor);
        encodeRedirect(response, message, endpoint);
    }

    /**
     * Create an HTTP Redirect request from an LogoutRequest message
     *
     * @param response  The servlet response
     * @param message   The logout request
     * @param idpssoDescriptor The IdP SSO descriptor of the recipient
     */
    public void redirectLogoutRequest(HttpServletResponse response, MessageContext message,
                                      IDPSSODescriptor idpssoDescriptor) {
        var endpoint =
                RequestUtils.getIdpBindingEndpoint(binding, RedirectRequestType.LOGOUT, idpssoDescriptor);
        encodeRedirect(response, message, endpoint);
    }

    /**
     * Sends to an endpoint the caller already holds and skips the descriptor lookup.
     */
    public void redirectRequest(HttpServletResponse response, MessageContext message, Endpoint endpoint) {
        encodeRedirect(response, message, endpoint);
    }

    private void encodeRedirect(HttpServletResponse httpServletResponse, MessageContext messageContext,
                                Endpoint endpoint) {
        HTTPRedirectDeflateEncoder httpRedirectDeflateEncoder = null;
        try {
            // As in the POST path, the override puts a fresh random relay state and the chosen
            // endpoint into the context. encode builds the redirect URL from that endpoint, so
            // prepareContext has to run between initialize and encode.
            httpRedirectDeflateEncoder = new HTTPRedirectDeflateEncoder() {
                @Override
                public void prepareContext() throws MessageEncodingException {
                    // Assign a fresh relay state and the endpoint the message is sent to
                    MessageContext messageCtx = getMessageContext();
                    SAMLBindingSupport.setRelayState(messageCtx, UUID.randomUUID().toString());

                    SAMLPeerEntityContext samlPeerEntityContext = messageCtx.getSubcontext(SAMLPeerEntityContext.class,
                            true);
                    SAMLEndpointContext samlEndpointContext = samlPeerEntityContext.getSubcontext(SAMLEndpointContext.class,
                            true);
                    samlEndpointContext.setEndpoint(endpoint);
                }
            };
            httpRedirectDeflateEncoder.setHttpServletResponse(httpServletResponse);
            httpRedirectDeflateEncoder.setMessageContext(messageContext);
            // The order is fixed: setters, then initialize, prepareContext and encode. Unlike the
            // POST path, no template engine is set, because this binding writes no form.
            httpRedirectDeflateEncoder.initialize();
            httpRedirectDeflateEncoder.prepareContext();
            httpRedirectDeflateEncoder.encode();
        } catch (Exception exception) {
            log.error("Failed to send message", exception);
            throw new IllegalStateException("Failed to send message", exception);
        } finally {
            if (httpRedirectDeflateEncoder != null) {
                httpRedirectDeflateEncoder.destroy();
            }
        }
    }

    /**
     * Signs the context's message with the credential from signingParameters when the message is
     * signable. The parameters go into the SecurityParametersContext only if the message reports
     * itself signed afterwards. The redirect encoder uses those parameters to add Signature and
     * SigAlg query parameters when it encodes, so call this before the redirect methods. A null or
     * non-signable message leaves the context untouched, and a message that is not a SAMLObject
     * fails the cast.
     */
    public void addSigningContextIfNecessary(final MessageContext messageCtx,
                                             final SignatureSigningParameters signingParameters)
            throws SignatureException {

        SAMLObject message = (SAMLObject) messageCtx.getMessage();
        if (message instanceof SignableSAMLObject) {
            messageSigningService.signProtocolMessage(message, signingParameters.getSigningCredential());
            // Checked after signing, so the parameters are recorded only when signProtocolMessage
            // actually left a signature on the message.
            if (((SignableSAMLObject) message).isSigned()) {
                SecurityParametersContext securityParametersContext =
                        messageCtx.getSubcontext(SecurityParametersContext.class, true);
                securityParametersContext.setSignatureSigningParameters(signingParameters);
            }
        }
    }
}
