/*
 * Handles a response by returning its text, both through the untyped handle method and through the
 * typed extractString.
 */
package garteto.ak;

import com.renlenex.common.request.HttpResponseAdapter;

/**
 * String Request Handler
 */

public class StringRequestHandler implements RequestHandler {

  @Override
  public Object handle(final HttpResponseAdapter response) throws Exception {
    return this.extractString(response);
  }

  public String extractString(final HttpResponseAdapter response) {
    return response.getText();
  }
}
