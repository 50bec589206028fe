/*
 * Checks RpcRequestBodyFactory output byte for byte. Keys come out in the order method, jsonrpc,
 * id, params; the params key is left out when there are no params, and the id key is left out when
 * the id is empty. Batch entries get ids of the form index-dash-base id, and an empty batch throws
 * RpcEmptyBatchException. The bytes and text helpers here are also imported by the reply parser
 * test.
 */
package systems.vallatix.jsonrpc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RpcRequestBodyFactoryTest {

  @Test
  void singleRequest() {
    // With no params given, the params key does not appear at all.
    assertEquals("{\"method\":\"getSlot\",\"jsonrpc\":\"2.0\",\"id\":\"abc\"}",
        text(RpcRequestBodyFactory.createRequest(bytes("getSlot"), bytes("abc"))));
    assertEquals("{\"method\":\"getSlot\",\"jsonrpc\":\"2.0\",\"id\":\"abc\",\"params\":[\"x\"]}",
        text(RpcRequestBodyFactory.createRequest(bytes("getSlot"), bytes("abc"), bytes("\"x\""))));
    // An empty id drops the id key, and several params are joined with commas inside one array.
    assertEquals("{\"method\":\"getSlot\",\"jsonrpc\":\"2.0\",\"params\":[1,{\"a\":2}]}",
        text(RpcRequestBodyFactory.createRequest(bytes("getSlot"), new byte[0],
            new byte[][]{bytes("1"), bytes("{\"a\":2}")})));
  }

  @Test
  void batchOfOneMethod() {
    // The first entry has a zero-length params array, so its params key is dropped, while the
    // second gets one.
    final byte[] batch = RpcRequestBodyFactory.createBatchRequest(bytes("getSlot"), bytes("abc"),
        List.of(new byte[0][], new byte[][]{bytes("5")}));
    assertEquals("[{\"method\":\"getSlot\",\"jsonrpc\":\"2.0\",\"id\":\"0-abc\"},"
        + "{\"method\":\"getSlot\",\"jsonrpc\":\"2.0\",\"id\":\"1-abc\",\"params\":[5]}]", text(batch));
    assertThrows(RpcEmptyBatchException.class,
        () -> RpcRequestBodyFactory.createBatchRequest(bytes("getSlot"), bytes("abc"), List.of()));
  }

  @Test
  void batchFromMethodMap() {
    // LinkedHashMap keeps insertion order, which fixes getSlot at index 0 and getBalance at index
    // 1 in the expected ids.
    final Map<byte[], byte[][]> methods = new LinkedHashMap<>();
    methods.put(bytes("getSlot"), new byte[0][]);
    methods.put(bytes("getBalance"), new byte[][]{bytes("\"key\"")});
    assertEquals("[{\"method\":\"getSlot\",\"jsonrpc\":\"2.0\",\"id\":\"0-abc\"},"
            + "{\"method\":\"getBalance\",\"jsonrpc\":\"2.0\",\"id\":\"1-abc\",\"params\":[\"key\"]}]",
        text(RpcRequestBodyFactory.createBatchRequest(bytes("abc"), methods)));
    // An empty map fails the same way as an empty list.
    assertThrows(RpcEmptyBatchException.class,
        () -> RpcRequestBodyFactory.createBatchRequest(bytes("abc"), Map.of()));
  }

  @Test
  void params() {
    // createStringParam adds quotes, while createParam copies its text unchanged.
    assertEquals("\"x y\"", text(RpcRequestBodyFactory.createStringParam("x y")));
    assertEquals("[1,2]", text(RpcRequestBodyFactory.createParam("[1,2]")));
    assertEquals("true", text(RpcRequestBodyFactory.createBoolParam(true)));
    assertEquals("false", text(RpcRequestBodyFactory.createBoolParam(false)));
  }

  /**
   * Runs on a new thread, whose buffer starts at 128 bytes. Each request is larger than the buffer
   * left by the one before, so every growth path runs.
   */
  @Test
  void requestsLargerThanTheBufferComeOutWhole() throws Exception {
    // FutureTask wraps the assertions, and get() rethrows any failure wrapped in an
    // ExecutionException, so a failure on the other thread still fails this test.
    final FutureTask<Void> task = new FutureTask<>(RpcRequestBodyFactoryTest::writeLargeRequests, null);
    new Thread(task).start();
    task.get();
  }

  private static void writeLargeRequests() {
    // Two params of 200 and 300 bytes together exceed a 128-byte start.
    final String first = "1".repeat(200);
    final String last = "2".repeat(300);
    assertEquals("{\"method\":\"m\",\"jsonrpc\":\"2.0\",\"id\":\"abc\",\"params\":[" + first + ',' + last + "]}",
        text(RpcRequestBodyFactory.createRequest(bytes("m"), bytes("abc"),
            new byte[][]{bytes(first), bytes(last)})));

    // A 1200-byte id tests growth while writing the id, not the params.
    final String longId = "4".repeat(1200);
    assertEquals("{\"method\":\"m\",\"jsonrpc\":\"2.0\",\"id\":\"" + longId + "\"}",
        text(RpcRequestBodyFactory.createRequest(bytes("m"), bytes(longId))));

    // Only the last param is large, so growth happens after part of the params array has been
    // written.
    final String longLast = "3".repeat(2000);
    assertEquals("{\"method\":\"m\",\"jsonrpc\":\"2.0\",\"id\":\"abc\",\"params\":[1," + longLast + "]}",
        text(RpcRequestBodyFactory.createRequest(bytes("m"), bytes("abc"),
            new byte[][]{bytes("1"), bytes(longLast)})));

    // A 5000-byte method name in a one-entry batch tests growth on the batch path.
    final String longMethod = "5".repeat(5000);
    assertEquals("[{\"method\":\"" + longMethod + "\",\"jsonrpc\":\"2.0\",\"id\":\"0-abc\"}]",
        text(RpcRequestBodyFactory.createBatchRequest(bytes(longMethod), bytes("abc"), List.<byte[][]>of(new byte[0][]))));

    final List<byte[][]> batch = new ArrayList<>();
    final StringBuilder expected = new StringBuilder("[");
    // 200 entries, each with its own index in both the id and the params, so a lost or reordered
    // entry would show.
    for (int i = 0; i < 200; ++i) {
      batch.add(new byte[][]{bytes(Integer.toString(i))});
      expected.append(i == 0 ? "" : ",").append("{\"method\":\"getSlot\",\"jsonrpc\":\"2.0\",\"id\":\"")
          .append(i).append("-abc\",\"params\":[").append(i).append("]}");
    }
    assertEquals(expected.append(']').toString(),
        text(RpcRequestBodyFactory.createBatchRequest(bytes("getSlot"), bytes("abc"), batch)));
  }

  /**
   * All test text is plain ASCII, so this conversion round-trips it exactly.
   */
  static byte[] bytes(final String text) {
    return text.getBytes(US_ASCII);
  }

  static String text(final byte[] bytes) {
    return new String(bytes, US_ASCII);
  }
}
