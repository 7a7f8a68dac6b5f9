/*
 * Immutable, serializable pair of a name and a string value.
 */
package se.pelletra.itu.saml.sp.model;

import java.io.Serializable;

public record NameValue(String name, String value) implements Serializable {}
