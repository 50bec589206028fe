/*
 * Builds JSON-RPC 2.0 request bodies as ASCII bytes in a per-thread scratch buffer and returns a
 * trimmed copy. Helpers write each request member by member (method, jsonrpc version, optional id,
 * optional params), taking and returning the write offset. A helper that needs more room calls
 * expand, which replaces the thread-local buffer, so callers re-read requestBuffer after writing
 * instead of trusting their local reference. Batch bodies wrap the requests in brackets and prefix
 * each id with its position and '-', the form RpcReplyBodyParser strips to place replies.
 */
package systems.vallatix.jsonrpc;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.IntStream;

import static java.nio.charset.StandardCharsets.US_ASCII;

public final class RpcRequestBodyFactory {

  private RpcRequestBodyFactory() {
  }

  /**
   * Sends the same method once per params array, in iteration order. Request n gets the id "n-"
   * followed by id. An empty iterable throws the shared RpcEmptyBatchException instance.
   */
  public static byte[] createBatchRequest(final byte[] method,
                                          final byte[] id,
                                          final Iterable<byte[][]> batch) {
    final var iterator = batch.iterator();
    if (iterator.hasNext()) {
      byte[] buffer = requestBuffer.get();
      // The '[' sits at index 0 and requests are written from index 1. expand copies everything
      // before the offset, so the '[' survives growth.
      buffer[0] = '[';
      // fieldsLength is 51, so for a one-byte method and the id abc, minBufferLength is 51 + 1 + 3
      // = 55 before the prefix is added.
      final int minBufferLength = fieldsLength + method.length + id.length;
      for (int requestNum = 0, offset = 1; ; ) {
        final var params = iterator.next();
        // Only a request with a successor gets a trailing ',', so no comma comes before ']'.
        final boolean delimit = iterator.hasNext();
        offset = bufferRequest(buffer, minBufferLength, method, offset, requestNum, id, params, delimit);
        // The shared buffer may have been replaced by a larger one.
        buffer = requestBuffer.get();
        if (delimit) {
          ++requestNum;
        } else {
          return closeBatch(buffer, offset);
        }
      }
    } else {
      throw RpcEmptyBatchException.singleton;
    }
  }

  /**
   * Takes each request's method from the map key and its params from the value. Request numbers
   * follow the map's iteration order, which is the order the reply parser uses to place results.
   * Byte array keys are compared by identity, so equal method bytes in different arrays are
   * separate entries.
   */
  public static byte[] createBatchRequest(final byte[] id,
                                          final Map<byte[], byte[][]> batch) {
    final var iterator = batch.entrySet().iterator();
    if (iterator.hasNext()) {
      byte[] buffer = requestBuffer.get();
      buffer[0] = '[';
      // The method length varies per entry, so it is added inside the loop.
      final int minBufferLength = fieldsLength + id.length;
      for (int requestNum = 0, offset = 1; ; ) {
        final var request = iterator.next();
        final byte[] method = request.getKey();
        final boolean delimit = iterator.hasNext();
        offset = bufferRequest(buffer, minBufferLength + method.length, method, offset, requestNum, id, request.getValue(), delimit);
        buffer = requestBuffer.get();
        if (delimit) {
          ++requestNum;
        } else {
          return closeBatch(buffer, offset);
        }
      }
    } else {
      throw RpcEmptyBatchException.singleton;
    }
  }

  /**
   * For request 12 this gives the bytes of "12-".
   */
  private static byte[] createRequestIdPrefix(final int requestNum) {
    return (Integer.toString(requestNum) + BATCHED_REQUEST_ID_DELIMETER).getBytes(US_ASCII);
  }

  /**
   * Doubles the buffer, or grows it to the length needed if that is more, when the fixed fields
   * and the id prefix do not fit. The grown array reaches the caller only through requestBuffer,
   * since this parameter is local.
   */
  private static int bufferRequest(byte[] buffer,
                                   final int minBufferLength,
                                   final byte[] method,
                                   int offset,
                                   final int requestNum,
                                   final byte[] id,
                                   final byte[][] params,
                                   final boolean delimit) {
    final var idPrefix = createRequestIdPrefix(requestNum);
    // Checks only the fixed fields, method, id and prefix; bufferParams checks the param bytes as
    // it writes them.
    if (offset + minBufferLength + idPrefix.length > buffer.length) {
      buffer = expand(buffer, offset, Math.max(buffer.length << 1, offset + minBufferLength + idPrefix.length));
    }
    return bufferRequest(buffer, offset, method, idPrefix, id, params, delimit);
  }

  /**
   * Copies into a fresh array one byte longer and appends ']', so the returned body does not share
   * the thread's buffer, which the next call overwrites.
   */
  private static byte[] closeBatch(final byte[] buffer, final int offset) {
    final byte[] request = new byte[offset + 1];
    System.arraycopy(buffer, 0, request, 0, offset);
    request[offset] = ']';
    return request;
  }

  /**
   * With no params, the params member is left out entirely.
   */
  public static byte[] createRequest(final byte[] method, final byte[] id) {
    return createRequest(method, id, new byte[0][]);
  }

  public static byte[] createRequest(final byte[] method, final byte[] id, final byte[] param) {
    return createRequest(method, id, new byte[][]{param});
  }

  /**
   * Grows the buffer up front for the fixed fields, method and id, then writes with no id prefix.
   * The copy comes from requestBuffer.get() rather than the local buffer because bufferParams may
   * have replaced it.
   */
  public static byte[] createRequest(final byte[] method, final byte[] id, final byte[][] params) {
    byte[] buffer = requestBuffer.get();

    if (fieldsLength + method.length + id.length > buffer.length) {
      buffer = expand(buffer, 0, Math.max(buffer.length << 1, fieldsLength + method.length + id.length));
    }

    final int offset = bufferRequest(buffer, 0, method, id, params);
    return Arrays.copyOfRange(requestBuffer.get(), 0, offset);
  }

  /**
   * Same member order as the single-request form, with the index prefix inside the id and an
   * optional trailing ','.
   */
  private static int bufferRequest(final byte[] buffer,
                                   int offset,
                                   final byte[] method,
                                   final byte[] idPrefix,
                                   final byte[] id,
                                   final byte[][] params,
                                   final boolean delimit) {
    offset = bufferMethod(buffer, offset, method);
    offset = bufferVersion(buffer, offset);
    offset = bufferId(buffer, offset, idPrefix, id);
    return bufferParams(buffer, offset, params, delimit);
  }

  private static int bufferRequest(final byte[] buffer,
                                   int offset,
                                   final byte[] method,
                                   final byte[] id,
                                   final byte[][] params) {
    offset = bufferMethod(buffer, offset, method);
    offset = bufferVersion(buffer, offset);
    offset = bufferId(buffer, offset, id);
    return bufferParams(buffer, offset, params, false);
  }

  /**
   * Writes {"method":" then the method bytes and a closing quote, so the object's opening brace
   * comes from here.
   */
  private static int bufferMethod(final byte[] buffer,
                                  int offset,
                                  final byte[] method) {
    System.arraycopy(methodField, 0, buffer, offset, methodField.length);
    offset += methodField.length;
    System.arraycopy(method, 0, buffer, offset, method.length);
    offset += method.length;
    buffer[offset++] = '"';
    return offset;
  }

  private static int bufferVersion(final byte[] buffer,
                                   int offset) {
    System.arraycopy(version2_0Field, 0, buffer, offset, version2_0Field.length);
    return offset + version2_0Field.length;
  }

  /**
   * An empty id leaves the id member out entirely. Otherwise, for prefix 2- and id abc, this
   * writes ,"id":"2-abc".
   */
  private static int bufferId(final byte[] buffer,
                              int offset,
                              final byte[] idPrefix,
                              final byte[] id) {
    if (id.length > 0) {
      System.arraycopy(idField, 0, buffer, offset, idField.length);
      offset += idField.length;
      System.arraycopy(idPrefix, 0, buffer, offset, idPrefix.length);
      offset += idPrefix.length;
      System.arraycopy(id, 0, buffer, offset, id.length);
      offset += id.length;
      buffer[offset++] = '"';
    }
    return offset;
  }

  private static int bufferId(final byte[] buffer,
                              int offset,
                              final byte[] id) {
    if (id.length > 0) {
      System.arraycopy(idField, 0, buffer, offset, idField.length);
      offset += idField.length;
      System.arraycopy(id, 0, buffer, offset, id.length);
      offset += id.length;
      buffer[offset++] = '"';
    }
    return offset;
  }

  /**
   * Writes ,"params":[p1,p2] when there are params, then the object's '}' and, if delimit is set,
   * a ','. No room check comes before the params member, or before the closing bytes when params
   * is empty; the spare bytes counted in fieldsLength cover them.
   */
  private static int bufferParams(byte[] buffer,
                                  int offset,
                                  final byte[][] params,
                                  final boolean delimit) {
    if (params.length > 0) {
      System.arraycopy(paramsField, 0, buffer, offset, paramsField.length);
      offset += paramsField.length;
      final int last = params.length - 1;
      for (int i = 0; i < last; i++) {
        final var param = params[i];
        // Before a middle param, make room for it and every remaining param at once: each param
        // plus one separator byte, plus 4. For remaining lengths 3 and 5, that is 4 + 6 + 4 = 14
        // bytes past offset.
        if ((offset + param.length) >= buffer.length) {
          final int spaceNeeded = IntStream.range(i, params.length).map(j -> 1 + params[j].length).sum() + 4;
          buffer = expand(buffer, offset, offset + spaceNeeded);
        }
        System.arraycopy(param, 0, buffer, offset, param.length);
        offset += param.length;
        buffer[offset++] = ',';
      }
      final var param = params[last];
      // Room for the last param plus the closing bracket, brace and delimiter.
      if ((offset + param.length + 3) > buffer.length) {
        buffer = expand(buffer, offset, offset + param.length + 3);
      }
      System.arraycopy(param, 0, buffer, offset, param.length);
      offset += param.length;
      buffer[offset++] = ']';
    }

    buffer[offset++] = '}';
    if (delimit) {
      buffer[offset++] = ',';
    }

    return offset;
  }

  // Replaces the thread's shared buffer with a larger copy.
  private static byte[] expand(final byte[] buffer, final int offset, final int newLength) {
    // Only bytes before offset are copied, since that is everything written so far.
    final byte[] expanded = new byte[newLength];
    System.arraycopy(buffer, 0, expanded, 0, offset);
    requestBuffer.set(expanded);
    return expanded;
  }

  /**
   * The text goes in as is between the quotes; under US_ASCII, any non-ASCII character becomes
   * '?'.
   */
  public static byte[] createStringParam(final String param) {
    return ("\"" + param + '"').getBytes(US_ASCII);
  }

  public static byte[][] createStringParams(final String param) {
    return new byte[][]{createStringParam(param)};
  }

  /**
   * Raw text for a literal JSON value such as a number or object; nothing is added around it.
   */
  public static byte[] createParam(final String param) {
    return param.getBytes(US_ASCII);
  }

  public static byte[][] createParams(final String param) {
    return new byte[][]{createParam(param)};
  }

  /**
   * Returns one of two shared arrays, the same instance on every call.
   */
  public static byte[] createBoolParam(final boolean bool) {
    return bool ? TRUE : FALSE;
  }

  private static final byte[] methodField = "{\"method\":\"".getBytes(US_ASCII);
  private static final byte[] version2_0Field = ",\"jsonrpc\":\"2.0\"".getBytes(US_ASCII);
  private static final byte[] idField = ",\"id\":\"".getBytes(US_ASCII);
  private static final byte[] paramsField = ",\"params\":[".getBytes(US_ASCII);

  /**
   * Fixed field text, the version member included, plus 6 spare bytes. Callers add the method and
   * id lengths.
   */
  private static final int fieldsLength = methodField.length + version2_0Field.length + idField.length + paramsField.length + 6;

  /**
   * Each thread has its own buffer, starting at 128 bytes. expand only ever makes it larger, and
   * the larger array is kept for later requests on that thread.
   */
  private static final ThreadLocal<byte[]> requestBuffer = ThreadLocal.withInitial(() -> new byte[128]);

  /**
   * Separates the batch index from the caller's id. The reply parser imports it, so both sides
   * split ids the same way.
   */
  static final char BATCHED_REQUEST_ID_DELIMETER = '-';
  private static final byte[] TRUE = "true".getBytes(US_ASCII);
  private static final byte[] FALSE = "false".getBytes(US_ASCII);
}
