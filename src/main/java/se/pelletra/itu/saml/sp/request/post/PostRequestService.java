/*
 * Sends SAML messages to an IdP with the HTTP-POST binding by writing an auto-submitting HTML form
 * into the servlet response. postAuthRequest and postLogoutRequest find the IdP endpoint in its
 * SSO descriptor, while postRequest takes an endpoint from the caller. All three then hand off to
 * encodePost. That method builds a new encoder for each call, binds it to the response and the
 * caller's message context, gives it its own Velocity engine, and then initializes, prepares and
 * encodes it in that order. Preparing writes a relay state and the endpoint into the caller's
 * context.
 */
package se.pelletra.itu.saml.sp.request.post;

import javax.servlet.http.HttpServletResponse;

import java.util.UUID;

import org.apache.velocity.app.VelocityEngine;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.encoder.MessageEncodingException;
import org.opensaml.saml.common.binding.SAMLBindingSupport;
import org.opensaml.saml.common.messaging.context.SAMLEndpointContext;
import org.opensaml.saml.common.messaging.context.SAMLPeerEntityContext;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.binding.encoding.impl.HTTPPostEncoder;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.pelletra.itu.saml.sp.request.RedirectRequestType;
import se.pelletra.itu.saml.sp.request.RequestUtils;

public class PostRequestService {
    private static final Logger log = LoggerFactory.getLogger(PostRequestService.class);
    /**
     * Passed with the request type to RequestUtils.getIdpBindingEndpoint, so the endpoint is
     * looked up for the HTTP-POST binding.
     */
    private static final String binding = SAMLConstants.SAML2_POST_BINDING_URI;

    /**
     * Create an HTTP POST request from an AuthnRequest message
     *
     * @param response  The servlet response
     * @param message   The auth request
     * @param idpssoDescriptor The IdP SSO descriptor of the recipient
     */
    public void postAuthRequest(HttpServletResponse response, MessageContext message,
                                IDPSSODescriptor idpssoDescriptor) {
        var endpoint =
                RequestUtils.getIdpBindingEndpoint(binding, RedirectRequestType.LOGIN, idpssoDescriptor);
        encodePost(response, message, endpoint);
    }

    /**
     * Create an HTTP POST request from an LogoutRequest message
     *
     * @param response  The servlet response
     * @param message   The logout request
     * @param idpssoDescriptor The IdP SSO descriptor of the recipient
     */
    public void postLogoutRequest(HttpServletResponse response, MessageContext message,
                                  IDPSSODescriptor idpssoDescriptor) {
        var endpoint =
                RequestUtils.getIdpBindingEndpoint(binding, RedirectRequestType.LOGOUT, idpssoDescriptor);
        encodePost(response, message, endpoint);
    }

    /**
     * Sends to an endpoint the caller already holds and skips the descriptor lookup; failures
     * surface exactly as in the other two methods.
     */
    public void postRequest(HttpServletResponse response, MessageContext message,
                            Endpoint endpoint) {
        encodePost(response, message, endpoint);
    }

    private void encodePost(HttpServletResponse httpServletResponse, MessageContext messageContext,
                            Endpoint endpoint) {
        HTTPPostEncoder httpPostEncoder = null;
        try {
            // The anonymous subclass overrides prepareContext so that a new relay state and the
            // captured endpoint parameter reach the message context. The encoder reads the
            // destination from the endpoint context under the peer entity context when it encodes,
            // so encode depends on this step.
            httpPostEncoder = new HTTPPostEncoder() {
                @Override
                public void prepareContext() throws MessageEncodingException {
                    // Assign a fresh relay state and the endpoint the message is sent to
                    MessageContext messageCtx = getMessageContext();
                    // A random UUID on every call gives each message its own relay state and
                    // replaces any relay state already in the context.
                    SAMLBindingSupport.setRelayState(messageCtx, UUID.randomUUID().toString());

                    // Passing true creates each subcontext when it is absent, so a bare message
                    // context is enough.
                    SAMLPeerEntityContext samlPeerEntityContext = messageCtx.getSubcontext(SAMLPeerEntityContext.class,
                            true);
                    SAMLEndpointContext samlEndpointContext = samlPeerEntityContext.getSubcontext(SAMLEndpointContext.class,
                            true);
                    samlEndpointContext.setEndpoint(endpoint);
                }
            };
            httpPostEncoder.setHttpServletResponse(httpServletResponse);
            httpPostEncoder.setMessageContext(messageContext);

            // A new engine is configured and initialized on every send. The classpath loader lets
            // the encoder load its form template from the classpath, read as UTF-8.
            VelocityEngine velocityEngine = new VelocityEngine();
            velocityEngine.setProperty("resource.default_encoding", "UTF-8");
            velocityEngine.setProperty("resource.loader", "classpath");
            velocityEngine.setProperty("classpath.resource.loader.class",
                    "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            velocityEngine.init();

            httpPostEncoder.setVelocityEngine(velocityEngine);
            // initialize runs after every setter and before prepareContext and encode, which is
            // the order the encoder component requires.
            httpPostEncoder.initialize();
            httpPostEncoder.prepareContext();

            httpPostEncoder.encode();

        } catch (Exception exception) {
            log.error("Failed to send message", exception);
            throw new IllegalStateException("Failed to send message", exception);
        } finally {
            // The encoder is null only when construction failed. Otherwise destroy runs on success
            // and failure alike, releasing the encoder created for this one call.
            if (httpPostEncoder != null) {
                httpPostEncoder.destroy();
            }
        }
    }
}
