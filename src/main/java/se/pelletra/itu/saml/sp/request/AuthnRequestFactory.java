/*
 * Builds SAML 2.0 AuthnRequest objects addressed to an identity provider, in a basic form and in a
 * form with extra options. Both pick the Destination by matching the request binding against the
 * IdP's single sign-on services. Both stamp a random UUID as ID and the current time, name the
 * service provider as Issuer and ask for a transient NameID. The fuller overload can also set
 * ForceAuthn, IsPassive, an attribute consuming service index, audience conditions and an exact
 * requested authentication context.
 */
package se.pelletra.itu.saml.sp.request;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.NameIDType;
import org.opensaml.saml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml.saml2.core.impl.AudienceBuilder;
import org.opensaml.saml.saml2.core.impl.AudienceRestrictionBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnRequestBuilder;
import org.opensaml.saml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml.saml2.core.impl.NameIDPolicyBuilder;
import org.opensaml.saml.saml2.core.impl.RequestedAuthnContextBuilder;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;

public class AuthnRequestFactory {

  /**
   * Throws NullPointerException when the metadata has no SAML 2.0 IdP descriptor, because
   * getIDPSSODescriptor's result is used without a check.
   */
  public AuthnRequest getRequest(
      String requestBinding,
      String returnBinding,
      String spEntityId,
      EntityDescriptor idpMetadata) {

    // Create link to IDP
    AuthnRequest request = new AuthnRequestBuilder().buildObject();
    request.setID(UUID.randomUUID().toString());
    request.setVersion(SAMLVersion.VERSION_20);

    List<SingleSignOnService> ssoServices =
        idpMetadata.getIDPSSODescriptor(SAMLConstants.SAML20P_NS).getSingleSignOnServices();

    // Stays null when no service uses requestBinding, which leaves Destination unset. When several
    // services share the binding, the first one wins.
    String ssoLocation = null;
    for (SingleSignOnService singleSignOnService : ssoServices) {
      // The match ignores case, so a binding URI given in different letter case still selects the
      // service.
      if (requestBinding.equalsIgnoreCase(singleSignOnService.getBinding())) {
        ssoLocation = singleSignOnService.getLocation();
        break;
      }
    }

    request.setDestination(ssoLocation);
    request.setIssueInstant(Instant.now());
    // ProtocolBinding names the binding the IdP should use for its response, which may differ from
    // requestBinding used to send this request.
    request.setProtocolBinding(returnBinding);

    Issuer issuer = new IssuerBuilder().buildObject();
    issuer.setValue(spEntityId);
    request.setIssuer(issuer);

    NameIDPolicy nameIDPolicy = new NameIDPolicyBuilder().buildObject();
    nameIDPolicy.setFormat(NameIDType.TRANSIENT);
    request.setNameIDPolicy(nameIDPolicy);
    return request;
  }

  /**
   * Builds the same request as the basic overload, plus the options.
   * attributeConsumingServiceIndex must be non-null because it is unboxed in the comparison below.
   * loaValues may be null or empty.
   */
  public AuthnRequest getRequest(
      String requestBinding,
      String returnBinding,
      boolean forceAuthn,
      boolean isPassive,
      boolean includeAudienceRestriction,
      Integer attributeConsumingServiceIndex,
      String spEntityId,
      Collection<String> loaValues,
      EntityDescriptor idpMetadata) {

    // Create link to IDP
    AuthnRequest request = new AuthnRequestBuilder().buildObject();
    request.setForceAuthn(forceAuthn);
    request.setIsPassive(isPassive);
    request.setID(UUID.randomUUID().toString());
    request.setVersion(SAMLVersion.VERSION_20);

    List<SingleSignOnService> ssoServices =
        idpMetadata.getIDPSSODescriptor(SAMLConstants.SAML20P_NS).getSingleSignOnServices();

    String ssoLocation = null;
    for (SingleSignOnService singleSignOnService : ssoServices) {
      if (requestBinding.equalsIgnoreCase(singleSignOnService.getBinding())) {
        ssoLocation = singleSignOnService.getLocation();
        break;
      }
    }

    request.setDestination(ssoLocation);
    request.setIssueInstant(Instant.now());
    request.setProtocolBinding(returnBinding);
    // A negative index such as -1 leaves the attribute out; 0 and above are sent as given.
    if (attributeConsumingServiceIndex >= 0) {
      request.setAttributeConsumingServiceIndex(attributeConsumingServiceIndex);
    }

    Issuer issuer = new IssuerBuilder().buildObject();
    issuer.setValue(spEntityId);

    request.setIssuer(issuer);

    if (includeAudienceRestriction) {
      AudienceRestrictionBuilder audienceRestrictionBuilder = new AudienceRestrictionBuilder();
      AudienceBuilder audienceBuilder = new AudienceBuilder();
      AudienceRestriction audienceRestriction = audienceRestrictionBuilder.buildObject();
      Audience clientAudience = audienceBuilder.buildObject();
      Audience idpAudience = audienceBuilder.buildObject();

      // One AudienceRestriction holds two audiences: the fixed client URI and the IdP's own entity
      // ID.
      clientAudience.setURI("samltokenbearerclient");
      idpAudience.setURI(idpMetadata.getEntityID());
      audienceRestriction.getAudiences().add(clientAudience);
      audienceRestriction.getAudiences().add(idpAudience);
      Conditions conditions = new ConditionsBuilder().buildObject();
      conditions.getAudienceRestrictions().add(audienceRestriction);
      request.setConditions(conditions);
    }

    // Each LoA value becomes one AuthnContextClassRef, in iteration order. For example, two values
    // yield two refs under a single RequestedAuthnContext.
    if (loaValues != null && !loaValues.isEmpty()) {
      RequestedAuthnContext requestedAuthnContext = new RequestedAuthnContextBuilder().buildObject();
      for (String loaValue : loaValues) {
        AuthnContextClassRef authnContextClassRefLoa =
                new AuthnContextClassRefBuilder().buildObject();
        authnContextClassRefLoa.setURI(loaValue);
        requestedAuthnContext.getAuthnContextClassRefs().add(authnContextClassRefLoa);
      }
      // EXACT comparison asks the IdP to authenticate with exactly one of the listed context
      // classes.
      requestedAuthnContext.setComparison(AuthnContextComparisonTypeEnumeration.EXACT);
      request.setRequestedAuthnContext(requestedAuthnContext);
    }

    NameIDPolicy nameIDPolicy = new NameIDPolicyBuilder().buildObject();
    nameIDPolicy.setFormat(NameIDType.TRANSIENT);
    request.setNameIDPolicy(nameIDPolicy);
    return request;
  }
}
