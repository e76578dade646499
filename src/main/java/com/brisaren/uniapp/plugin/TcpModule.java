package com.brisaren.uniapp.plugin;

import com.alibaba.fastjson.JSONObject;
import com.brisaren.uniapp.plugin.mogu.utils.BadRequestException;
import com.brisaren.uniapp.plugin.mogu.utils.Res;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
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
          // Returns early because the connection opens on another thread, which reports success or
          // error itself.
          return;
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
    // Only zero is rejected; an out-of-range port fails later on the connecting thread.
    if (this.SERVER_PORT == 0) {
      throw new BadRequestException("参数port必须大于0");
    }
    // A socket that is still connecting counts too, so a second connect can't open another.
    if (this.socket != null && !this.socket.isClosed()) {
      throw new BadRequestException("客户端已连接，不能重复连接。");
    }
    // The socket is created here and connected off the calling thread, to this call's address.
    final Socket opening = this.socket = new Socket();
    final String host = SERVER_HOST;
    final int port = SERVER_PORT;
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  opening.connect(new InetSocketAddress(host, port));
                  reader = new DataInputStream(opening.getInputStream());
                  writer = new BufferedWriter(new OutputStreamWriter(opening.getOutputStream(), "GBK"));
                  _callback.invokeAndKeepAlive(Res.returnSuccess("connect", host + ":" + port));
                  // Block for the next bytes and forward them as GBK text, until the server closes
                  byte[] b = new byte[1024];
                  int n;
                  while ((n = reader.read(b)) != -1) {
                    // Bytes are split wherever a read stops, so one GBK character or line can
                    // arrive in two messages.
                    String msg = new String(b, 0, n, "GBK");
                    _callback.invokeAndKeepAlive(Res.sendSuccess("receive", msg));
                  }
                  throw new EOFException();
                } catch (Exception e) {
                  // A failed connect, the server closing or a read error, including one from close,
                  // closes the socket and is reported as a "connect" error.
                  try {
                    opening.close();
                  } catch (IOException ignored) {
                  }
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
   * Throws a NullPointerException if called before connect has opened the socket.
   */
  public void close() throws IOException {
    // Closing the socket makes the blocked reader thread end with an IOException.
    writer.close();
    socket.close();
    reader.close();
    socket = null;
  }
}
