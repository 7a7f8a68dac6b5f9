/*
 * Signs SAML protocol messages and objects with RSA-SHA256 using a given credential.
 * signProtocolMessage picks what to sign by message kind and passes each target to
 * signObjectWithDefaultSigningParameters. That method builds fixed parameters and hands them to
 * signObject, the single point that calls OpenSAML's SignatureSupport. One key-info generator
 * factory is shared by all calls.
 */
package se.pelletra.itu.saml.sp.security.sign;

import java.util.List;

import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.saml2.core.ArtifactResponse;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.encryption.support.EncryptionConstants;
import org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to handle SAMLObject signing and associated tasks
 */
public class DefaultMessageSigningService implements MessageSigningService {


    private static final Logger log = LoggerFactory.getLogger(DefaultMessageSigningService.class);

    /**
     * Configured to put only the signer's own certificate in KeyInfo, without its chain.
     */
    private final X509KeyInfoGeneratorFactory keyInfoGenerator;

    public DefaultMessageSigningService() {
        this.keyInfoGenerator = new X509KeyInfoGeneratorFactory();
        this.keyInfoGenerator.setEmitEntityCertificate(true);
        this.keyInfoGenerator.setEmitEntityCertificateChain(false);
    }

    /**
     * Sign a protocol message.  If the message is a response containing
     * assertions, the assertions are signed.  For an artifact response the
     * wrapped message and the artifact response itself are signed.  Any
     * other signable message is signed itself.
     *
     * @param protocolMessage the protocol message
     * @param credential the signing credential
     * @throws SignatureException on signing errors
     */
    @Override
    public void signProtocolMessage(SAMLObject protocolMessage, Credential credential) throws SignatureException {

        // A message that is not signable is left untouched, and no error is raised.
        if(protocolMessage instanceof SignableSAMLObject) {

            SignableSAMLObject signableProtocolMessage = (SignableSAMLObject)protocolMessage;
            log.debug("Message {} is signable", protocolMessage.getClass().getSimpleName());

            // A Response with at least one assertion gets only its assertions signed, and the
            // Response element itself stays unsigned. For example, a Response with two assertions
            // ends up with two signatures, one inside each assertion.
            if(hasAssertion(signableProtocolMessage)) {

                signAssertion(signableProtocolMessage, credential);
            } else if (signableProtocolMessage instanceof ArtifactResponse) {

                signArtifactResponse(signableProtocolMessage, credential);
            } else {

                //Sign message itself
                signObjectWithDefaultSigningParameters(signableProtocolMessage, credential);
            }
        }
    }

    /**
     * True only for a Response with a non-empty assertion list. Any other type gives false, and so
     * does null, because instanceof is false for null.
     */
    private boolean hasAssertion(SAMLObject protocolMessage) {

       if (protocolMessage instanceof final Response response) {
           final List<Assertion> assertions = response.getAssertions();
           return !assertions.isEmpty();
       }
       return false;
    }

    private void signArtifactResponse(SignableSAMLObject signableProtocolMessage, Credential credential) throws SignatureException {

        final ArtifactResponse artifactResponse = (ArtifactResponse)signableProtocolMessage;
        final SAMLObject payload = artifactResponse.getMessage();

        // The wrapped message is signed before the outer ArtifactResponse because the outer
        // signature digests the whole element, including the inner signature. Signing the inner
        // message afterwards would alter content already covered by the outer signature. A null
        // payload is skipped, and then only the outer element is signed.
        if (hasAssertion(payload)) {

            signAssertion((SignableSAMLObject) payload, credential);
        } else if (payload != null) {
            signObjectWithDefaultSigningParameters((SignableSAMLObject) payload, credential);
        }

        signObjectWithDefaultSigningParameters(signableProtocolMessage, credential);
    }

    /**
     * The caller must pass a Response, which hasAssertion guarantees, or the cast fails. Each
     * assertion is signed separately with the same credential.
     */
    private void signAssertion(SignableSAMLObject signableProtocolMessage, Credential credential) throws SignatureException {

        final List<Assertion> assertions = ((Response)signableProtocolMessage).getAssertions();
        for (final Assertion assertion : assertions) {

            signObjectWithDefaultSigningParameters(assertion, credential);
        }
    }

    @Override
    public <T extends SignableSAMLObject> void signObjectWithDefaultSigningParameters(T object, Credential credential) throws SignatureException {

        signObject(object, getDefaultSignatureSigningParameters(credential));
    }

    @Override
    public <T extends SignableSAMLObject> void signObject(T object, SignatureSigningParameters defaultSignatureSigningParameters) throws SignatureException {
        try {

            SignatureSupport.signObject(object, defaultSignatureSigningParameters);

        } catch (org.opensaml.security.SecurityException | MarshallingException e) {
            throw new SignatureException("Failed to sign object of type " + object.getClass().getSimpleName(), e);
        }
    }

    @Override
    public SignatureSigningParameters getDefaultSignatureSigningParameters(Credential credential) {

        // A new parameter object is built on each call, so a caller can adjust it before passing
        // it to signObject without affecting other calls. Because the algorithm is RSA-SHA256, the
        // credential must hold an RSA private key.
        SignatureSigningParameters signatureSigningParameters = new SignatureSigningParameters();
        signatureSigningParameters.setSigningCredential(credential);
        signatureSigningParameters.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signatureSigningParameters.setSignatureReferenceDigestMethod(EncryptionConstants.ALGO_ID_DIGEST_SHA256);
        signatureSigningParameters.setSignatureCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        // newInstance gives each parameter set its own KeyInfoGenerator built from the shared
        // factory settings.
        signatureSigningParameters.setKeyInfoGenerator(keyInfoGenerator.newInstance());

        return signatureSigningParameters;
    }
}
