package ovh.maestro.stagelink.protocol

/**
 * Audio connection auth payload: the same 48 bytes as [FileTransferAuth], 16 bytes of device UUID
 * then the 32-byte pairing key.
 */
typealias AudioAuth = FileTransferAuth
