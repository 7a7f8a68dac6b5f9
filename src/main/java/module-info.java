/**
 * Declares the sp module, which reads the SLF4J, OpenSAML, servlet, Shibboleth utility, Velocity
 * and JDK XML modules. It exports its configuration, metadata, model, request, response and
 * security packages, including the post, redirect and sign subpackages.
 */
module sp {
    requires org.slf4j;
    requires org.opensaml.core;
    requires org.opensaml.security;
    requires org.opensaml.xmlsec.impl;
    requires org.opensaml.xmlsec;
    requires org.opensaml.saml;
    requires org.opensaml.saml.impl;
    requires org.opensaml.messaging;
    requires java.servlet;
    requires net.shibboleth.utilities.java.support;
    requires velocity.engine.core;
    requires java.xml;

    exports se.pelletra.itu.saml.sp.config;
    exports se.pelletra.itu.saml.sp.metadata;
    exports se.pelletra.itu.saml.sp.model;
    exports se.pelletra.itu.saml.sp.request;
    exports se.pelletra.itu.saml.sp.request.post;
    exports se.pelletra.itu.saml.sp.request.redirect;
    exports se.pelletra.itu.saml.sp.response;
    exports se.pelletra.itu.saml.sp.response.post;
    exports se.pelletra.itu.saml.sp.security;
    exports se.pelletra.itu.saml.sp.security.sign;
}
