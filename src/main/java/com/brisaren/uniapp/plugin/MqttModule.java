/*
 * Bridges JavaScript calls from a uni-app page to an MQTT broker through the Paho client. event
 * dispatches each call by its "method" name and answers through one kept-alive callback, which
 * also carries broker events such as arrived messages, deliveries and lost connections. connect
 * stores the parameters, starts a background connect and a scheduler that retries every 10 seconds
 * while the client is down. subscribe, unsubscribe and send need a connected client, and close
 * stops the scheduler before releasing the client.
 */
package com.brisaren.uniapp.plugin;

import com.alibaba.fastjson.JSONObject;
import com.brisaren.uniapp.plugin.mogu.utils.BadRequestException;
import com.brisaren.uniapp.plugin.mogu.utils.Res;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttModule extends UniModule {
  /**
   * Kept from the last connect call, because every reconnect attempt reads these fields again.
   */
  private String url;
  private String username;
  private String password;
  private String clientId;

  /**
   * Set by the first event call and kept for the module's life, so every reply and broker event
   * goes to that first callback, not to later ones.
   */
  public UniJSCallback _callback = null;

  // Off the UI thread, since subscribe, send and close wait for the broker.
  @UniJSMethod(uiThread = false)
  public void event(JSONObject json, UniJSCallback callback) {
    // A missing method makes the switch throw a NullPointerException, reported through
    // returnError; an unknown name matches no case and is answered as success with data true.
    String method = json.getString("method");
    Object data = true;
    try {
      JSONObject param = json.getJSONObject("param");
      if (param == null) {
        param = new JSONObject();
      }
      if (_callback == null) {
        _callback = callback;
      }
      switch (method) {
        case "isConnected":
          data = this.isConnected();
          break;
        case "connect":
          this.connect(param);
          // Success here only means the parameters passed and a connect thread started; a failed
          // attempt arrives later as a "connect" error, while a successful one sends nothing more.
          data = this.url + ", " + this.username + "@***, " + this.clientId + ".";
          break;
        case "subscribe":
          this.subscribe(param);
          break;
        case "unsubscribe":
          this.unsubscribe(param);
          break;
        case "send":
          this.send(param);
          // No reply is sent here; deliveryComplete later reports "send" with the token's
          // completion flag.
          return;
        case "close":
          this.close();
          break;
      }
      _callback.invokeAndKeepAlive(Res.returnSuccess(method, data));
    } catch (Exception e) {
      _callback.invokeAndKeepAlive(Res.returnError(method, e));
    } catch (Throwable e) {
      _callback.invokeAndKeepAlive(Res.returnError(method, e));
    }
  }

  private ScheduledExecutorService scheduler;

  private ScheduledExecutorService schedulerLocation;

  public boolean isConnected() {
    if (this.client == null) {
      return false;
    }
    return this.client.isConnected();
  }

  public void connect(JSONObject param) throws MqttException {
    this.url = param.getString("url");
    this.username = param.getString("username");
    this.password = param.getString("password");
    this.clientId = param.getString("clientId");

    if (this.url == null || "".equals(this.url)) {
      throw new BadRequestException("缺少参数url");
    }
    if (this.username == null || "".equals(this.username)) {
      throw new BadRequestException("缺少参数username");
    }
    if (this.password == null || "".equals(this.password)) {
      throw new BadRequestException("缺少参数password");
    }
    if (this.clientId == null || "".equals(this.clientId)) {
      throw new BadRequestException("缺少参数clientId");
    }
    if (this.isConnected()) {
      throw new BadRequestException("客户端已连接，不能重复连接。");
    }
    // A client left by a failed connect is closed, so that this call's url and clientId are used.
    if (this.client != null) {
      this.close();
    }
    // Mqtt_connect returns at once, so connect finishes before the broker answers; startReconnect
    // then also reports "initReconnect" through the callback.
    this.Mqtt_connect();
    this.startReconnect();
  }

  /**
   * Each attempt runs on a new thread and creates the client only if none exists, so retries reuse
   * the same client and its callbacks.
   */
  private void Mqtt_connect() {
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                if (client == null) {
                  try {
                    Mqtt_init();
                  } catch (Exception e) {
                    // If init fails, for example on a malformed url, the client stays null and
                    // this attempt ends here.
                    _callback.invokeAndKeepAlive(Res.returnError("connect", e));
                    return;
                  }
                }
                try {
                  if (!client.isConnected()) {
                    MqttConnectOptions options = new MqttConnectOptions();
                    // With clean session off, the broker keeps subscriptions and queued QoS 1
                    // messages for this clientId across reconnects.
                    options.setCleanSession(false);
                    options.setUserName(username);
                    options.setPassword(password.toCharArray());
                    // The connect waits up to 10 seconds, blocking this thread, and the client
                    // pings every 20 seconds when idle.
                    options.setConnectionTimeout(10);
                    options.setKeepAliveInterval(20);
                    client.connect(options);
                  }
                } catch (Exception e) {
                  _callback.invokeAndKeepAlive(Res.returnError("connect", e));
                }
              }
            })
        .start();
  }

  /** 初始化重连 延时3000毫秒 间隔10000毫秒 */
  private void startReconnect() {
    // Each connect replaces the scheduler, so the one before stops.
    if (scheduler != null) {
      scheduler.shutdown();
    }
    scheduler = Executors.newSingleThreadScheduledExecutor();
    // The first check runs after 3 seconds, then every 10: with the broker down, attempts start at
    // about 0 s after connect, then 3 s, 13 s and 23 s.
    scheduler.scheduleAtFixedRate(
        new Runnable() {
          @Override
          public void run() {
            if (!(client != null && client.isConnected())) {
              Mqtt_connect();
            }
          }
        },
        3000,
        10000,
        TimeUnit.MILLISECONDS);
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("initialDelay", 3000);
    jsonObject.put("period", 10000);
    _callback.invokeAndKeepAlive(Res.sendSuccess("initReconnect", jsonObject));
  }

  public void subscribe(JSONObject param) throws MqttException {
    String topic = param.getString("topic");
    if (topic == null || "".equals(topic)) {
      throw new BadRequestException("缺少参数topic");
    }
    if (client == null || !client.isConnected()) {
      throw new BadRequestException("客户端未连接");
    }
    // QoS 1, so the broker delivers each message on this topic at least once.
    client.subscribe(topic, 1);
  }

  public void unsubscribe(JSONObject param) throws MqttException {
    String topic = param.getString("topic");
    if (topic == null || "".equals(topic)) {
      throw new BadRequestException("缺少参数topic");
    }
    if (client == null || !client.isConnected()) {
      throw new BadRequestException("客户端未连接");
    }
    client.unsubscribe(topic);
  }

  public void send(JSONObject param) throws MqttException {
    String topic = param.getString("topic");
    String message = param.getString("message");
    if (topic == null || "".equals(topic)) {
      throw new BadRequestException("缺少参数topic");
    }
    if (message == null || "".equals(message)) {
      throw new BadRequestException("缺少参数message");
    }
    if (client != null && client.isConnected()) {
      MqttMessage mqttMessage = new MqttMessage();
      // The text is encoded with the platform default charset.
      mqttMessage.setPayload(message.getBytes());
      client.publish(topic, mqttMessage);
    } else {
      throw new BadRequestException("客户端未连接");
    }
  }

  public void close() throws MqttException {
    // Stops the scheduler first, so a client that is only reconnecting stops retrying too.
    if (scheduler != null) {
      scheduler.shutdown();
      scheduler = null;
    }
    if (client == null) {
      throw new BadRequestException("客户端未连接");
    }
    // The persistence is closed before the client disconnects, and it exists only once Mqtt_init
    // has run.
    if (null != memoryPersistence) {
      try {
        memoryPersistence.close();
      } catch (MqttPersistenceException e) {
        throw new BadRequestException(e);
      }
    } else {
      throw new BadRequestException("memoryPersistence is null");
    }
    if (client.isConnected()) {
      client.disconnect();
    }
    client.close();
    // Cleared so isConnected reports false and the next connect builds a new client with its own
    // persistence.
    client = null;
  }

  public MemoryPersistence memoryPersistence;

  private MqttClient client;

  private void Mqtt_init() throws MqttException {
    // A fresh in-memory store for each client, so pending delivery state does not outlive the
    // process or a close.
    memoryPersistence = new MemoryPersistence();
    client = new MqttClient(this.url, clientId, memoryPersistence);
    client.setCallback(
        new MqttCallback() {
          @Override
          public void connectionLost(Throwable cause) {
            // Only the cause is reported; the scheduler sees the lost link on its next tick and
            // reconnects.
            _callback.invokeAndKeepAlive(Res.sendError("connectionLost", cause.toString()));
          }

          @Override
          public void deliveryComplete(IMqttDeliveryToken token) {
            _callback.invokeAndKeepAlive(Res.sendSuccess("send", token.isComplete()));
          }

          @Override
          public void messageArrived(String topic, MqttMessage message) throws Exception {
            // Only the payload text is forwarded; the topic it arrived on is not sent.
            _callback.invokeAndKeepAlive(Res.sendSuccess("receive", message.toString()));
          }
        });
  }
}
