/*
 * Static helpers for handling SAML assertions and statuses. They decrypt an encrypted assertion
 * with a private key and certificate, flatten an assertion's attributes into name-value pairs,
 * read the authentication context class reference, and build Status objects with an optional
 * nested code and message. The methods share no state beyond three builder instances. None depends
 * on another except createStatus, which delegates the code part to createStatusCode.
 */
package se.pelletra.itu.saml.sp.response;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.StatusMessage;
import org.opensaml.saml.saml2.core.impl.StatusBuilder;
import org.opensaml.saml.saml2.core.impl.StatusCodeBuilder;
import org.opensaml.saml.saml2.core.impl.StatusMessageBuilder;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.encryption.EncryptedData;
import org.opensaml.xmlsec.encryption.support.Decrypter;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;

import se.pelletra.itu.saml.sp.model.NameValue;

public class ResponseUtils {

    /**
     * Shared builders reused by every call, one instance per object type.
     */
    public static final StatusBuilder STATUS_BUILDER = new StatusBuilder();
    public static final StatusCodeBuilder STATUS_CODE_BUILDER = new StatusCodeBuilder();
    public static final StatusMessageBuilder STATUS_MESSAGE_BUILDER = new StatusMessageBuilder();


    private ResponseUtils() {
    }

    public static Assertion decryptAssertion(EncryptedAssertion assertion, PrivateKey key,
                                             X509Certificate certificate)
            throws DecryptionException {
        BasicX509Credential decryptionCredential = new BasicX509Credential(certificate, key);
        EncryptedData encryptedData = assertion.getEncryptedData();
        // No resolver is given for the data key. The key-encryption key comes only from the
        // supplied credential, and the encrypted key is looked for inline in the EncryptedData's
        // KeyInfo. A wrong key or an encrypted key that cannot be found ends in
        // DecryptionException.
        Decrypter decrypter = new Decrypter(null,
                new StaticKeyInfoCredentialResolver(decryptionCredential), new InlineEncryptedKeyResolver());
        // The cast expects the decrypted element to be an Assertion; any other content throws
        // ClassCastException.
        return (Assertion) decrypter.decryptData(encryptedData);
    }

    /**
     * Emits one NameValue per attribute value, in document order, so a multi-valued attribute
     * repeats its name. For example, an attribute named mail with two values yields two entries,
     * both named mail. An attribute with no values adds nothing, and an assertion with no
     * attribute statements yields an empty list.
     */
    public static Collection<NameValue> extractAttributes(Assertion assertion){
        Collection<NameValue> assertionNameValues = new ArrayList<>();
        List<AttributeStatement> attributeStatements = assertion.getAttributeStatements();
        for (AttributeStatement attributeStatement : attributeStatements) {
            List<Attribute> attributes = attributeStatement.getAttributes();
            for (Attribute attribute : attributes) {
                String attributeName = attribute.getName();

                List<XMLObject> attributeValues = attribute.getAttributeValues();
                for (XMLObject value : attributeValues) {
                    // The text is read from the value's DOM element, so the assertion must still
                    // carry its DOM, as it does after unmarshalling. For a value with child
                    // elements, their text is concatenated.
                    String attributeValue = value.getDOM().getTextContent();
                    assertionNameValues.add(new NameValue(attributeName, attributeValue));
                }
            }
        }
        return assertionNameValues;
    }

    /**
     * Returns the class reference text of the first AuthnStatement that has a context, a class ref
     * and a DOM. Statements missing any of these are skipped, and null is returned when none
     * qualifies.
     */
    public static String extractLoa(Assertion assertion){
        String loa = null;
        for(AuthnStatement authnStatement : assertion.getAuthnStatements()){
            if(authnStatement.getAuthnContext() != null
                    && authnStatement.getAuthnContext().getAuthnContextClassRef() != null
                    && authnStatement.getAuthnContext().getAuthnContextClassRef().getDOM() != null){
                loa = authnStatement.getAuthnContext().getAuthnContextClassRef().getDOM().getTextContent();
                break;
            }
        }
        return loa;
    }

    /**
     * A null message leaves out the StatusMessage. For example, with code and subCode set and
     * message null, the result is Status containing StatusCode(code), which contains
     * StatusCode(subCode), and no message.
     */
    public static Status createStatus(String code, String subCode, String message) {
        Status status = STATUS_BUILDER.buildObject();
        status.setStatusCode(createStatusCode(code, subCode));
        if (message != null) {
            StatusMessage statusMessage = STATUS_MESSAGE_BUILDER.buildObject();
            statusMessage.setValue(message);
            status.setStatusMessage(statusMessage);
        }

        return status;
    }

    public static StatusCode createStatusCode(String code, String subCode) {
        StatusCode statusCode = STATUS_CODE_BUILDER.buildObject();
        statusCode.setValue(code);

        // Only one level of nesting is built, and a null subCode gives a single StatusCode; the
        // top code is set even when it is null.
        if (subCode != null) {
            StatusCode subStatusCode = STATUS_CODE_BUILDER.buildObject();
            subStatusCode.setValue(subCode);
            statusCode.setStatusCode(subStatusCode);
        }

        return statusCode;
    }
}
