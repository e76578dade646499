/*
 * Drives TcpModule through Results against a local ServerSocket: parameter and connection errors,
 * then a connect/send/receive/close cycle with GBK text, then the event when the server drops the
 * link. A backlog of 1 lets the test hold a connect open until it accepts.
 */
package com.brisaren.uniapp.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class TcpModuleTest {
  private final TcpModule module = new TcpModule();
  private final Results results = new Results(module::event);

  private String message(String json) throws InterruptedException {
    return results.call(json).getString("message");
  }

  @Test
  public void callsNeedTheirParamsThenAConnection() throws InterruptedException {
    assertEquals("缺少参数ip", message("{method:'connect',param:{port:1}}"));
    // A port of 0 is refused with its own message, not treated as missing.
    assertEquals("参数port必须大于0", message("{method:'connect',param:{ip:'127.0.0.1',port:0}}"));
    // An empty message counts as missing.
    assertEquals("缺少参数message", message("{method:'send',param:{message:''}}"));
    assertEquals("客户端未连接", message("{method:'send',param:{message:'m'}}"));
  }

  @Test
  public void connectReceiveSendClose() throws Exception {
    // The two test sockets use up the backlog of 1 before the module connects.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Socket queued = new Socket("127.0.0.1", server.getLocalPort());
        Socket filling = new Socket("127.0.0.1", server.getLocalPort())) {
      int port = server.getLocalPort();
      JSONObject connect =
          JSONObject.parseObject("{method:'connect',param:{ip:'127.0.0.1',port:" + port + "}}");
      // The accept queue is full, so the first connect stays opening and the second is refused.
      module.event(connect, results);
      module.event(connect, results);
      // The refused second connect answers while the first is still pending.
      assertEquals("客户端已连接，不能重复连接。", results.next("connect", 15000).getString("message"));
      // Accepting and closing the two test sockets frees the queue, so the module's waiting
      // connect completes.
      server.accept().close();
      server.accept().close();
      assertEquals("127.0.0.1:" + port, results.next("connect", 15000).getString("data"));
      // send works as soon as connect has answered
      assertEquals("hi 你好", results.call("{method:'send',param:{message:'hi 你好'}}").getString("data"));
      // This accept takes the module's own connection.
      try (Socket peer = server.accept()) {
        peer.setSoTimeout(15000);
        // The module must add a newline and encode as GBK, so these are the exact bytes expected.
        byte[] sent = "hi 你好\n".getBytes("GBK");
        byte[] read = new byte[sent.length];
        new DataInputStream(peer.getInputStream()).readFully(read);
        assertArrayEquals(sent, read);

        peer.getOutputStream().write("你好 peer\n".getBytes("GBK"));
        String received = "";
        // The reply may come split over several receive events, so pieces are joined until they
        // reach the expected length.
        while (received.length() < "你好 peer\n".length()) {
          received += results.next("receive", 15000).getString("data");
        }
        assertEquals("你好 peer\n", received);

        assertEquals(200, results.call("{method:'close'}").getIntValue("code"));
        assertTrue(results.awaitConnected(false));
      }
    }
  }

  @Test
  public void reportsTheServerClosingAndConnectsAgain() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      String connect = "{method:'connect',param:{ip:'127.0.0.1',port:" + server.getLocalPort() + "}}";
      results.call(connect);
      // Closing right after accepting makes the module report an EOFException through a connect
      // event.
      server.accept().close();
      assertEquals("java.io.EOFException", results.next("connect", 5000).getString("message"));
      assertTrue(results.awaitConnected(false));
      // After that failure a new connect must be accepted.
      assertEquals(200, results.call(connect).getIntValue("code"));
    }
  }
}
