/*
 * Parses JSON-RPC reply bodies straight from bytes by scanning for quoted member names, without
 * building a tree. parseResult walks one reply object byte by byte and reacts only to '"' (a
 * member name) and '}' (the end of the reply). For each known member a helper returns the offset
 * just past its value, so braces nested inside result or error values never reach that loop.
 * Results come back as ResultOverlay instances built from the body, a start offset and a length.
 * parseResultBatch runs the same routine once per reply, passing each returned offset to the next
 * call and placing each result by the index carried in its id.
 */
package systems.vallatix.jsonrpc;

import java.util.Arrays;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static systems.vallatix.jsonrpc.RpcRequestBodyFactory.BATCHED_REQUEST_ID_DELIMETER;

public final class RpcReplyBodyParser {

  private RpcReplyBodyParser() {
  }

  /**
   * Parses a reply to a single request into a one-slot array, so the id must equal expectedId
   * exactly, with no index prefix. A null result comes back as null.
   */
  public static ResultOverlay parseResult(final byte[] body,
                                          final byte[] expectedId) {
    final var results = new ResultOverlay[1];
    parseResult(body, 0, expectedId, results);
    return results[0];
  }

  /**
   * Finds the opening '[' first, then parses numRequests reply objects in sequence, each starting
   * where the previous one stopped. Replies are stored by the index in their id, not by arrival
   * order: a reply with id "1-x" fills slot 1 even if it arrives first. Slots that no reply names
   * stay null, and a body without '[' throws.
   */
  public static ResultOverlay[] parseResultBatch(final byte[] body,
                                                 final byte[] expectedId,
                                                 final int numRequests) {
    final var results = new ResultOverlay[numRequests];
    int offset = 0;
    for (; ; ) {
      if (offset == body.length) {
        throw new RpcReplyParseException("Opening bracket for batch not found: " + new String(body));
      }
      // offset is left one past the '[' so the first reply scan starts inside the array.
      if (body[offset++] == '[') {
        break;
      }
    }
    for (int i = 0; i < numRequests; ++i) {
      offset = parseResult(body, offset, expectedId, results);
    }
    return results;
  }

  /**
   * Scans one reply object from offset, stores its result in results at the index taken from the
   * id, and returns an offset for the next reply. Bytes other than '"' and '}', such as the
   * opening '{', the ':' and ',' separators and spaces, are passed over. An error member is held
   * until the closing '}' so it can be thrown with the id and index, which may come after it.
   */
  public static int parseResult(final byte[] body,
                                int offset,
                                final byte[] expectedId,
                                final ResultOverlay[] results) {
    ResultOverlay result = null;
    int resultIndex = -1;
    RpcException error = null;
    for (char bite; offset < body.length; ) {
      bite = (char) body[offset++];
      if (bite == '}') {
        if (error != null) {
          // When an error is present no result is stored, even if a result member was also read.
          throw error.setRequestId(new String(expectedId), resultIndex);
        }
        // A null id leaves resultIndex at -1, so a successful reply without a string id fails
        // here, as does a batch index past the end of results.
        if (resultIndex < 0 || resultIndex >= results.length) {
          throw new RpcReplyParseException(
              String.format("Invalid result index %d for %d requests in response body '%s'.",
                  resultIndex, results.length, new String(body)));
        }
        results[resultIndex] = result;
        // Skips two bytes after the closing brace, such as the ',' and '{' in },{ between batched
        // replies. The next call's scan passes over any other separator bytes anyway.
        return (offset + 2);
      } else if (bite == '"') {
        if (equalsField(body, offset, RESULT_FIELD)) {
          // Adding the name length plus 2 steps over the closing quote and the ':'. For "result":5
          // with 'r' at 10, the value starts at 18. continueToVal then skips any further ':' or
          // spaces.
          offset = continueToVal(body, offset + RESULT_FIELD.length + 2);
          // Booleans fall to the default branch and are rejected.
          switch (getValueType(body, offset)) {
            case STRING -> {
              result = getStringOverlay(body, offset);
              // The overlay includes both quotes. offset lands on the byte after the closing quote,
              // so a '}' there still closes the reply.
              offset += result.getResultLength();
            }
            case NUMBER -> {
              result = getNumberOverlay(body, offset);
              // The number overlay excludes its terminating ',', '}' or space, which is read next.
              offset += result.getResultLength();
            }
            case ARRAY -> {
              // skipObject starts past the opening bracket and returns one past its match, so the
              // overlay spans the whole array text, brackets included.
              final int onePastSquare = skipObject(body, offset + 1, '[', ']');
              result = new ResultOverlay(body, offset, onePastSquare - offset);
              offset = onePastSquare;
            }
            case OBJECT -> {
              final int onePastCurly = skipObject(body, offset + 1, '{', '}');
              result = new ResultOverlay(body, offset, onePastCurly - offset);
              offset = onePastCurly;
            }
            // getValueType only looked at the 'n', so the four bytes are stepped over unchecked
            // and result stays null.
            case NULL -> offset += NULL_OFFSET;
            default -> throw new RpcReplyParseException(
                String.format("Unsupported rpc result type '%s' at index %d in response body '%s'",
                    getValueType(body, offset), offset, new String(body)));
          }
        } else if (equalsField(body, offset, ERROR_FIELD)) {
          offset = continueToVal(body, offset + ERROR_FIELD.length + 2);
          switch (getValueType(body, offset)) {
            case OBJECT -> {
              error = parseRpcError(body, offset);
              // Resume after the error object so the loop does not read that object's '}' as the
              // end of the reply.
              offset = error.getOffset();
            }
            case NULL -> offset += NULL_OFFSET;
            default -> throw new RpcReplyParseException(
                "Invalid response error format: " + new String(body));
          }
        } else if (equalsField(body, offset, ID_FIELD)) {
          offset = continueToVal(body, offset + ID_FIELD.length + 2);
          switch (getValueType(body, offset)) {
            case STRING -> {
              // Step past the opening quote; j is the closing quote.
              ++offset;
              final int j = indexOf(body, offset, body.length, '"');
              // Batched ids carry the request index as a prefix before the delimiter.
              if (results.length > 1) {
                // The search starts one past the first id byte, so the index has at least one
                // digit. For "3-abc", k lands on the '-', resultIndex becomes 3, and "abc" is left
                // to compare with expectedId.
                final int k = indexOf(body, offset + 1, j, BATCHED_REQUEST_ID_DELIMETER);
                try {
                  resultIndex = Integer.parseInt(new String(body, offset, k - offset));
                } catch (final NumberFormatException e) {
                  throw new RpcReplyParseException(
                      "Invalid batched request id format: " + new String(body));
                }
                offset = k + 1;
              } else {
                // A single reply always fills slot 0, and the whole id text must equal expectedId.
                resultIndex = 0;
              }
              //noinspection ArrayEquality
              if (Arrays.equals(expectedId, 0, expectedId.length, body, offset, j)) {
                offset = j + 1;
              } else {
                throw new RpcReplyParseException(
                    String.format("Invalid request id, expected '%s', received '%s'.",
                        new String(expectedId), new String(body, offset, j - offset)));
              }
            }
            case NULL -> offset += NULL_OFFSET;
            default -> throw new RpcReplyParseException(
                "Invalid response id format: " + new String(body));
          }
        } else if (equalsField(body, offset, VERSION_FIELD)) {
          offset = continueToVal(body, offset + VERSION_FIELD.length + 2);
          switch (getValueType(body, offset)) {
            case STRING -> {
              // The version value is skipped without checking its text.
              ++offset;
              offset = indexOf(body, offset, body.length, '"') + 1;
            }
            default -> throw new RpcReplyParseException(
                "Invalid jsonrpc field value format: " + new String(body));
          }
        } else {
          // Members other than result, error, id and jsonrpc are rejected. The message shows the
          // body from this offset on.
          throw new RpcReplyParseException(
              String.format("Unknown response object field at index %d in response body '%s'.",
                  offset, new String(body, offset, body.length - offset)));
        }
      }
    }
    // Reached when the body ends before the reply's closing '}'.
    throw new RpcReplyParseException("Unexpected end of response body: " + new String(body));
  }

  /**
   * Returns an overlay that runs from the opening quote through the closing one. For "ab" at
   * offset 4, the closing quote is at 7 and the length is 4. A body that ends before a closing
   * quote throws.
   */
  private static ResultOverlay getStringOverlay(final byte[] body, final int offset) {
    for (int j = offset + 1; j < body.length; ) {
      if (body[j++] == '"') {
        return new ResultOverlay(body, offset, j - offset);
      }
    }
    throw new RpcReplyParseException("Unexpected end of response body: " + new String(body));
  }

  /**
   * The number ends at the first ',', '}' or space. That byte is not part of the overlay.
   */
  private static ResultOverlay getNumberOverlay(final byte[] body, final int offset) {
    // For 42} at offset 0 the scan stops at index 2, giving a length of 2. A number that runs to
    // the end of the body without a terminator throws.
    for (int j = offset; j < body.length; j++) {
      final byte numByte = body[j];
      if (numByte == ',' || numByte == '}' || numByte == ' ') {
        return new ResultOverlay(body, offset, j - offset);
      }
    }
    throw new RpcReplyParseException("Unexpected end of response body: " + new String(body));
  }

  /**
   * Counts only the given bracket pair, starting with one open. For [1,[2]] entered at offset 1,
   * the count goes 2, 1, 0 and the method returns 7, one past the last ']'.
   */
  private static int skipObject(final byte[] body,
                                int offset,
                                final char open,
                                final char close) {
    for (int numOpen = 1; offset < body.length; ) {
      final byte resultByte = body[offset++];
      if (resultByte == close) {
        if (--numOpen == 0) {
          return offset;
        }
      } else if (resultByte == open) {
        ++numOpen;
      }
    }
    throw new RpcReplyParseException("Unexpected end of response body: " + new String(body));
  }

  /**
   * Entered at the error object's '{', which the loop passes over like any other byte. Missing
   * members keep their defaults: code 0, message and data null. The exception is created with the
   * offset one past the error's closing '}'.
   */
  private static RpcException parseRpcError(final byte[] body, int offset) {
    int code = 0;
    String msg = null;
    ResultOverlay data = null;

    for (char bite; offset < body.length; ) {
      bite = (char) body[offset++];
      if (bite == '}') {
        return RpcException.create(code, msg, data, offset);
      } else if (bite == '"') {
        if (equalsField(body, offset, ERROR_CODE_FIELD)) {
          offset = continueToVal(body, offset + ERROR_CODE_FIELD.length + 2);
          switch (getValueType(body, offset)) {
            case NUMBER -> {
              // Text that Integer.parseInt rejects, such as 1.5, surfaces as its
              // NumberFormatException.
              int j = offset;
              for (byte numByte; ; j++) {
                if (j >= body.length) {
                  throw new RpcReplyParseException(
                      "Unexpected end while parsing error object: " + new String(body));
                }
                numByte = body[j];
                if (numByte == ',' || numByte == '}' || numByte == ' ') {
                  break;
                }
              }
              // The code ends at the first ',', '}' or space. A '}' is read next, as it closes the
              // error object.
              code = Integer.parseInt(new String(body, offset, j - offset));
              offset = j;
            }
            default -> throw new RpcReplyParseException(
                "Invalid error code field value format: " + new String(body));
          }
        } else if (equalsField(body, offset, ERROR_MESSAGE_FIELD)) {
          offset = continueToVal(body, offset + ERROR_MESSAGE_FIELD.length + 2);
          switch (getValueType(body, offset)) {
            case STRING -> {
              ++offset;
              final int j = indexOf(body, offset, body.length, '"');
              // The message is the raw bytes between the quotes, decoded by new String with the
              // platform default charset.
              msg = new String(body, offset, j - offset);
              offset = j + 1;
            }
            case NULL -> offset += NULL_OFFSET;
            default -> throw new RpcReplyParseException(
                "Invalid error code message value format: " + new String(body));
          }
        } else if (equalsField(body, offset, ERROR_DATA_FIELD)) {
          offset = continueToVal(body, offset + ERROR_DATA_FIELD.length + 2);
          // Unlike the result member, a null data value falls to the default branch and throws, as
          // do booleans.
          switch (getValueType(body, offset)) {
            case STRING -> {
              data = getStringOverlay(body, offset);
              offset += data.getResultLength();
            }
            case NUMBER -> {
              data = getNumberOverlay(body, offset);
              offset += data.getResultLength();
            }
            case ARRAY -> {
              final int onePastSquare = skipObject(body, offset + 1, '[', ']');
              data = new ResultOverlay(body, offset, onePastSquare - offset);
              offset = onePastSquare;
            }
            case OBJECT -> {
              final int onePastCurly = skipObject(body, offset + 1, '{', '}');
              data = new ResultOverlay(body, offset, onePastCurly - offset);
              offset = onePastCurly;
            }
            default -> throw new RpcReplyParseException(
                String.format("Unsupported rpc result type '%s' at index %d in response body '%s'",
                    getValueType(body, offset), offset, new String(body)));
          }
        } else {
          throw new RpcReplyParseException(
              String.format("Unknown error object field at index %d in response body '%s'.",
                  offset, new String(body, offset, body.length - offset)));
        }
      }
    }
    throw new RpcReplyParseException(
        "Unexpected end while parsing error object: " + new String(body));
  }

  /**
   * Returns the first index of c in [from, to). If c is absent the method throws, so callers never
   * see -1.
   */
  private static int indexOf(final byte[] body, final int from, final int to, final char c) {
    for (int i = from; i < to; ++i) {
      if (body[i] == c) {
        return i;
      }
    }
    throw new RpcReplyParseException("Unexpected end of response body: " + new String(body));
  }

  // Skips the field separator and spaces up to the start of the value.
  private static int continueToVal(final byte[] body, int offset) {
    // Tabs and newlines are not skipped, so a value preceded by one reaches getValueType as that
    // byte and is rejected there.
    for (byte bite; offset < body.length; offset++) {
      bite = body[offset];
      if (bite != ':' && bite != ' ') {
        return offset;
      }
    }
    throw new RpcReplyParseException("Invalid result body format: " + new String(body));
  }

  /**
   * Classifies a value by its first byte. true and false are checked in full, and any other word
   * starting with t or f throws. An n is taken as null without checking the rest. A digit, '-' or
   * '.' means a number.
   */
  static ResultType getValueType(final byte[] body, final int offset) {
    switch (body[offset]) {
      case '"':
        return ResultType.STRING;
      case '[':
        return ResultType.ARRAY;
      case 't':
        if (offset + TRUE.length <= body.length
            && Arrays.equals(TRUE, 0, TRUE.length, body, offset, offset + TRUE.length)) {
          return ResultType.TRUE;
        }
        throw new RpcReplyParseException(
            String.format("Invalid value type at index %d:%n '%s'.", offset, new String(body)));
      case 'f':
        if (offset + FALSE.length <= body.length
            && Arrays.equals(FALSE, 0, FALSE.length, body, offset, offset + FALSE.length)) {
          return ResultType.FALSE;
        }
        throw new RpcReplyParseException(
            String.format("Invalid value type at index %d:%n '%s'.", offset, new String(body)));
      case 'n':
        return ResultType.NULL;
      case '{':
        return ResultType.OBJECT;
      default:
        if (Character.isDigit(body[offset]) || body[offset] == '-' || body[offset] == '.') {
          return ResultType.NUMBER;
        }
    }
    throw new RpcReplyParseException(
        String.format("Invalid value type at index %d:%n '%s'.", offset, new String(body)));
  }

  /**
   * True when the body at offset starts with the field bytes. Returns false, rather than throwing,
   * when the body ends partway through the name.
   */
  private static boolean equalsField(final byte[] body, int offset, final byte[] field) {
    for (final byte bite : field) {
      if (offset >= body.length || body[offset++] != bite) {
        return false;
      }
    }
    return true;
  }

  private static final byte[] RESULT_FIELD = "result".getBytes(US_ASCII);
  private static final byte[] ERROR_FIELD = "error".getBytes(US_ASCII);
  private static final byte[] ERROR_CODE_FIELD = "code".getBytes(US_ASCII);
  private static final byte[] ERROR_MESSAGE_FIELD = "message".getBytes(US_ASCII);
  private static final byte[] ERROR_DATA_FIELD = "data".getBytes(US_ASCII);
  private static final byte[] ID_FIELD = "id".getBytes(US_ASCII);
  private static final byte[] VERSION_FIELD = "jsonrpc".getBytes(US_ASCII);
  private static final byte[] TRUE = "true".getBytes(US_ASCII);
  private static final byte[] FALSE = "false".getBytes(US_ASCII);
  /**
   * The length of the null literal, used to step over a null value whose later letters are not
   * checked.
   */
  private static final int NULL_OFFSET = "null".length();
}
