/*
 * Holds string constants for WebRTC stats objects, grouped by prefix: KEY_ for member names, KIND_
 * for media kinds, TYPE_ for stats object types and VALUE_ for a state value. Each is a
 * compile-time `const val`, so Kotlin inlines the literal at every use site. Editing a literal
 * therefore changes behaviour only once the dependent code is recompiled. A mismatch with the
 * names the stats producer emits makes lookups miss silently, not fail.
 */
package ru.ok.android.webrtc.stat.listener.mapper

/**
 * The object is internal, so these names are visible only inside this module. Callers refer to the
 * constants by name rather than repeating the literals, which keeps each spelling in one place.
 */
internal object RTCStatsConstants {
  const val KEY_ADDRESS: String = "address"
  const val KEY_AUDIO_LEVEL: String = "audioLevel"
  const val KEY_BYTES_RECEIVED: String = "bytesReceived"
  const val KEY_BYTES_SENT: String = "bytesSent"
  const val KEY_CANDIDATE_TYPE: String = "candidateType"
  const val KEY_CHANNELS: String = "channels"
  const val KEY_CODEC_ID: String = "codecId"
  const val KEY_CONCEALED_SAMPLES: String = "concealedSamples"
  const val KEY_CONCEALMENT_EVENTS: String = "concealmentEvents"
  const val KEY_CURRENT_ROUND_TRIP_TIME: String = "currentRoundTripTime"
  const val KEY_DECODER_IMPLEMENTATION: String = "decoderImplementation"
  const val KEY_ENCODER_IMPLEMENTATION: String = "encoderImplementation"
  const val KEY_FIR_COUNT: String = "firCount"
  const val KEY_FRAMES_DECODED: String = "framesDecoded"
  const val KEY_FRAMES_DROPPED: String = "framesDropped"
  const val KEY_FRAMES_ENCODED: String = "framesEncoded"
  const val KEY_FRAMES_RECEIVED: String = "framesReceived"
  const val KEY_FRAME_HEIGHT: String = "frameHeight"
  const val KEY_FRAME_WIDTH: String = "frameWidth"
  const val KEY_FREEZE_COUNT: String = "freezeCount"
  const val KEY_INSERTED_SAMPLES_FOR_DECELERATION: String = "insertedSamplesForDeceleration"
  const val KEY_JITTER: String = "jitter"
  const val KEY_JITTER_BUFFER_DELAY: String = "jitterBufferDelay"
  const val KEY_KIND: String = "kind"
  const val KEY_LOCAL_CANDIDATE_ID: String = "localCandidateId"
  const val KEY_MEDIA_SOURCE_ID: String = "mediaSourceId"
  const val KEY_MIME_TYPE: String = "mimeType"
  const val KEY_NACK_COUNT: String = "nackCount"
  const val KEY_PACKETS_DISCARDED: String = "packetsDiscarded"
  const val KEY_PACKETS_LOST: String = "packetsLost"
  const val KEY_PACKETS_RECEIVED: String = "packetsReceived"
  const val KEY_PACKETS_SENT: String = "packetsSent"
  const val KEY_PAYLOAD_TYPE: String = "payloadType"
  const val KEY_PLI_COUNT: String = "pliCount"
  const val KEY_PORT: String = "port"
  const val KEY_PROTOCOL: String = "protocol"
  const val KEY_REMOTE_CANDIDATE_ID: String = "remoteCandidateId"
  const val KEY_REMOTE_ID: String = "remoteId"
  const val KEY_REMOVED_SAMPLES_FOR_ACCELERATION: String = "removedSamplesForAcceleration"
  const val KEY_ROUND_TRIP_TIME: String = "roundTripTime"
  const val KEY_SDP_FMTP_LINE: String = "sdpFmtpLine"
  const val KEY_SELECTED_CANDIDATE_PAIR_ID: String ="selectedCandidatePairId"
  const val KEY_SILENT_CONCEALED_SAMPLES: String = "silentConcealedSamples"
  const val KEY_SSRC: String = "ssrc"
  const val KEY_STATE: String = "state"
  const val KEY_TOTAL_FREEZES_DURATION: String = "totalFreezesDuration"
  const val KEY_TOTAL_INTER_FRAME_DELAY: String = "totalInterFrameDelay"
  const val KEY_TOTAL_ROUND_TRIP_TIME: String = "totalRoundTripTime"
  const val KEY_TOTAL_SAMPLES_RECEIVED: String = "totalSamplesReceived"
  const val KEY_TOTAL_SQUARED_INTER_FRAME_DELAY: String = "totalSquaredInterFrameDelay"
  const val KEY_TRACK_ID: String = "trackId"
  const val KEY_TRACK_IDENTIFIER: String = "trackIdentifier"
  const val KEY_TRANSPORT_ID: String = "transportId"

  /**
   * Values of the `kind` member, used to tell audio entries from video entries.
   */
  const val KIND_AUDIO: String = "audio"
  const val KIND_VIDEO: String = "video"

  /**
   * Values of the stats object type, which select candidate-pair, inbound RTP, outbound RTP and
   * transport entries.
   */
  const val TYPE_CANDIDATE_PAIR: String = "candidate-pair"
  const val TYPE_INBOUND_RTP: String = "inbound-rtp"
  const val TYPE_OUTBOUND_RTP: String = "outbound-rtp"
  const val TYPE_TRANSPORT: String = "transport"

  /**
   * Candidate-pair state literal that is compared against the `state` member.
   */
  const val VALUE_SUCCEEDED: String = "succeeded"
}
