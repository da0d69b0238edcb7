// Stand-in for Flutter's embedding (no registry here serves it): keeps each channel's handler
// under the channel's name and lets the Dart side's place (the example, the tests) call a method
// or listen to and cancel an event stream. Values pass as they are, with no codec.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, Object> handlers = new HashMap<>();

    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        ((MethodChannel.MethodCallHandler) handler(channel)).onMethodCall(new MethodCall(method, arguments), result);
    }

    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        ((EventChannel.StreamHandler) handler(channel)).onListen(arguments, events);
    }

    public void cancel(String channel, Object arguments) {
        ((EventChannel.StreamHandler) handler(channel)).onCancel(arguments);
    }

    private Object handler(String channel) {
        Object handler = handlers.get(channel);
        if (handler == null) throw new IllegalStateException("No handler registered on " + channel);
        return handler;
    }
}
