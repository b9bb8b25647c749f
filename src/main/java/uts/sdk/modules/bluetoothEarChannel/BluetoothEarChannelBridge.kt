/*
 * Exposes static entry points that a uni-app script layer calls to drive
 * BluetoothEarChannelManager: Bluetooth setup, WebSocket connection, translation config,
 * recording, audio playback and volume. Each entry point looks up the current uni Activity, gets a
 * manager through getInstance and forwards the call. Most results come back as a UTSPromise that
 * rejects with a UTSError on failure. Besides the manager, two kinds of shared state link the
 * methods: the messagePollingTimer field, and uni-app storage keys such as user_id,
 * BLUETOOTH_RECEIVED_MESSAGE and the recording-state keys. registerMessageListener,
 * clearMessageQueue and emergencyRecovery all drain the same manager buffer through
 * getAndClearMessages, so whichever runs first receives the buffered messages.
 */
package uts.sdk.modules.bluetoothEarChannel

import io.dcloud.uniapp.extapi.getStorageSync
import io.dcloud.uniapp.extapi.setStorageSync
import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.clearInterval
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.console
import io.dcloud.uts.includes
import io.dcloud.uts._uO
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.times
import io.dcloud.uts.toString_number_nullable

// UTS模块桥接类
class BluetoothEarChannelBridge {
    /**
     * Every member lives in the companion object, so callers use them as static functions, and
     * messagePollingTimer is one value shared by all callers. The only write to that field in this
     * class is removeMessageListeners setting it to null.
     */
    companion object {
        // 消息轮询定时器
        var messagePollingTimer: Number? = null

        // 消息轮询间隔
        private const val POLLING_INTERVAL = 100

        /**
         * 获取并清除缓存的消息
         */
        fun registerMessageListener(): String {
            // Returns the manager's buffered messages as one string. An empty string means either
            // that nothing was buffered or that the call failed, so a caller cannot tell these two
            // cases apart.
            console.log("UTS Bridge: 获取消息")
            
            // The try also covers the getUniActivity()!! below. If no Activity exists, the
            // NullPointerException ends in the empty-string return instead of reaching the caller.
            try {
                // 获取当前Activity实例
                val activity = UTSAndroid.getUniActivity()!!
                // Unlike the methods further down, this passes the Activity itself rather than its
                // applicationContext to getInstance.
                val manager = BluetoothEarChannelManager.getInstance(activity)
                
                // 获取缓存的消息
                val messages = manager.getAndClearMessages()
                
                // A null result and a zero-length result are both normalised to the empty string.
                if (messages != null && messages.length > 0) {
                    console.log("UTS Bridge: 获取到消息: " + messages)
                    return messages
                } else {
                    return ""
                }
            } catch (error: Throwable) {
                console.error("UTS Bridge: 获取消息失败:", error)
                return ""
            }
        }

        /**
         * 检查回调状态
         */
        fun checkAndReregisterCallbacks(): BluetoothResult {
            // Only reads messagePollingTimer and logs a warning when it is null; nothing is
            // registered here.
            console.log("UTS Bridge: 检查回调状态并重新注册...")
            
            // 检查定时器状态
            if (messagePollingTimer == null) {
                console.warn("UTS Bridge: 检测到消息轮询定时器未运行")
            }
            
            // success is true in both cases, so callers must read the message text to learn the
            // timer state. For example, a null field gives the message ending in the 未运行 state.
            return BluetoothResult(success = true, message = "回调状态检查完成 - 定时器状态:" + (if (messagePollingTimer != null) "运行中" else "未运行"))
        }

        /**
         * 移除消息监听器
         */
        fun removeMessageListeners(): BluetoothResult {
            console.log("UTS Bridge: 移除消息监听器")
            
            try {
                // 停止消息轮询定时器
                if (messagePollingTimer != null) {
                    // Clearing and then nulling the field lets a repeated call skip this branch.
                    // It also makes checkAndReregisterCallbacks report the timer as not running
                    // afterwards.
                    clearInterval(messagePollingTimer!!)
                    messagePollingTimer = null
                }
                
                // Also returns success when no timer was set, so calling this more than once is
                // harmless.
                return BluetoothResult(success = true, message = "消息监听器移除成功")
            } catch (error: Throwable) {
                console.error("UTS Bridge: 移除消息监听器失败:", error)
                return BluetoothResult(success = false, message = "移除消息监听器失败: " + error)
            }
        }

        /**
         * 清除消息队列
         */
        fun clearMessageQueue(): UTSPromise<BluetoothResult> {
            console.log("UTS Bridge: clearMessageQueue 调用")
            
            // Drops the messages that the manager has buffered, so the next registerMessageListener
            // returns only what arrives after this call.
            return UTSPromise<BluetoothResult> { resolve, reject ->
                try {
                    // 清除manager中缓存的消息
                    BluetoothEarChannelManager.getInstance(UTSAndroid.getUniActivity()!!).getAndClearMessages()
                    // The returned messages are discarded; getAndClearMessages is called here only
                    // for its clearing effect.
                    console.log("UTS Bridge: 已清除缓存的消息")
                    
                    resolve(BluetoothResult(
                        success = true,
                        message = "消息队列已清除"
                    ))
                } catch (error: Throwable) {
                    console.error("UTS Bridge: 清除消息队列失败:", error)
                    // A missing Activity makes the !! above throw inside the executor, and that
                    // lands here as a rejection rather than an exception thrown at the caller.
                    reject(UTSError(message = "清除消息队列失败: " + error))
                }
            }
        }

        /**
         * 紧急恢复机制：重置消息监听器
         */
        fun emergencyRecovery(): UTSPromise<BluetoothResult> {
            console.log("UTS Bridge: emergencyRecovery 调用 (重置监听器)")
            
            // Stops the polling timer as removeMessageListeners does and drops the buffered
            // messages.
            return UTSPromise<BluetoothResult> { resolve, reject ->
                try {
                    console.log("UTS Bridge: 停止消息轮询定时器并清除缓存的消息")
                    // removeMessageListeners catches its own errors and returns a BluetoothResult,
                    // which is ignored here. So a failure to stop the timer does not stop the
                    // buffer being drained or the promise resolving.
                    removeMessageListeners()
                    // This takes the Activity rather than the application context, matching
                    // registerMessageListener and clearMessageQueue.
                    BluetoothEarChannelManager.getInstance(UTSAndroid.getUniActivity()!!).getAndClearMessages()
                    
                    resolve(BluetoothResult(
                        success = true,
                        message = "监听器重置成功"
                    ))
                } catch (error: Throwable) {
                    console.error("UTS Bridge: 重置监听器失败:", error)
                    reject(UTSError(message = "重置监听器失败: " + error))
                }
            }
        }

        /**
         * 初始化蓝牙耳机通道服务
         */
        fun initBluetooth(): UTSPromise<BluetoothResult> {
            // A null Activity and an Activity without an application context both fall through to
            // the same no-context branch.
            val activity = UTSAndroid.getUniActivity()
            val context = activity?.applicationContext
            
            if (context == null) {
                // The prebuilt InitBluetoothNoContext object is handed to UTSPromise as its
                // executor, so it decides how this promise settles.
                return UTSPromise<BluetoothResult>(InitBluetoothNoContext)
            }

            val manager = BluetoothEarChannelManager.getInstance(context)
            // The manager is passed into InitBluetoothRequest, which runs as the promise executor.
            // The Bluetooth initialisation therefore starts when the promise is constructed.
            return UTSPromise<BluetoothResult>(InitBluetoothRequest(manager))
        }

        /**
         * 获取已连接的蓝牙设备信息
         */
        fun getConnectedDevice(): UTSPromise<BluetoothDeviceInfo> {
            console.log("UTS: getConnectedDevice 开始调用")
            val activity = UTSAndroid.getUniActivity()
            val context = activity?.applicationContext
            // This log runs before the context check, so it prints even on the path where no
            // manager is obtained.
            console.log("UTS: 已获取BluetoothEarChannelManager实例")
            if (context == null) {
                console.error("UTS: 无法获取应用上下文")
                return UTSPromise<BluetoothDeviceInfo>(ConnectedDeviceNoContext)
            }

            val manager = BluetoothEarChannelManager.getInstance(context)
            console.log("UTS: 调用 manager.getConnectedDevice()")
            return UTSPromise<BluetoothDeviceInfo>(ConnectedDeviceRequest(manager))
        }

        /**
         * 检查设备是否支持多通道
         */
        fun checkMultiChannelSupport(): UTSPromise<Boolean> {
            val activity = UTSAndroid.getUniActivity()
            val context = activity?.applicationContext
            
            if (context == null) {
                // Returning a promise that rejects keeps the contract that callers always receive
                // a promise, never a thrown error, for a missing context.
                return UTSPromise<Boolean> { resolve, reject ->
                    reject(UTSError(message = "无法获取应用上下文"))
                }
            }

            val manager = BluetoothEarChannelManager.getInstance(context)
            return UTSPromise<Boolean> { resolve, reject ->
                try {
                    // Resolves with whatever boolean the manager returns. Any exception is turned
                    // into a rejection that keeps only error.message after the USE_KOTLIN_ERROR
                    // prefix.
                    resolve(manager.checkMultiChannelSupport())
                } catch (error: Throwable) {
                    reject(UTSError(message = "USE_KOTLIN_ERROR: checkMultiChannelSupport: " + error.message))
                }
            }
        }

        /**
         * 连接WebSocket
         */
        fun connectWebSocket(options: ConnectWebSocketOptions): UTSPromise<BluetoothResult> {
            val activity = UTSAndroid.getUniActivity()
            val context = activity?.applicationContext
            
            if (context == null) {
                console.error("UTS Bridge: 无法获取应用上下文")
                return UTSPromise<BluetoothResult> { resolve, reject ->
                    reject(UTSError(message = "无法获取应用上下文"))
                }
            }
            
            val manager = BluetoothEarChannelManager.getInstance(context)
            
            // 构建连接参数
            val connectParams = UTSJSONObject()
            // wsUrl and token come from options. userId is read from storage, not supplied by the
            // caller.
            connectParams.set("wsUrl", options.wsUrl)
            connectParams.set("token", options.token)
            // The cast throws if user_id is missing or is not a string. This happens before the
            // promise exists, so it reaches the caller as an exception, not as a rejection.
            connectParams.set("userId", getStorageSync("user_id") as String)

            // 连接超时时间
            val timeout: Number = 15000

            // 直接返回Promise，不使用async关键字
            val connectionPromise = UTSPromise<BluetoothResult> { resolve, reject ->
                val timeoutTimer = setTimeout({
                    // The timer is cleared as soon as manager.connectWebSocket returns or throws.
                    // This rejection therefore only wins if that call has not returned within
                    // 15000 ms, and once the promise has settled, any later resolve or reject is
                    // ignored.
                    reject(UTSError(message = "USE_KOTLIN_ERROR: connectWebSocket timeout"))
                }, timeout)
                // Success here only means the manager accepted the request without throwing. The
                // actual socket state has to be read later, for example through getWebSocketState.
                try {
                    // 直接调用manager的connectWebSocket方法
                    manager.connectWebSocket(connectParams)
                    // Clearing the timer before resolving keeps the 15000 ms timeout from firing
                    // after a normal return.
                    clearTimeout(timeoutTimer)
                    
                    // 如果调用成功，返回连接中状态（不是最终状态）
                    resolve(BluetoothResult(success = true, message = "WebSocket连接中..."))
                } catch (error: Throwable) {
                    clearTimeout(timeoutTimer)
                    console.error("UTS Bridge: connectWebSocket error:", error)
                    reject(UTSError(message = "USE_KOTLIN_ERROR: connectWebSocket: " + error.message))
                }
            }
            
            console.log("UTS Bridge: Returning Promise from connectWebSocket.")
            return connectionPromise
        }

        /**
         * 接收消息回调（兼容方法）
         * 保存消息到Storage并记录消息类型
         */
        fun processReceivedMessage(messageJsonString: String): Unit {
            // Each call overwrites BLUETOOTH_RECEIVED_MESSAGE, so a reader of storage only ever
            // sees the latest message. The raw text is written before any parsing, so it is stored
            // even if parsing fails.
            console.log("UTS Bridge: processReceivedMessage (keepAlive Callback Mode) called.")
            
            // 保存完整消息到Storage
            setStorageSync("BLUETOOTH_RECEIVED_MESSAGE", JSON.stringify(
                object : UTSJSONObject() {
                    // data keeps the original JSON as a string rather than as a nested object, so
                    // readers must parse the data field a second time.
                    var type = "KOTLIN_CALLBACK_MESSAGE"
                    var data = messageJsonString
                    var timestamp = Date.now()
                    var keepAliveCallback = true
                }
            ))
            
            // Only the parsing and classification are guarded. If the first setStorageSync above
            // fails, that failure is outside this try and propagates to the caller.
            try {
                // A null parse result goes to the else branch below, and a thrown exception goes
                // to the catch.
                val messageData = JSON.parseObject(messageJsonString)
                if (messageData != null) {
                    val messageType = messageData.getString("type")
                    
                    // 检查消息是否包含音频元数据
                    val hasAudioUrl = messageJsonString.includes("\"origin_audio_url\"") || 
                                     messageJsonString.includes("\"synthesized_audio_url\"") ||
                                     messageJsonString.includes("\"audio_url\"")
                    
                    // This classification only changes the log lines; storage already holds the
                    // message in both branches. Type tts_audio, or any message containing the key
                    // "audio_url", counts as important. Type status without such keys is ordinary.
                    // A message with no type is always ordinary, even if it carries an audio URL,
                    // because messageType != null is checked first.
                    if (messageType != null && (messageType.includes("audio") || 
                        messageType == "final_summary" || 
                        messageType == "intermediate_summary_text" ||
                        hasAudioUrl)) {
                        
                        console.log("UTS Bridge: 处理重要消息 - 类型: " + messageType + ", 有音频: " + hasAudioUrl)
                        console.log("UTS Bridge: 重要消息已保存到Storage")
                        
                    } else {
                        console.log("UTS Bridge: 处理普通消息 - 类型: " + (messageType ?: "unknown"))
                        console.log("UTS Bridge: 普通消息已保存到Storage")
                    }
                    
                    // 配置确认检测
                    if (messageJsonString.includes("\"isConfirm\":true") && messageJsonString.includes("\"config_")) {
                        // The substring checks are a quick pre-filter and need the exact text
                        // "isConfirm":true, with no space after the colon. The id itself must then
                        // start with config_. For example, id config_42 is stored, but a config_
                        // value in another field alongside an id like msg_7 is not.
                        val messageId = messageData.getString("id")
                        if (messageId != null && messageId.startsWith("config_")) {
                            console.log("UTS Bridge: Config confirmation detected: " + messageId)
                            // Only the id is stored, and it overwrites any earlier confirmation
                            // under the same key.
                            setStorageSync("latest_config_confirmation", messageId)
                        }
                    }
                } else {
                    // The raw message was already written before parsing, so nothing further is
                    // written on this path.
                    console.error("UTS Bridge: 无法解析消息JSON，保存原始消息")
                    console.log("UTS Bridge: 解析失败的消息已保存到Storage")
                }
                
            } catch (error: Throwable) {
                // Reached when parsing or classification throws. The entry written at the start is
                // then replaced with a RAW_MESSAGE_PRESERVED record that also carries the error
                // message.
                console.error("UTS Bridge: processReceivedMessage 异常:", error)
                
                // 即使解析失败，也确保消息不丢失
                setStorageSync("BLUETOOTH_RECEIVED_MESSAGE", JSON.stringify(
                    object : UTSJSONObject() {
                        var type = "RAW_MESSAGE_PRESERVED"
                        var data = messageJsonString
                        var timestamp = Date.now()
                        var error = error.message
                    }
                ))
                
                console.log("UTS Bridge: 异常情况下消息已保存到Storage")
            }
        }

        /**
         * 断开WebSocket连接
         */
        fun disconnectWebSocket(): UTSPromise<BluetoothResult> {
            // Closes the manager's socket; getWebSocketState then reports CLOSED.
            val activity = UTSAndroid.getUniActivity()
            val context = activity?.applicationContext
            
            if (context == null) {
                return UTSPromise<BluetoothResult> { resolve, reject ->
                    reject(UTSError(message = "无法获取应用上下文"))
                }
            }

            val manager = BluetoothEarChannelManager.getInstance(context)
            return UTSPromise<BluetoothResult> { resolve, reject ->
                try {
                    // Resolution only means the manager call returned without throwing.
                    manager.disconnectWebSocket()
                    resolve(BluetoothResult(success = true, message = "WebSocket已断开"))
                } catch (error: Throwable) {
                    reject(UTSError(message = "USE_KOTLIN_ERROR: disconnectWebSocket: " + error.message))
                }
            }
        }

        /**
         * 发送翻译配置消息到设备
         * 包括：翻译模式、源语言、目标语言、音频翻译等
         */
        fun sendTranslationConfigMessage(options: TranslationConfigOptions): UTSPromise<BluetoothResult> {
            val activity = UTSAndroid.getUniActivity()
            val context = activity?.applicationContext
            
            if (context == null) {
                return UTSPromise<BluetoothResult>(SendTranslationConfigNoContext)
            }

            // Built from the application context, as initBluetooth does. The request object, not
            // this method, performs the send.
            val manager = BluetoothEarChannelManager.getInstance(context)
            // Required fields use capitalised keys, except id. Optional ones keep camel case and
            // are left out entirely when null rather than being sent as null.
            val configRequestObj = UTSJSONObject()
            // Populate configRequestObj based on options fields
            configRequestObj.set("id", options.id)
            configRequestObj.set("ConnectType", options.connectType)
            configRequestObj.set("TranslationType", options.translationType)
            configRequestObj.set("SourceLang", options.sourceLang)
            configRequestObj.set("TargetLang", options.targetLang)

            options.toAudio?.let { configRequestObj.set("toAudio", it) }
            options.toTranslationTime?.let { configRequestObj.set("toTranslationTime", it) }
            options.toAudioTime?.let { configRequestObj.set("toAudioTime", it) }
            options.isConfirm?.let { configRequestObj.set("isConfirm", it) }
            
            console.log("UTS: Calling Kotlin sendTranslationConfigMessage with ID: " + options.id)
            
            // The request receives both the assembled JSON and the original options object.
            return UTSPromise<BluetoothResult>(SendTranslationConfigRequest(manager, configRequestObj, options))
        }

        /**
         * 获取自动停止拾音设置（用于录音时长自动结束开关）
         */
        fun getAutoStopRecordingSetting(): Boolean {
            try {
                // If the key is missing or holds a non-string value, the cast throws and the catch
                // returns true. An unset preference therefore also means enabled, and only the
                // exact string "false" disables auto-stop.
                val autoStopSetting = getStorageSync(STORAGE_KEY_AUTO_STOP) as String
                console.log("UTS: 获取自动停止拾音设置: " + autoStopSetting)
                // 默认为true（启用），只有明确设置为"false"时才禁用
                return autoStopSetting != "false"
            } catch (error: Throwable) {
                console.error("UTS: 获取自动停止拾音设置失败:", error)
                return true // 发生错误时默认为启用
            }
        }

        /**
         * 同步录音状态到Storage
         */
        fun syncRecordingStateToStorage(isRecording: Boolean, isAutoStop: Boolean = false, audioFilePath: String = ""): Boolean {
            // Writes up to three keys: RECORDING_STATE_SYNC always, RECORDING_FORCE_RESET when
            // isRecording is false, and AUTO_STOP_RECORDING_SYNC when isAutoStop is true. For
            // example, isRecording=false with isAutoStop=true writes all three, with reason
            // AUTO_STOP in both flag objects. The uuid is the current time plus a random whole
            // number from 0 to 999, so two writes in the same millisecond can still collide.
            try {
                // 创建事件数据
                val eventData = _uO(
                    "isRecording" to isRecording,
                    "isAutoStop" to isAutoStop,
                    "timestamp" to Date.now(),
                    "uuid" to (Date.now() + Math.floor(Math.random() * 1000))
                )
                
                // 使用同步方法将状态写入Storage，确保立即可用
                setStorageSync("RECORDING_STATE_SYNC", JSON.stringify(eventData))
                
                console.log("UTS: 已同步录音状态到Storage: isRecording=" + isRecording + ", isAutoStop=" + isAutoStop)
                
                // The reset flag is written on every stop, manual or automatic. Its reason field
                // tells the two apart.
                if (!isRecording) {
                    // 设置强制重置标志，确保所有状态都被重置
                    setStorageSync("RECORDING_FORCE_RESET", JSON.stringify(object : UTSJSONObject() {
                        var reason = if (isAutoStop) "AUTO_STOP" else "MANUAL_STOP"
                        var timestamp = Date.now()
                    }))
                    console.log("UTS: 已设置强制停止录音标志")
                }
                
                // 如果是自动停止，还要设置特殊标志
                if (isAutoStop) {
                    val autoStopData: UTSJSONObject = object : UTSJSONObject() {
                        var reason = "AUTO_STOP"
                        var timestamp = Date.now()
                    }
                    
                    // 如果有音频文件路径，添加到数据中
                    if (audioFilePath != "" && audioFilePath.length > 0) {
                        // The default empty path leaves audio_url out of the auto-stop record
                        // entirely.
                        autoStopData.set("audio_url", audioFilePath)
                        console.log("UTS: 已添加音频URL到自动停止数据: " + audioFilePath)
                    }
                    
                    setStorageSync("AUTO_STOP_RECORDING_SYNC", JSON.stringify(autoStopData))
                    console.log("UTS: 已标记自动停止录音状态")
                }
                
                // Returns false instead of throwing when any storage write fails. Keys written
                // before the failure keep their new values.
                return true
                
            } catch (error: Throwable) {
                console.error("UTS: 同步录音状态到Storage失败:", error)
                return false
            }
        }

        /**
         * 启动录音功能
         * @param {RecordingOptions} options 录音配置参数（已包含token）
         * @returns {Promise<RecordingResult>} 录音结果Promise
         */
        fun startRecording(options: RecordingOptions): UTSPromise<RecordingResult> {
            val activity = UTSAndroid.getUniActivity()
            val context = activity?.applicationContext
            
            if (context == null) {
                return UTSPromise<RecordingResult> { resolve, reject ->
                    reject(UTSError(message = "USE_KOTLIN_ERROR: Context is null for startRecording"))
                }
            }

            // Like connectWebSocket, this reads user_id with a cast that throws before the promise
            // is built if the key is missing or not a string.
            val manager = BluetoothEarChannelManager.getInstance(context)
            
            val token = options.token
            
            // 获取用户ID
            val userId = getStorageSync("user_id") as String
            
            // 检查自动停止拾音开关设置
            val autoStopEnabled = getAutoStopRecordingSetting()
            
            // autoStopEnabled comes from getAutoStopRecordingSetting, so it is true unless storage
            // holds the string "false".
            console.log("UTS StartRecording: token=" + token + ", userId=" + userId + ", autoStopEnabled=" + autoStopEnabled)
            
            // The promise settles only when the manager invokes the callback. Unlike
            // connectWebSocket there is no timeout, so if the callback never runs the promise
            // stays pending.
            return UTSPromise<RecordingResult> { resolve, reject ->
                try {
                    // Call Kotlin method with token, userId, and autoStopEnabled
                    manager.startRecording(token, userId, autoStopEnabled) { resultObj ->
                        try {
                            // Missing fields default to empty strings and processingStarted
                            // defaults to false, so a sparse result object still resolves.
                            resolve(RecordingResult(
                                audio_file_path = resultObj.getString("audio_file_path") ?: "",
                                username = resultObj.getString("username") ?: "",
                                client_id = resultObj.getString("client_id") ?: "",
                                processingStarted = resultObj.getBoolean("processingStarted") ?: false
                            ))
                        } catch (error: Throwable) {
                            // Errors while building the result are reported separately from errors
                            // thrown by the startRecording call itself.
                            reject(UTSError(message = "USE_KOTLIN_ERROR: rresult parsing: " + error.message))
                        }
                    }
                } catch (error: Throwable) {
                    reject(UTSError(message = "USE_KOTLIN_ERROR: startRecording: " + error.message))
                }
            }
        }

        /**
         * 停止录音功能
         * @returns {Promise<RecordingResult>} 录音结果Promise
         */
        fun stopRecording(): UTSPromise<RecordingResult> {
            val activity = UTSAndroid.getUniActivity()
            val context = activity?.applicationContext
            
            if (context == null) {
                return UTSPromise<RecordingResult> { resolve, reject ->
                    reject(UTSError(message = "USE_KOTLIN_ERROR: Context is null for stopRecording"))
                }
            }

            val manager = BluetoothEarChannelManager.getInstance(context)
            // Settles through the manager's callback in the same way as startRecording, with the
            // same field defaults.
            return UTSPromise<RecordingResult> { resolve, reject ->
                try {
                    // Call Kotlin method
                    manager.stopRecording { resultObj ->
                        try {
                            resolve(RecordingResult(
                                audio_file_path = resultObj.getString("audio_file_path") ?: "",
                                username = resultObj.getString("username") ?: "",
                                client_id = resultObj.getString("client_id") ?: "",
                                processingStarted = resultObj.getBoolean("processingStarted") ?: false
                            ))
                        } catch (error: Throwable) {
                            // Differs from the startRecording message only by the STOP marker,
                            // which shows which call failed.
                            reject(UTSError(message = "USE_KOTLIN_ERROR: STOP rresult parsing: " + error.message))
                        }
                    }
                } catch (error: Throwable) {
                    reject(UTSError(message = "USE_KOTLIN_ERROR: stopRecording: " + error.message))
                }
            }
        }

        /**
         * 通过URL播放音频
         */
        fun playAudio(audioUrl: String, channel: String?, volume: Number?): UTSPromise<BluetoothResult> {
            // toString_number_nullable lets a null volume be logged without a separate check.
            console.log("UTS: playAudio (URL Only) 开始调用: audioUrl=" + audioUrl + ", channel=" + channel + ", volume=" + volume.toString_number_nullable(10))
            val activity = UTSAndroid.getUniActivity()
            val context = activity?.applicationContext
            
            if (context == null) {
                return UTSPromise<BluetoothResult>(PlayAudioNoContext)
            }

            val manager = BluetoothEarChannelManager.getInstance(context)
            // channel and volume may be null and are forwarded unchanged to PlayAudioRequest,
            // which runs as the executor.
            return UTSPromise<BluetoothResult>(PlayAudioRequest(audioUrl, channel, volume, manager))
        }

        /**
         * 停止音频播放
         */
        fun stopAudio(): UTSPromise<BluetoothResult> {
            val activity = UTSAndroid.getUniActivity()
            val context = activity?.applicationContext
            
            if (context == null) {
                return UTSPromise<BluetoothResult> { resolve, reject ->
                    reject(UTSError(message = "USE_KOTLIN_ERROR: Context is null for stopAudio"))
                }
            }

            val manager = BluetoothEarChannelManager.getInstance(context)
            return UTSPromise<BluetoothResult> { resolve, reject ->
                try {
                    manager.stopAudio()
                    // The message only reports that the stop call was made without throwing.
                    resolve(BluetoothResult(success = true, message = "Audio stop call initiated"))
                } catch (error: Throwable) {
                    reject(UTSError(message = "USE_KOTLIN_ERROR: stopAudio: " + error.message))
                }
            }
        }

        /**
         * 设置音量
         * @param {number} volume 音量
         * @returns {Promise<VolumeResult>} 设置结果
         */
        fun setVolume(volume: Number): UTSPromise<VolumeResult> {
            val activity = UTSAndroid.getUniActivity()
            val context = activity?.applicationContext
            
            if (context == null) {
                return UTSPromise<VolumeResult>(SetVolumeNoContext)
            }

            val manager = BluetoothEarChannelManager.getInstance(context)
            return UTSPromise<VolumeResult> { resolve, reject ->
                try {
                    // The resolved volume is the manager's return value, not the volume argument
                    // that was passed in.
                    val actualVolume = manager.setVolume(volume)
                    resolve(VolumeResult(
                        success = true,
                        volume = actualVolume
                    ))
                } catch (error: Throwable) {
                    reject(UTSError(message = "USE_KOTLIN_ERROR: setVolume: " + error.message))
                }
            }
        }

        /**
         * Builds a fixed sample BluetoothDeviceInfo and logs its fields. It reads no device or
         * manager state and returns nothing.
         */
        fun checkBluetoothDeviceInfo() {
            console.log("UTS: 检查BluetoothDeviceInfo对象")
            val testDevice = BluetoothDeviceInfo(
                name = "测试设备",
                address = "00:11:22:33:44:55",
                connected = true
            )
            console.log("UTS: 测试设备对象: name=" + testDevice.name + ", address=" + testDevice.address + ", connected=" + testDevice.connected)
        }

        /**
         * 断开蓝牙设备连接
         * 该方法调用BluetoothEarChannelManager中的disconnectBluetoothDevice方法
         * 断开与当前已连接的蓝牙耳机设备的连接
         * @returns {Promise<BluetoothResult>} 断开操作的结果
         */
        fun disconnectBluetoothDevice(): UTSPromise<BluetoothResult> {
            console.log("UTS: 开始断开蓝牙设备连接")
            
            val activity = UTSAndroid.getUniActivity()
            val context = activity?.applicationContext
            
            if (context == null) {
                console.error("UTS: 无法获取应用上下文")
                return UTSPromise<BluetoothResult> { resolve, reject ->
                    reject(UTSError(message = "无法获取应用上下文"))
                }
            }

            // Obtained from the application context, like the other device calls in this class.
            val manager = BluetoothEarChannelManager.getInstance(context)
            
            return UTSPromise<BluetoothResult> { resolve, reject ->
                try {
                    // 调用Manager中的断开方法
                    manager.disconnectBluetoothDevice()
                    
                    // 创建成功结果
                    val result = BluetoothResult(
                        success = true,
                        message = "蓝牙设备断开命令已发送"
                    )
                    
                    // Resolves as soon as the manager call returns. The message describes the
                    // disconnect command as sent, not as completed.
                    resolve(result)
                    
                } catch (error: Throwable) {
                    console.error("UTS: 断开蓝牙设备时发生错误:", error)
                    reject(UTSError(message = "断开蓝牙设备失败: " + error.message))
                }
            }
        }

        /**
         * 直接获取WebSocket连接状态
         * @returns {UTSJSONObject} WebSocket状态对象
         */
        fun getWebSocketState(): UTSJSONObject {
            // Synchronous, unlike most methods here: it returns a JSON object directly instead of
            // a promise.
            console.log("UTS: 直接获取WebSocket状态")
            
            val activity = UTSAndroid.getUniActivity()
            val context = activity?.applicationContext
            
            if (context == null) {
                console.error("UTS: 无法获取应用上下文")
                // Without a context, this locally built object with connected false and state
                // ERROR is returned and the manager is not called. timestamp and lastChecked are
                // both set to the current time.
                return UTSJSONObject().apply {
                    set("connected", false)
                    set("state", "ERROR")
                    set("timestamp", Date.now())
                    set("lastChecked", Date.now())
                }
            }

            // 直接获取Manager实例
            val manager = BluetoothEarChannelManager.getInstance(context)
            // Otherwise the manager's object is returned as it is, with no fields added or changed
            // here.
            return manager.getWebSocketState()
        }
    }
}
