package com.brisaren.uniapp.plugin;

import com.alibaba.fastjson.JSONObject;
import com.brisaren.uniapp.plugin.mogu.utils.BadRequestException;
import com.brisaren.uniapp.plugin.mogu.utils.Res;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Plain TCP client for uni-app JS; text goes both ways as GBK, and outgoing messages are
 * terminated by a newline.
 */
public class TcpModule extends UniModule {
  String SERVER_HOST = "";
  int SERVER_PORT = 0;

  Socket socket = null;
  BufferedWriter writer = null;
  DataInputStream reader = null;

  public UniJSCallback _callback = null;

  @UniJSMethod(uiThread = true)
  public void event(JSONObject json, UniJSCallback callback) {
    String method = json.getString("method");
    Object data = true;
    try {
      JSONObject param = json.getJSONObject("param");
      if (param == null) {
        param = new JSONObject();
      }
      // Only the first callback is kept; every later result and received message goes to it.
      if (_callback == null) {
        _callback = callback;
      }
      switch (method) {
        case "isConnected":
          data = this.isConnected();
          break;
        case "connect":
          this.connect(param);
          data = SERVER_HOST + ":" + SERVER_PORT;
          break;
        case "send":
          this.send(param);
          // Returns early because the write happens on another thread, which reports success or
          // error itself.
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

  public boolean isConnected() {
    // A socket that was closed but not set to null still reports isConnected true, so isClosed is
    // checked first.
    if (this.socket == null || socket.isClosed()) {
      return false;
    }
    return this.socket.isConnected();
  }

  public void connect(JSONObject param) throws IOException {
    this.SERVER_HOST = param.getString("ip");
    // A missing port makes getInteger return null, and unboxing it throws a NullPointerException.
    this.SERVER_PORT = param.getInteger("port");
    if (this.SERVER_HOST == null || "".equals(this.SERVER_HOST)) {
      throw new BadRequestException("缺少参数ip");
    }
    // Only zero is rejected; an out-of-range port fails later in the Socket constructor.
    if (this.SERVER_PORT == 0) {
      throw new BadRequestException("参数port必须大于0");
    }
    if (this.isConnected()) {
      throw new BadRequestException("客户端已连接，不能重复连接。");
    }
    // The connection is opened off the calling thread, so a success reply means only that the
    // attempt started.
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  socket = new Socket(SERVER_HOST, SERVER_PORT);
                  reader = new DataInputStream(socket.getInputStream());
                  writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "GBK"));
                  // Poll for available bytes and forward them as GBK text
                  while (true) {
                    // Busy-polls available(), so this thread spins without pause while no data
                    // arrives.
                    byte[] b = new byte[reader.available()];
                    if (b.length != 0) {
                      // Bytes are split wherever available() stops, so one GBK character or line
                      // can arrive in two messages.
                      reader.read(b);
                      String msg = new String(b, "GBK");
                      _callback.invokeAndKeepAlive(Res.sendSuccess("receive", msg));
                    }
                  }
                } catch (IOException e) {
                  // A read error, including one from close, ends the loop and is reported as a
                  // "connect" error.
                  _callback.invokeAndKeepAlive(Res.returnError("connect", e));
                }
              }
            })
        .start();
  }

  public void send(JSONObject param) throws IOException {
    String message = param.getString("message");
    if (message == null || "".equals(message)) {
      throw new BadRequestException("缺少参数message");
    }
    if (!this.isConnected()) {
      throw new BadRequestException("客户端未连接");
    }
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  // The newline is added to every message and GBK-encoded by the writer.
                  writer.write(message + "\n");
                  writer.flush();
                  _callback.invokeAndKeepAlive(Res.returnSuccess("send", message));
                } catch (IOException e) {
                  _callback.invokeAndKeepAlive(Res.returnError("send", e));
                }
              }
            })
        .start();
  }

  /**
   * Throws a NullPointerException if called before connect has created the socket.
   */
  public void close() throws IOException {
    // Closing the socket makes the blocked reader thread end with an IOException.
    writer.close();
    socket.close();
    reader.close();
    socket = null;
  }
}
