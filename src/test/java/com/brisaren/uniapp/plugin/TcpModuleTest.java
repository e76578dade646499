package com.brisaren.uniapp.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    assertEquals("参数port必须大于0", message("{method:'connect',param:{ip:'127.0.0.1',port:0}}"));
    assertEquals("缺少参数message", message("{method:'send',param:{message:''}}"));
    assertEquals("客户端未连接", message("{method:'send',param:{message:'m'}}"));
  }

  @Test
  public void connectReceiveSendClose() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      int port = server.getLocalPort();
      String connect = "{method:'connect',param:{ip:'127.0.0.1',port:" + port + "}}";
      assertEquals("127.0.0.1:" + port, results.call(connect).getString("data"));
      try (Socket peer = server.accept()) {
        peer.setSoTimeout(15000);
        peer.getOutputStream().write("你好 peer\n".getBytes("GBK"));
        String received = "";
        while (received.length() < "你好 peer\n".length()) {
          received += results.next("receive", 15000).getString("data");
        }
        assertEquals("你好 peer\n", received);

        assertEquals("hi 你好", results.call("{method:'send',param:{message:'hi 你好'}}").getString("data"));
        byte[] sent = "hi 你好\n".getBytes("GBK");
        byte[] read = new byte[sent.length];
        new DataInputStream(peer.getInputStream()).readFully(read);
        assertArrayEquals(sent, read);

        assertEquals(200, results.call("{method:'close'}").getIntValue("code"));
        assertTrue(results.awaitConnected(false));
      }
    }
  }
}
