package uts.sdk.modules.bluetoothEarChannel

import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import io.dcloud.uniapp.extapi.getStorageSync
import io.dcloud.uniapp.extapi.setStorageSync
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothA2dp
import org.robolectric.shadows.ShadowMediaPlayer
import translationserver.TranslationServer
import uts.sdk.modules.bluetoothEarChannel.Phone.call
import uts.sdk.modules.bluetoothEarChannel.Phone.result
import uts.sdk.modules.bluetoothEarChannel.Phone.waitFor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BluetoothEarChannelTest {
    private val server = TranslationServer()
    private lateinit var wsUrl: String

    @Before
    fun setUp() {
        wsUrl = server.start()
        Phone.setUp()
    }

    @After
    fun tearDown() {
        call { disconnectWebSocketByJs() }
        server.close()
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun rejection(deferred: Deferred<*>): Any? = (deferred.getCompletionExceptionOrNull() as UTSError).data

    private fun connect(token: String = "token-1"): String {
        call { connectWebSocketByJs(ConnectWebSocketOptionsJSONObject().apply { wsUrl = this@BluetoothEarChannelTest.wsUrl; this.token = token }) }
        waitFor { getWebSocketStateByJs().state != "CONNECTING" }
        return getWebSocketStateByJs().state
    }

    private fun config(id: String) = TranslationConfigOptionsJSONObject().apply {
        this.id = id; connectType = "bluetooth"; translationType = "simultaneous"; sourceLang = "zh"; targetLang = "en"; isConfirm = true
    }

    @Test
    fun initBluetoothAnswersWithTheManagersOutcome() {
        val ready = result(call { initBluetoothByJs() })
        assertTrue(ready.success)
        assertEquals("蓝牙初始化成功", ready.message)

        org.robolectric.Shadows.shadowOf(Phone.adapter).setEnabled(false)
        val off = rejection(call { initBluetoothByJs() }) as BluetoothResult
        assertFalse(off.success)
        assertEquals("蓝牙未开启", off.message)
    }

    @Test
    fun theConnectedEarbudIsReportedUntilDisconnected() {
        call { initBluetoothByJs() }
        val device = result(call { getConnectedDeviceByJs() })
        assertEquals(Phone.EARBUD_NAME, device.name)
        assertEquals(Phone.EARBUD_ADDRESS, device.address)
        assertTrue(device.connected)
        assertTrue(result(call { checkMultiChannelSupportByJs() }))

        Shadow.extract<ShadowBluetoothA2dp>(Phone.a2dp).removeDevice(Phone.adapter.getRemoteDevice(Phone.EARBUD_ADDRESS))
        assertFalse("no stereo link, no separate channels", result(call { checkMultiChannelSupportByJs() }))

        assertTrue(result(call { disconnectBluetoothDeviceByJs() }).success)
        assertEquals("获取设备信息失败", (rejection(call { getConnectedDeviceByJs() }) as BluetoothResult).message)
    }

    @Test
    fun aConfirmedConfigIsStoredAndTheSocketCloses() {
        assertEquals("OPEN", connect())
        assertTrue(result(call { sendTranslationConfigMessageByJs(config("config_1")) }).success)
        assertTrue(waitFor { getStorageSync("latest_config_confirmation") == "config_1" })
        assertTrue(server.received.single().contains("\"isConfirm\":true"))

        result(call { disconnectWebSocketByJs() })
        assertEquals("CLOSED", getWebSocketStateByJs().state)
        assertFalse(getWebSocketStateByJs().connected)
        assertEquals("WebSocket未连接", (rejection(call { sendTranslationConfigMessageByJs(config("config_2")) }) as BluetoothResult).message)
    }

    @Test
    fun anEmptyTokenIsRefused() {
        assertEquals("ERROR", connect(token = ""))
        assertTrue(registerMessageListenerByJs().contains("WebSocket连接失败"))
    }

    @Test
    fun clearMessageQueueAndEmergencyRecoveryDropBufferedMessages() {
        connect()
        listOf<suspend () -> Deferred<BluetoothResult>>({ clearMessageQueueByJs() }, { emergencyRecoveryByJs() }).forEachIndexed { i, clear ->
            call { sendTranslationConfigMessageByJs(config("config_$i")) }
            assertTrue(waitFor { getStorageSync("latest_config_confirmation") == "config_$i" })
            assertTrue(result(call(clear)).success)
            assertEquals("", registerMessageListenerByJs())
        }
        assertTrue(removeMessageListenersByJs().success)
        assertTrue(checkAndReregisterCallbacksByJs().message.endsWith("未运行"))
    }

    @Test
    fun aRecordingLeavesAWavAndTheServerSummary() {
        setStorageSync(STORAGE_KEY_AUTO_STOP, "false")
        connect()
        call { initBluetoothByJs() }
        val started = result(call { startRecordingByJs(RecordingOptionsJSONObject().apply { token = "token-1" }) })
        assertTrue(started.processingStarted)
        assertEquals(Phone.USER_ID, started.username)
        assertTrue(JSON.parseObject(getStorageSync("RECORDING_STATE_SYNC") as String)!!.getBoolean("isRecording")!!)
        Thread.sleep(300)
        val stopped = result(call { stopRecordingByJs() })
        assertEquals(started.audio_file_path, stopped.audio_file_path)

        val wav = File(stopped.audio_file_path).readBytes()
        assertEquals("RIFF", String(wav, 0, 4))
        val dataBytes = wav.size - 44
        assertTrue(dataBytes > 0)
        assertEquals(dataBytes, java.nio.ByteBuffer.wrap(wav, 40, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).int)
        var messages = ""
        assertTrue(waitFor { messages += registerMessageListenerByJs(); messages.contains("final_summary") })
        val summary = JSON.parseObject(JSONArray(messages).getJSONObject(0).getString("message"))!!
        assertEquals(started.client_id, summary.getString("client_id"))
        assertEquals(dataBytes, summary.getNumber("audio_bytes")!!.toInt())
        assertFalse(JSON.parseObject(getStorageSync("RECORDING_STATE_SYNC") as String)!!.getBoolean("isRecording")!!)
    }

    @Test
    fun silenceAfterSpeechStopsTheRecordingByItself() {
        val started = result(call { startRecordingByJs(RecordingOptionsJSONObject().apply { token = "token-1" }) })
        assertFalse(started.processingStarted)
        assertTrue(waitFor { getStorageSync("AUTO_STOP_RECORDING_SYNC") != "" })
        assertEquals(started.audio_file_path, JSON.parseObject(getStorageSync("AUTO_STOP_RECORDING_SYNC") as String)!!.getString("audio_url"))
        assertTrue(File(started.audio_file_path).length() > 44)
    }

    @Test
    fun leftChannelPlaybackPlaysOnTheLeftOnly() {
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow: ShadowMediaPlayer -> player = shadow }
        val played = call { playAudioByJs(PlayAudioOptionsJSONObject().apply { audioUrl = Phone.playable("https://cdn.test/tts.mp3"); channel = "left"; volume = 0.8 }) }
        assertTrue(result(played).success)
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        assertEquals(0.8f, player!!.leftVolume, 0.001f)
        assertEquals(0f, player!!.rightVolume, 0.001f)
        assertTrue(result(call { stopAudioByJs() }).success)
        assertEquals(ShadowMediaPlayer.State.END, player!!.state)

        val empty = call { playAudioByJs(PlayAudioOptionsJSONObject()) }
        assertEquals("音频URL不能为空", (rejection(empty) as BluetoothResult).message)
        assertFalse((rejection(call { playAudioByJs(PlayAudioOptionsJSONObject().apply { audioUrl = "https://cdn.test/unknown.mp3" }) }) as BluetoothResult).success)
    }

    @Test
    fun setVolumeAnswersTheStreamsStep() {
        val audioManager = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val volume = result(call { setVolumeByJs(VolumeOptionsJSONObject().apply { volume = 0.5 }) }).volume!!.toDouble()
        val step = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        assertEquals(Math.round(0.5 * max).toInt(), step)
        assertEquals(step.toDouble() / max, volume, 1e-9)
        assertEquals("音量参数无效", (rejection(call { setVolumeByJs(VolumeOptionsJSONObject()) }) as VolumeResult).message)
    }

    @Test
    fun withoutTheActivityTheHelpersReject() {
        UTSAndroid.setUniActivity(null)
        assertEquals("无法获取应用上下文", (rejection(call { initBluetoothByJs() }) as BluetoothResult).message)
        assertEquals("无法获取应用上下文", (rejection(call { getConnectedDeviceByJs() }) as BluetoothResult).message)
        assertEquals(0, (rejection(call { setVolumeByJs(VolumeOptionsJSONObject().apply { volume = 1 }) }) as VolumeResult).volume)
        assertEquals("ERROR", getWebSocketStateByJs().state)
    }
}
