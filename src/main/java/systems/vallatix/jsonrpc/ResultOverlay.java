package systems.vallatix.jsonrpc;

/**
 * A view of one value inside a reply body, without a copy. A string value's span includes its
 * quotes.
 */
public final class ResultOverlay {

  private final byte[] body;
  private final int resultOffset;
  private final int resultLength;

  public ResultOverlay(final byte[] body, final int resultOffset, final int resultLength) {
    this.body = body;
    this.resultOffset = resultOffset;
    this.resultLength = resultLength;
  }

  public byte[] getBody() {
    return body;
  }

  public int getResultOffset() {
    return resultOffset;
  }

  public int getResultLength() {
    return resultLength;
  }
}
