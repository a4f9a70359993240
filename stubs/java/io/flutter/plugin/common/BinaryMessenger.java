// Stand-in for the Flutter engine's BinaryMessenger (no registry serves Flutter): it keeps each
// channel's handler by name, so the Dart side can reach it; there is no codec.
package io.flutter.plugin.common;

/**
 * Takes plain Objects, unlike Flutter's byte-message handlers.
 */
public interface BinaryMessenger {
    /** Registers a MethodChannel.MethodCallHandler or EventChannel.StreamHandler under its channel's name. */
    void setMessageHandler(String channel, Object handler);

    /** The handler last registered under the channel's name, or null. */
    Object getMessageHandler(String channel);
}
