package systems.vallatix.jsonrpc;

/**
 * The kind of a JSON value, as told by its first byte.
 */
public enum ResultType {
  STRING,
  NUMBER,
  TRUE,
  FALSE,
  ARRAY,
  OBJECT,
  NULL
}
