/*
 * Stand-in for the Flutter engine's MethodCall: a method name and its arguments as Flutter's codec
 * hands them over (null, Boolean, Integer, Double, String, byte[], ArrayList, HashMap).
 */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key; arguments that are not a map can't be read by key. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        throw new ClassCastException();
    }
}
