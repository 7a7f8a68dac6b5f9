/*
 * Selects whether an IdP endpoint lookup targets login or logout services.
 */
package se.pelletra.itu.saml.sp.request;

public enum RedirectRequestType {
  LOGOUT,
  LOGIN
}
