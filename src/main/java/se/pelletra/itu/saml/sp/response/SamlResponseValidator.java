/*
 * Checks a SAML response from an IdP. validateSignature verifies the signature on the Response
 * element against a given public key. validateAssertion checks the issuer, audience and validity
 * window of one assertion. The two are independent, and neither looks at assertion signatures or
 * at the response status.
 */
package se.pelletra.itu.saml.sp.response;

import java.security.PublicKey;
import java.time.Instant;

import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.BasicCredential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

public class SamlResponseValidator {
    private SamlResponseValidator() {
    }

    /**
     * Returns false only when the response carries no signature. A signature that breaks the SAML
     * signature profile or fails verification throws SignatureException instead, so true means a
     * signature was present and verified.
     */
    public static boolean validateSignature(Response response, PublicKey publicKey)
            throws SignatureException {
        Signature signature = response.getSignature();
        if (signature == null) {
            return false;
        }
        BasicCredential credential = new BasicCredential(publicKey);
        // The profile check runs first, so a structurally improper signature is refused before any
        // cryptographic verification.
        new SAMLSignatureProfileValidator().validate(signature);
        SignatureValidator.validate(signature, credential);
        return true;
    }

    public static boolean validateAssertion(Assertion assertion, String expectedIssuer, String expectedAudience) {
        Issuer issuer = assertion.getIssuer();
        if (issuer == null || issuer.getValue() == null
                || !issuer.getValue().equals(expectedIssuer)) {
            return false;
        }

        // Without Conditions, only the issuer check applies. Every AudienceRestriction must list
        // expectedAudience: a restriction with no audiences fails, while having no restrictions at
        // all passes.
        if (assertion.getConditions() != null) {
            for (AudienceRestriction audienceRestriction : assertion.getConditions().getAudienceRestrictions()) {
                boolean audienceMatches = false;
                for (Audience audience : audienceRestriction.getAudiences()) {
                    if (audience.getURI() != null && audience.getURI().equals(expectedAudience)) {
                        audienceMatches = true;
                    }
                }
                if (!audienceMatches) {
                    return false;
                }
            }
        }

        Instant currentTime = Instant.now();

        // NotBefore is inclusive and NotOnOrAfter exclusive, with no clock-skew allowance. With
        // NotOnOrAfter at 12:00:00, a check at exactly 12:00:00 fails.
        if (assertion.getConditions() != null && assertion.getConditions().getNotBefore() != null
                && currentTime.isBefore(assertion.getConditions().getNotBefore())) {
            return false;
        }

        if (assertion.getConditions() != null && assertion.getConditions().getNotOnOrAfter() != null
                && !currentTime.isBefore(assertion.getConditions().getNotOnOrAfter())) {
            return false;
        }

        return true;
    }
}
