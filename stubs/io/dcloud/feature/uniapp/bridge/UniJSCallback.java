// Stands in for the uni-app SDK: a JS callback that may be invoked more than once.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
  void invokeAndKeepAlive(Object data);
}
