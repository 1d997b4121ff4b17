package ovh.maestro.stagelink.net

import ovh.maestro.stagelink.protocol.MessageType

/** A message read from the video socket; [type] is null for a type byte this side doesn't know. */
class ReceivedVideoMessage(val type: MessageType?, val payload: ByteArray)

/** A message read from the audio socket; [type] is null for a type byte this side doesn't know. */
class ReceivedAudioMessage(val type: MessageType?, val payload: ByteArray)
