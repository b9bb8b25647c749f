package uts.sdk.modules.bluetoothEarChannel

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

/**
 * 操作结果
 */
open class BluetoothResult(success: Boolean, message: String) : UTSObject() {
  @JsonNotNull
  public var success: Boolean = success
  @JsonNotNull
  public var message: String = message
}

/**
 * 音量设置结果
 */
open class VolumeResult(success: Boolean, message: String? = null, volume: Number? = null) : UTSObject() {
  @JsonNotNull
  public var success: Boolean = success
  public var message: String? = message
  public var volume: Number? = volume
}

/**
 * 录音结果
 */
open class RecordingResult(audio_file_path: String, username: String, client_id: String, processingStarted: Boolean) : UTSObject() {
  @JsonNotNull
  public var audio_file_path: String = audio_file_path
  @JsonNotNull
  public var username: String = username
  @JsonNotNull
  public var client_id: String = client_id
  @JsonNotNull
  public var processingStarted: Boolean = processingStarted
}

/**
 * 录音参数
 */
open class RecordingOptions(token: String, uid: String? = null, channel: String? = null, duration: Number? = null, autoStopEnabled: Boolean? = null, pickupDuration: Number? = null) : UTSObject() {
  @JsonNotNull
  public var token: String = token
  public var uid: String? = uid
  public var channel: String? = channel
  public var duration: Number? = duration
  public var autoStopEnabled: Boolean? = autoStopEnabled
  public var pickupDuration: Number? = pickupDuration
}

open class RecordingOptionsJSONObject : UTSJSONObject() {
  public var token: String = ""
  public var uid: String? = null
  public var channel: String? = null
  public var duration: Number? = null
  public var autoStopEnabled: Boolean? = null
  public var pickupDuration: Number? = null
}

/**
 * WebSocket连接参数
 */
open class ConnectWebSocketOptions(wsUrl: String, token: String) : UTSObject() {
  @JsonNotNull
  public var wsUrl: String = wsUrl
  @JsonNotNull
  public var token: String = token
}

open class ConnectWebSocketOptionsJSONObject : UTSJSONObject() {
  public var wsUrl: String = ""
  public var token: String = ""
}

/**
 * 翻译配置参数
 */
open class TranslationConfigOptions(id: String, connectType: String, translationType: String, sourceLang: String, targetLang: String, toAudio: Boolean? = null, toTranslationTime: Number? = null, toAudioTime: Number? = null, isConfirm: Boolean? = null) : UTSObject() {
  @JsonNotNull
  public var id: String = id
  @JsonNotNull
  public var connectType: String = connectType
  @JsonNotNull
  public var translationType: String = translationType
  @JsonNotNull
  public var sourceLang: String = sourceLang
  @JsonNotNull
  public var targetLang: String = targetLang
  public var toAudio: Boolean? = toAudio
  public var toTranslationTime: Number? = toTranslationTime
  public var toAudioTime: Number? = toAudioTime
  public var isConfirm: Boolean? = isConfirm
}

open class TranslationConfigOptionsJSONObject : UTSJSONObject() {
  public var id: String = ""
  public var connectType: String = ""
  public var translationType: String = ""
  public var sourceLang: String = ""
  public var targetLang: String = ""
  public var toAudio: Boolean? = null
  public var toTranslationTime: Number? = null
  public var toAudioTime: Number? = null
  public var isConfirm: Boolean? = null
}

/**
 * 音频播放参数
 */
open class PlayAudioOptions(audioUrl: String, channel: String? = null, volume: Number? = null) : UTSObject() {
  @JsonNotNull
  public var audioUrl: String = audioUrl
  public var channel: String? = channel
  public var volume: Number? = volume
}

open class PlayAudioOptionsJSONObject : UTSJSONObject() {
  public var audioUrl: String = ""
  public var channel: String? = null
  public var volume: Number? = null
}

/**
 * 音量参数
 */
open class VolumeOptions(volume: Number?) : UTSObject() {
  public val volume: Number? = volume
}

open class VolumeOptionsJSONObject : UTSJSONObject() {
  public var volume: Number? = null
}

/**
 * WebSocket连接状态
 */
open class WebSocketStateInfo(connected: Boolean, state: String, timestamp: Number?, lastChecked: Number?) : UTSObject() {
  @JsonNotNull
  public var connected: Boolean = connected
  @JsonNotNull
  public var state: String = state
  public var timestamp: Number? = timestamp
  public var lastChecked: Number? = lastChecked
}
