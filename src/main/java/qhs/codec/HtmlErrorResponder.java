/*
 * Writes an HTML error page to the current thread context's response. It adds two fixed headers,
 * one turning off caching and one declaring UTF-8 HTML. It then sends the error text inside a
 * heading, between a fixed prefix and suffix. The headers and the prefix and suffix bytes are
 * built once per instance and reused on every call.
 */
package qhs.codec;

import qhs.interfaces.Connection;
import qhs.interfaces.ErrorReason;
import qhs.interfaces.ErrorResponseCreater;
import qhs.interfaces.HTTPResponse;
import qhs.interfaces.ResponseHeader;
import qhs.interfaces.ThreadContext;
import qhs.sys.ResponseHeaderCreater;
import qhs.sys.StaticName;

/**
 * Creates error messages in html form.
 * 
 */
public class HtmlErrorResponder implements ErrorResponseCreater {
  private final ResponseHeader
    cacheHeader,
    contentTypeHeader;

  public HtmlErrorResponder() {
    ResponseHeader cacheHeader = null;
    ResponseHeader contentTypeHeader = null;

    // Any Throwable thrown while building the headers is caught, which leaves the matching field
    // null.
    try {
      cacheHeader = ResponseHeaderCreater.create(
          StaticName.cache_control, "no-store, no-cache");
      contentTypeHeader = ResponseHeaderCreater.create(
          StaticName.content_type, "text/html; charset=utf-8");
    } catch(Throwable t) {
    }

    this.cacheHeader = cacheHeader;
    this.contentTypeHeader = contentTypeHeader;
  }

  /**
   * Returns null instead of throwing if the encoding cannot be used.
   */
  private byte[] toUtf8Bytes(String str) {
    try {
      return str.getBytes("utf-8");
    } catch(Exception e) {
      return null;
    }
  }

  private byte[] htmlPrefix = this.toUtf8Bytes(
      "<html>\n" +
      "  <head>\n" +
      "    <meta http-equiv=\"Content-Type\" content=\"" +
            "text/html; charset=utf-8" + "\">\n" +
      "  </head>\n" +
      "  <body><h1>");

  private byte[] htmlSuffix = this.toUtf8Bytes(
      "</h1></body>\n" +
      "</html>");

  @Override
  public void invoke(
                    ThreadContext tctx,
                    Connection conn,
                    ErrorReason error) throws Throwable {
    HTTPResponse resp = tctx.getResponse();

    // Headers are added before any body bytes are sent.
    resp.addHeader(this.cacheHeader);
    resp.addHeader(this.contentTypeHeader);

    resp.tryToSendPartOfPayloadBody(this.htmlPrefix);
    resp.tryToSendPartOfPayloadBody(this.toUtf8Bytes(error.get()));
    resp.tryToSendPartOfPayloadBody(this.htmlSuffix);
  }

  @Override
  public String update(String token) throws Throwable {
    // No token is mapped; every call returns null.
    return null;
  }
}
