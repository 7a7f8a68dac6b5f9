/*
 * Builds a Response, posts it Base64-encoded as the SAMLResponse parameter of a mock request, and
 * checks that PostResponseService decodes it into a message context holding an equal Response.
 */
package se.pelletra.itu.saml.sp.response.post;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensaml.messaging.decoder.MessageDecodingException;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.StatusCode;
import org.springframework.mock.web.MockHttpServletRequest;

import se.pelletra.itu.saml.sp.TestData;
import se.pelletra.itu.saml.sp.response.ResponseUtils;

class PostResponseServiceTest {

  @BeforeAll
  static void init() throws Exception {
    TestData.init();
  }

  @Test
  void decodesPostedResponse() throws Exception {
    Response posted = TestData.build(Response.DEFAULT_ELEMENT_NAME);
    posted.setID("_response");
    posted.setStatus(ResponseUtils.createStatus(StatusCode.SUCCESS, null, null));
    String xml = TestData.toXml(posted);
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/acs");
    // Plain Base64 without deflate, as the POST binding carries it.
    request.addParameter("SAMLResponse",
        Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));

    Object message = new PostResponseService().getResponseMessageContext(request).getMessage();

    // Comparing the serialized XML, not just IDs, shows the whole element survives decoding.
    assertEquals(xml, TestData.toXml((Response) message));
    // A request with no SAMLResponse parameter fails with MessageDecodingException rather than
    // yielding an empty context.
    assertThrows(MessageDecodingException.class, () -> new PostResponseService()
        .getResponseMessageContext(new MockHttpServletRequest("POST", "/acs")));
  }
}
