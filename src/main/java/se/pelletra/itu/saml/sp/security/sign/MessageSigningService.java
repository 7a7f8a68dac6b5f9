/*
 * Contract for signing SAML objects with a credential, either with built-in default parameters or
 * with caller-supplied SignatureSigningParameters. It also offers a dispatch method that decides
 * which parts of a protocol message to sign.
 */
package se.pelletra.itu.saml.sp.security.sign;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.signature.support.SignatureException;

public interface MessageSigningService {

    <T extends SignableSAMLObject> void signObjectWithDefaultSigningParameters(T object, Credential credential) throws SignatureException;

    <T extends SignableSAMLObject> void signObject(T object, SignatureSigningParameters defaultSignatureSigningParameters) throws SignatureException;

    /**
     * Returns parameters that signObject accepts as they are, or that a caller can adjust first.
     */
    SignatureSigningParameters getDefaultSignatureSigningParameters(Credential credential);

    void signProtocolMessage(SAMLObject protocolMessage, Credential credential) throws SignatureException;
}
