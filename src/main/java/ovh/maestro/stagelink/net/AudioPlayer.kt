package ovh.maestro.stagelink.net

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ovh.maestro.stagelink.protocol.AudioFormatInfo
import ovh.maestro.stagelink.protocol.MessageType

/**
 * Plays the server's audio from [audio]'s messages, from its creation until [scope] ends: each
 * AUDIO_FORMAT_INFO sets up a new [AudioTrack] (8- or 16-bit PCM, mono or stereo) and each
 * AUDIO_FRAME's PCM is written to it. Writes block on Dispatchers.IO, so a full track holds the
 * stream back.
 */
class AudioPlayer(scope: CoroutineScope, audio: AudioClient) {
    init {
        scope.launch(Dispatchers.IO) {
            var track: AudioTrack? = null
            try {
                audio.messageReceived.collect { m ->
                    when (m.type) {
                        MessageType.AUDIO_FORMAT_INFO -> {
                            track?.release()
                            // A format the platform refuses leaves no track: its frames are dropped.
                            track = runCatching { newTrack(AudioFormatInfo.fromBytes(m.payload)) }.getOrNull()
                        }
                        MessageType.AUDIO_FRAME -> track?.write(m.payload, 0, m.payload.size)
                        else -> {}
                    }
                }
            } finally {
                track?.release()
            }
        }
    }

    private fun newTrack(info: AudioFormatInfo): AudioTrack {
        val encoding = if (info.bitsPerSample == 8) AudioFormat.ENCODING_PCM_8BIT else AudioFormat.ENCODING_PCM_16BIT
        val channels = if (info.channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        return AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            .setAudioFormat(
                AudioFormat.Builder().setSampleRate(info.sampleRate).setChannelMask(channels).setEncoding(encoding).build()
            )
            .setBufferSizeInBytes(2 * AudioTrack.getMinBufferSize(info.sampleRate, channels, encoding))
            .build()
            .apply { play() }
    }
}
