package ovh.maestro.stagelink.net

/** Connection states reported by ControlClient, VideoClient and AudioClient. */
enum class ConnectionStatusKind {
    CONNECTING,
    CONNECTED,
    CONNECTION_LOST,
    CLOSED_BY_SERVER,
    USER_DISCONNECTED,
}

/**
 * One status change. [host] and [port] come with CONNECTING; [errorMessage] and
 * [retryDelaySeconds] with CONNECTION_LOST.
 */
data class ConnectionStatusEvent(
    val kind: ConnectionStatusKind,
    val host: String? = null,
    val port: Int? = null,
    val errorMessage: String? = null,
    val retryDelaySeconds: Double? = null,
)
