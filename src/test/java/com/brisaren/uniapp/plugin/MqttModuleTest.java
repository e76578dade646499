/*
 * Drives MqttModule through Results against an in-process Moquette broker on a free local port,
 * checking the error for each missing field, a full subscribe/send/receive/unsubscribe/close
 * cycle, and reconnection after the broker stops. Each test gets a new broker from startBroker,
 * which stopBroker ends. restartBroker reuses the port saved in url, so the module's retries reach
 * the new broker. Results keeps every reply and event, and tests take them by method name.
 */
package com.brisaren.uniapp.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MqttModuleTest {
  private final MqttModule module = new MqttModule();
  private final Results results = new Results(module::event);
  private Server broker;
  private String url;
  private String connect;

  @Before
  public void startBroker() throws IOException {
    // Binding port 0 and then closing the socket finds a port the broker can bind next.
    try (ServerSocket free = new ServerSocket(0)) {
      url = "tcp://127.0.0.1:" + free.getLocalPort();
    }
    connect = "{method:'connect',param:{url:'" + url + "',username:'u',password:'p',clientId:'c1'}}";
    restartBroker();
  }

  private void restartBroker() throws IOException {
    Properties properties = new Properties();
    properties.setProperty("host", "127.0.0.1");
    properties.setProperty("port", url.substring(url.lastIndexOf(':') + 1));
    properties.setProperty("persistence_enabled", "false");
    broker = new Server();
    broker.startServer(new MemoryConfig(properties));
  }

  @After
  public void stopBroker() {
    broker.stopServer();
  }

  private int code(String json) throws InterruptedException {
    return results.call(json).getIntValue("code");
  }

  /** Connects with json, whose attempt fails: the call's 200 and its 400 come in either order. */
  private void connectFails(String json) throws InterruptedException {
    // 200 + 400 = 600 holds whichever arrives first. If the second connect event misses the 5 s
    // wait, next returns null and the test fails.
    assertEquals(600, code(json) + results.next("connect", 5000).getIntValue("code"));
  }

  @Test
  public void connectNamesEachMissingField() throws InterruptedException {
    for (String field : new String[] {"url", "username", "password", "clientId"}) {
      // A field's value moves to a dummy key, leaving the field empty, e.g. username:'u' becomes
      // username:'',x:'u'. An empty value must count as missing.
      JSONObject result = results.call(connect.replace(field + ":'", field + ":'',x:'"));
      assertEquals(400, result.getIntValue("code"));
      assertEquals("缺少参数" + field, result.getString("message"));
    }
    // With no param at all, url is the field reported.
    assertEquals("缺少参数url", results.call("{method:'connect'}").getString("message"));
  }

  @Test
  public void callsNeedTheirFieldsThenAConnection() throws InterruptedException {
    assertEquals("缺少参数topic", results.call("{method:'subscribe'}").getString("message"));
    assertEquals("缺少参数topic", results.call("{method:'unsubscribe'}").getString("message"));
    assertEquals("缺少参数message", results.call("{method:'send',param:{topic:'t'}}").getString("message"));
    // Each entry is closed by the "}}" added below, e.g. "close',param:{" becomes
    // "{method:'close',param:{}}".
    for (String call : new String[] {"subscribe',param:{topic:'t'", "unsubscribe',param:{topic:'t'",
        "send',param:{topic:'t',message:'m'", "close',param:{"}) {
      JSONObject result = results.call("{method:'" + call + "}}");
      assertEquals(400, result.getIntValue("code"));
      assertEquals("客户端未连接", result.getString("message"));
    }
  }

  @Test
  public void connectSubscribeSendUnsubscribeClose() throws InterruptedException {
    // The reply's data echoes the url, the username masked as u@***, and the clientId.
    assertEquals(url + ", u@***, c1.", results.call(connect).getString("data"));
    // With a 0 ms wait, next only scans what is already kept, so initReconnect must have come in
    // before connect's reply was taken.
    JSONObject timing = results.next("initReconnect", 0).getJSONObject("data");
    assertEquals(3000, timing.getIntValue("initialDelay"));
    assertEquals(10000, timing.getIntValue("period"));
    assertTrue(results.awaitConnected(true));

    assertEquals(200, code("{method:'subscribe',param:{topic:'t'}}"));
    JSONObject delivered = results.call("{method:'send',param:{topic:'t',message:'hello 你好'}}");
    // A delivered send answers code 0 with data true, unlike the 200 of subscribe.
    assertEquals(0, delivered.getIntValue("code"));
    assertEquals(true, delivered.get("data"));
    assertEquals("hello 你好", results.next("receive", 15000).getString("data"));

    assertEquals(200, code("{method:'unsubscribe',param:{topic:'t'}}"));
    results.call("{method:'send',param:{topic:'t',message:'again'}}");
    // After unsubscribe, no receive event may come within a second.
    assertNull(results.next("receive", 1000));

    assertEquals("客户端已连接，不能重复连接。", results.call(connect).getString("message"));
    assertEquals(200, code("{method:'close'}"));
    assertTrue(results.awaitConnected(false));
  }

  @Test
  public void reconnectsWhenTheBrokerIsBack() throws Exception {
    results.call(connect);
    assertTrue(results.awaitConnected(true));
    broker.stopServer();
    // Losing the broker is reported as a connectionLost event with code -1.
    assertEquals(-1, results.next("connectionLost", 15000).getIntValue("code"));
    restartBroker();
    assertTrue(results.awaitConnected(true));
    assertEquals(200, code("{method:'close'}"));
  }

  @Test
  public void connectsAgainAfterFailuresAndCloseStopsTheRetries() throws Exception {
    broker.stopServer();
    // A url without its scheme must also fail through the 200-then-400 path.
    connectFails(connect.replace("tcp://", ""));
    connectFails(connect);
    assertEquals(200, code("{method:'close'}"));
    restartBroker();
    // Waiting 4 s, longer than the 3000 ms initialDelay seen in the cycle test, lets a retry
    // happen if close had not stopped it.
    Thread.sleep(4000);
    assertFalse(results.call("{method:'isConnected'}").getBooleanValue("data"));
    // Port 1 on the loopback address has no broker, so this attempt fails even with the broker up.
    connectFails(connect.replace(url, "tcp://127.0.0.1:1"));
    results.call(connect);
    assertTrue(results.awaitConnected(true));
    assertEquals(200, code("{method:'close'}"));
  }
}
