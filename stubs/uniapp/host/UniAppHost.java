// Stands in for the uni-app runtime: creates the registered modules and, for each line
// "<module> <jsMethod> <json>" read from standard input, calls that module's @UniJSMethod method
// with the parsed JSONObject and a callback that prints every result as "<module> <json>".
package uniapp.host;

import com.alibaba.fastjson.JSONObject;
import com.brisaren.uniapp.plugin.MqttModule;
import com.brisaren.uniapp.plugin.TcpModule;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class UniAppHost {
  public static void main(String[] args) throws Exception {
    Map<String, UniModule> modules = new HashMap<>();
    modules.put("mqtt", new MqttModule());
    modules.put("tcp", new TcpModule());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null) {
      String[] parts = line.trim().split("\\s+", 3);
      try {
        UniModule module = modules.get(parts[0]);
        Method method = module.getClass().getMethod(parts[1], JSONObject.class, UniJSCallback.class);
        if (!method.isAnnotationPresent(UniJSMethod.class)) {
          throw new NoSuchMethodException(parts[1]);
        }
        String name = parts[0];
        UniJSCallback callback = data -> System.out.println(name + " " + data);
        method.invoke(module, JSONObject.parseObject(parts[2]), callback);
      } catch (Exception e) {
        System.out.println("error: cannot use line: " + line + " (" + e + ")");
      }
    }
    // The modules' own threads never end by themselves.
    System.exit(0);
  }
}
