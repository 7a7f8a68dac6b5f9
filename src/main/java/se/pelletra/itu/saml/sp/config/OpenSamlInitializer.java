/*
 * Runs OpenSAML's global initialization through init, logging success or logging the failure and
 * passing it on. Callers run it before building or parsing SAML objects.
 */
package se.pelletra.itu.saml.sp.config;

import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenSamlInitializer {

    private static final Logger logger = LoggerFactory.getLogger(OpenSamlInitializer.class);

    public void init() throws InitializationException {
        try {
            InitializationService.initialize();
            logger.info("OpenSAML initialization successful!");
        } catch (final Exception e) {
            logger.error("Error initializing OpenSAML", e);
            // Java's precise rethrow lets the throws clause name only InitializationException,
            // even though the catch is declared for Exception.
            throw e;
        }
    }
}
