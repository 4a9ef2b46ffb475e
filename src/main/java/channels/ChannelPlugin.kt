/*
 * Events reach the host through a named channel, which adds its own name before handing each event
 * to the messenger. The plugin holds a channel that can be replaced or set to null.
 */
package channels

import messaging.Reply

/** The host's messenger, which carries events to the named channel. */
fun interface ChannelMessenger {
    fun send(channel: String, event: String?, arguments: Map<*, *>?, callback: Reply?)
}

class EventChannel(val messenger: ChannelMessenger, val name: String) {
    fun send(event: String?, arguments: Map<*, *>?, callback: Reply?) = messenger.send(name, event, arguments, callback)
}

class ChannelPlugin(var channel: EventChannel?)
