/*
 * Checks RpcReplyBodyParser against hand-written reply bodies and reads each returned
 * ResultOverlay back as ASCII text, so every assertion compares the exact byte span the parser
 * marked. Single replies are parsed against the request id "abc". Batch replies are parsed against
 * the same base id plus the expected entry count. The cases cover each kind of result, fields in
 * either order, batch entries that arrive out of order, server errors raised as RpcException
 * carrying the request id and index, and malformed bodies rejected with RpcReplyParseException.
 */
package systems.vallatix.jsonrpc;

import java.util.List;

import org.junit.jupiter.api.Test;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static systems.vallatix.jsonrpc.RpcRequestBodyFactoryTest.bytes;
import static systems.vallatix.jsonrpc.RpcRequestBodyFactoryTest.text;

class RpcReplyBodyParserTest {

  @Test
  void singleReply() {
    // A string result's span keeps its quotes, so the expected text is "hello" with the quotes
    // included.
    assertEquals("\"hello\"", single("{\"jsonrpc\":\"2.0\",\"result\":\"hello\",\"id\":\"abc\"}"));
    assertEquals("-4.5", single("{\"jsonrpc\":\"2.0\",\"result\":-4.5,\"id\":\"abc\"}"));
    assertEquals("[1,[2]]", single("{\"jsonrpc\":\"2.0\",\"result\":[1,[2]],\"id\":\"abc\"}"));
    // No jsonrpc field is present here, and the reply still parses; the nested object comes back
    // whole.
    assertEquals("{\"a\":{\"b\":1}}", single("{\"result\":{\"a\":{\"b\":1}},\"id\":\"abc\"}"));
    // The id appears before the result here, so field order is not fixed.
    assertEquals("7", single("{\"jsonrpc\":\"2.0\",\"id\":\"abc\",\"result\":7}"));
    assertEquals("\"seven\"", single("{\"jsonrpc\":\"2.0\",\"id\":\"abc\",\"result\":\"seven\"}"));
    // A null result gives back no overlay rather than a span covering the text null.
    assertNull(RpcReplyBodyParser.parseResult(
        bytes("{\"jsonrpc\":\"2.0\",\"result\":null,\"id\":\"abc\"}"), bytes("abc")));
  }

  @Test
  void batchReplyRoundTrip() {
    // Builds a real batch request to show the ids the factory produces, of the form
    // index-dash-base id, which are the ids the batch parser is fed below.
    final String request = text(RpcRequestBodyFactory.createBatchRequest(bytes("getSlot"), bytes("abc"),
        List.of(new byte[0][], new byte[0][], new byte[0][])));
    assertTrue(request.contains("\"id\":\"0-abc\"") && request.contains("\"id\":\"2-abc\""));
    // The replies arrive in the order 2, 0, 1 with irregular spacing, and the assertions show each
    // result is stored at the index taken from its id, not at its position in the array.
    final ResultOverlay[] results = RpcReplyBodyParser.parseResultBatch(bytes(
        "[{\"jsonrpc\":\"2.0\",\"result\":\"two\",\"id\":\"2-abc\"},"
            + " {\"jsonrpc\":\"2.0\",\"id\":\"0-abc\",\"result\":10},"
            + "{\"jsonrpc\":\"2.0\",\"result\":{\"one\":1},\"id\":\"1-abc\"}]"), bytes("abc"), 3);
    assertEquals("10", value(results[0]));
    assertEquals("{\"one\":1}", value(results[1]));
    assertEquals("\"two\"", value(results[2]));
  }

  @Test
  void serverErrorThrowsRpcException() {
    RpcException e = assertThrows(RpcException.class, () -> single(
        "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32602,\"message\":\"Bad params\",\"data\":[1]},\"id\":\"abc\"}"));
    assertEquals(-32602, e.getCode());
    assertEquals("Bad params", e.getMessage());
    assertEquals("[1]", value(e.getData()));
    assertEquals("abc", e.getRequestId());
    assertEquals(0, e.getRequestIndex());

    // The first entry succeeds but the second is an error, and the exception reports index 1; an
    // error without data gives a null overlay.
    e = assertThrows(RpcException.class, () -> RpcReplyBodyParser.parseResultBatch(bytes(
        "[{\"result\":1,\"id\":\"0-abc\"},{\"error\":{\"code\":-32601,\"message\":\"No method\"},\"id\":\"1-abc\"}]"),
        bytes("abc"), 2));
    assertEquals(-32601, e.getCode());
    assertNull(e.getData());
    assertEquals(1, e.getRequestIndex());

    // An error whose id is null is still raised, with request index -1.
    e = assertThrows(RpcException.class, () -> single(
        "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32700,\"message\":\"Parse error\"},\"id\":null}"));
    assertEquals(-1, e.getRequestIndex());
  }

  @Test
  void serverErrorWhoseLastFieldIsAStringOrNumber() {
    // A string in data keeps its quotes, as result strings do.
    RpcException e = assertThrows(RpcException.class, () -> single("{\"jsonrpc\":\"2.0\","
        + "\"error\":{\"code\":-32000,\"message\":\"Server error\",\"data\":\"node is behind\"},\"id\":\"abc\"}"));
    assertEquals(-32000, e.getCode());
    assertEquals("Server error", e.getMessage());
    assertEquals("\"node is behind\"", value(e.getData()));

    e = assertThrows(RpcException.class, () -> single("{\"jsonrpc\":\"2.0\","
        + "\"error\":{\"code\":-32000,\"message\":\"Server error\",\"data\":5},\"id\":\"abc\"}"));
    assertEquals("5", value(e.getData()));

    // Here code follows message, so the error object's fields can come in either order.
    e = assertThrows(RpcException.class, () -> single(
        "{\"jsonrpc\":\"2.0\",\"error\":{\"message\":\"Server error\",\"code\":-32000},\"id\":\"abc\"}"));
    assertEquals(-32000, e.getCode());
  }

  @Test
  void unreadableRepliesThrowRpcReplyParseException() {
    // The bodies, in order: wrong id, an unknown field, a true result, a null id with a result,
    // and a body cut off inside the id.
    final String[] bodies = {
        "{\"jsonrpc\":\"2.0\",\"result\":1,\"id\":\"xyz\"}",
        "{\"jsonrpc\":\"2.0\",\"extra\":1,\"result\":1,\"id\":\"abc\"}",
        "{\"jsonrpc\":\"2.0\",\"result\":true,\"id\":\"abc\"}",
        "{\"jsonrpc\":\"2.0\",\"result\":1,\"id\":null}",
        "{\"jsonrpc\":\"2.0\",\"result\":1,\"id\":\"ab",
    };
    for (final String body : bodies) {
      assertThrows(RpcReplyParseException.class, () -> single(body), body);
    }
    // Ids 0 and 2 for an expected count of 2.
    assertThrows(RpcReplyParseException.class, () -> RpcReplyBodyParser.parseResultBatch(
        bytes("[{\"result\":1,\"id\":\"0-abc\"},{\"result\":2,\"id\":\"2-abc\"}]"), bytes("abc"), 2));
    // An id whose prefix is not a number.
    assertThrows(RpcReplyParseException.class, () -> RpcReplyBodyParser.parseResultBatch(
        bytes("[{\"result\":1,\"id\":\"x-abc\"},{\"result\":2,\"id\":\"1-abc\"}]"), bytes("abc"), 2));
    // A single object where a batch array is expected.
    assertThrows(RpcReplyParseException.class, () -> RpcReplyBodyParser.parseResultBatch(
        bytes("{\"result\":1,\"id\":\"0-abc\"}"), bytes("abc"), 2));
  }

  /**
   * Parses against the fixed id "abc" and returns the result's text; a null overlay would throw
   * here, which is why the null-result case calls the parser directly.
   */
  private static String single(final String body) {
    return value(RpcReplyBodyParser.parseResult(bytes(body), bytes("abc")));
  }

  private static String value(final ResultOverlay overlay) {
    return new String(overlay.getBody(), overlay.getResultOffset(), overlay.getResultLength(), US_ASCII);
  }
}
