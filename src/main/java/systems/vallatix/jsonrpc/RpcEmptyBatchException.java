package systems.vallatix.jsonrpc;

/**
 * Thrown when a batch request has no entries. One instance is shared, so it carries no stack
 * trace.
 */
public final class RpcEmptyBatchException extends RuntimeException {

  private RpcEmptyBatchException() {
    super("A batch request needs at least one entry.", null, false, false);
  }

  static final RpcEmptyBatchException singleton = new RpcEmptyBatchException();
}
