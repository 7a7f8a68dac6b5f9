/*
 * Decodes a SAML message posted over HTTP POST into a message context. Each call builds a new
 * decoder, configures it, initializes it, uses it and destroys it, so no decoder state is shared
 * between requests.
 */
package se.pelletra.itu.saml.sp.response.post;

import javax.servlet.http.HttpServletRequest;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.decoder.MessageDecodingException;
import org.opensaml.saml.saml2.binding.decoding.impl.HTTPPostDecoder;

public class PostResponseService {

    public MessageContext getResponseMessageContext(HttpServletRequest request) throws ComponentInitializationException, MessageDecodingException {
        HTTPPostDecoder httpPostDecoder = new HTTPPostDecoder();
        httpPostDecoder.setHttpServletRequest(request);
        // The request is set before initialize because OpenSAML components reject configuration
        // changes once they are initialized.
        httpPostDecoder.initialize();
        httpPostDecoder.decode();

        MessageContext messageContext = httpPostDecoder.getMessageContext();
        httpPostDecoder.destroy();

        return messageContext;
    }
}
