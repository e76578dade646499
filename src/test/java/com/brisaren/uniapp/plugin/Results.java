package com.brisaren.uniapp.plugin;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/** Calls a module's event as the uni-app runtime does and keeps each JSON it sends back. */
class Results implements UniJSCallback {
  private final BiConsumer<JSONObject, UniJSCallback> event;
  private final List<JSONObject> got = new ArrayList<>();

  Results(BiConsumer<JSONObject, UniJSCallback> event) {
    this.event = event;
  }

  @Override
  public synchronized void invokeAndKeepAlive(Object data) {
    // Every callback value must be a JSONObject, or this cast throws in the module's thread.
    got.add((JSONObject) data);
    // Wakes any next() waiting on this monitor.
    notifyAll();
  }

  /** Calls event with json, e.g. "{method:'send',param:{message:'hi'}}", and waits for its result. */
  JSONObject call(String json) throws InterruptedException {
    JSONObject request = JSONObject.parseObject(json);
    // The module may answer before next runs. got keeps that answer, so it is not lost.
    event.accept(request, this);
    return next(request.getString("method"), 15000);
  }

  /** Takes the first result or event of that method, or null when none comes within millis. */
  synchronized JSONObject next(String method, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (true) {
      for (JSONObject result : got) {
        if (method.equals(result.getString("method"))) {
          // Returns right after removing, so the iteration never continues over a changed list.
          got.remove(result);
          return result;
        }
      }
      long left = end - System.currentTimeMillis();
      if (left <= 0) {
        return null;
      }
      // Releases the monitor while waiting. An early wake rechecks got and recomputes left.
      wait(left);
    }
  }

  /** Asks isConnected until it answers expected or 15 seconds pass. */
  boolean awaitConnected(boolean expected) throws InterruptedException {
    // 150 × 100 ms is about 15 s, plus the time each call takes.
    for (int i = 0; i < 150; i++) {
      if (call("{method:'isConnected'}").getBooleanValue("data") == expected) {
        return true;
      }
      Thread.sleep(100);
    }
    return false;
  }
}
