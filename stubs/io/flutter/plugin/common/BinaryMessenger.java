/*
 * Stand-in for the Flutter engine's BinaryMessenger. No codec runs: a method call travels as a
 * MethodCall object. Native code's handlers are kept under their channel's name; the Flutter side
 * (the start and the tests) sends a call to a channel by name and gets the reply through a Result,
 * and hears what native code sends with invokeMethod through its own handler for that channel.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> flutterHandlers = new HashMap<>();

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            nativeHandlers.remove(channel);
        } else {
            nativeHandlers.put(channel, handler);
        }
    }

    /** The Flutter side calls native code; a channel with no handler answers notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = nativeHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }

    /** The Flutter side listens on a channel for what native code sends with invokeMethod. */
    public void setFlutterHandler(String channel, MethodChannel.MethodCallHandler handler) {
        flutterHandlers.put(channel, handler);
    }

    void sendToFlutter(String channel, MethodCall call) {
        MethodChannel.MethodCallHandler handler = flutterHandlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(call, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                }

                @Override
                public void notImplemented() {
                }
            });
        }
    }
}
