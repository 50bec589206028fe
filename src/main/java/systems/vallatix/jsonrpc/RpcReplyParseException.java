package systems.vallatix.jsonrpc;

/**
 * Thrown for a reply body that RpcReplyBodyParser can't read.
 */
public final class RpcReplyParseException extends RuntimeException {

  public RpcReplyParseException(final String message) {
    super(message);
  }
}
