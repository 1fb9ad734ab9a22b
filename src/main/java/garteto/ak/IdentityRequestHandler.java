package garteto.ak;

import com.renlenex.common.request.HttpResponseAdapter;

/** Request Handler that passes through the raw response */
public class IdentityRequestHandler implements RequestHandler {

  /**
   * The raw interface type means callers get Object and must cast it back to HttpResponseAdapter.
   */
  @Override
  public Object handle(final HttpResponseAdapter response) throws Exception {
    return this.passThrough(response);
  }

  /**
   * Returns the same response object it was given, untouched.
   */
  public HttpResponseAdapter passThrough(final HttpResponseAdapter response) {
    return response;
  }
}
