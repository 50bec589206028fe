package systems.vallatix.jsonrpc;

/**
 * A JSON-RPC error sent by the server. getMessage() is the server's message.
 */
public final class RpcException extends RuntimeException {

  private final int code;
  private final ResultOverlay data;
  private final int offset;
  private String requestId;
  private int requestIndex;

  private RpcException(final int code,
                       final String message,
                       final ResultOverlay data,
                       final int offset) {
    super(message);
    this.code = code;
    this.data = data;
    this.offset = offset;
  }

  /**
   * offset is one past the error object's closing '}', where parsing goes on.
   */
  public static RpcException create(final int code,
                                    final String message,
                                    final ResultOverlay data,
                                    final int offset) {
    return new RpcException(code, message, data, offset);
  }

  /**
   * Stores the request's id and index and returns this exception, so it can be thrown at once.
   */
  public RpcException setRequestId(final String requestId, final int requestIndex) {
    this.requestId = requestId;
    this.requestIndex = requestIndex;
    return this;
  }

  public int getCode() {
    return code;
  }

  public ResultOverlay getData() {
    return data;
  }

  public int getOffset() {
    return offset;
  }

  public String getRequestId() {
    return requestId;
  }

  public int getRequestIndex() {
    return requestIndex;
  }
}
