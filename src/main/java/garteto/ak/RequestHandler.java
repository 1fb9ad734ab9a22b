package garteto.ak;

import com.renlenex.common.request.HttpResponseAdapter;

/**
 * T is whatever the handler builds from the response; any failure is thrown to the caller.
 */
public interface RequestHandler<T> {

  /** Given a response, returns the result or throws. */
  T handle(HttpResponseAdapter response) throws Exception;
}
