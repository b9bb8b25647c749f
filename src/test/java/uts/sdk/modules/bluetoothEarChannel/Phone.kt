/*
 * Fakes the phone side of a Robolectric test. setUp grants permissions, enables the shadow
 * Bluetooth adapter, connects one named earbud on the headset and A2DP proxies, gives every
 * AudioRecord a tone-then-silence source, builds an activity, hands it to UTSAndroid and stores a
 * login. adapter and a2dp are lateinit, so setUp must run before anything reads them. call starts
 * an export to get its Deferred, and waitFor then pumps the main looper so that work posted there
 * can settle it.
 */
package uts.sdk.modules.bluetoothEarChannel

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.media.AudioRecord
import android.os.Looper
import io.dcloud.uniapp.extapi.setStorageSync
import io.dcloud.uts.UTSAndroid
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowBluetoothA2dp
import org.robolectric.shadows.ShadowBluetoothHeadset
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.WeakHashMap
import kotlin.math.sin

/** What the phone and the uni-app host give the plug-in, on Robolectric's shadows: one connected earbud. */
object Phone {
    const val EARBUD_NAME = "Earbud T1"
    const val EARBUD_ADDRESS = "00:11:22:AA:BB:CC"
    const val USER_ID = "user_42"

    lateinit var adapter: BluetoothAdapter
    lateinit var a2dp: BluetoothA2dp

    /** Bluetooth on with the earbud on the headset and A2DP profiles, a microphone that hears [speechMillis] of tone then silence, the page's activity and login. */
    fun setUp(speechMillis: Int = 1000): Activity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS)
        adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val earbud = adapter.getRemoteDevice(EARBUD_ADDRESS)
        shadowOf(earbud).setName(EARBUD_NAME)
        // Proxies are created through Shadow.newInstanceOf, and the earbud is then marked
        // connected on each through its shadow.
        val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        Shadow.extract<ShadowBluetoothHeadset>(headset).addConnectedDevice(earbud)
        a2dp = Shadow.newInstanceOf(BluetoothA2dp::class.java)
        Shadow.extract<ShadowBluetoothA2dp>(a2dp).addDevice(earbud, BluetoothProfile.STATE_CONNECTED)
        // Registered so that a getProfileProxy request for either profile is served these
        // instances.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp)
        // Each AudioRecord gets one Microphone, so later reads continue from its position instead
        // of restarting the tone. At 16 samples per ms, speechMillis 1000 gives 16000 tone
        // samples.
        val microphones = WeakHashMap<AudioRecord, Microphone>()
        ShadowAudioRecord.setSourceProvider { record -> microphones.getOrPut(record) { Microphone(16 * speechMillis) } }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Must come before setStorageSync, which looks up the activity through UTSAndroid.
        UTSAndroid.setUniActivity(activity)
        setStorageSync("user_id", USER_ID)
        return activity
    }

    /** A URL that the media player can prepare, three seconds long. */
    fun playable(url: String): String = url.also { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(3000, 0)) }

    /** Runs the main looper, as the app would, until [done] holds (ten seconds at most). */
    fun waitFor(done: () -> Boolean): Boolean {
        // The deadline is wall-clock time. The 10 ms sleep lets other threads progress, and the
        // final done() check makes false mean that time ran out.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return done()
    }

    /** Calls a `ByJs` export and waits for its promise to settle. */
    fun <T> call(export: suspend () -> Deferred<T>): Deferred<T> = runBlocking { export() }.also { deferred -> waitFor { deferred.isCompleted } }

    /**
     * await does not pump the main looper, so a Deferred that needs main-looper work should
     * already be settled through call or waitFor.
     */
    fun <T> result(deferred: Deferred<T>): T = runBlocking { deferred.await() }

    /** 16 kHz mono 16-bit samples: a 440 Hz tone for the first [speechSamples], then silence; paced at about twenty times real time. */
    private class Microphone(private val speechSamples: Int) : ShadowAudioRecord.AudioRecordSource {
        private var position = 0

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            // sizeInShorts/16 is the chunk's length in ms at 16 kHz, and the sleep is a twentieth
            // of that: 1600 shorts is 100 ms of audio and sleeps 5 ms. Integer division means
            // chunks under 320 shorts do not sleep at all.
            Thread.sleep(sizeInShorts / 16L / 20)
            for (i in 0 until sizeInShorts) {
                // position never resets, so each record hears the tone only once; sample 10 gives
                // 8000·sin(1.728), about 7900.
                val sample = position++
                audioData[offsetInShorts + i] = if (sample < speechSamples) (8000 * sin(2 * Math.PI * 440 * sample / 16000)).toInt().toShort() else 0
            }
            return sizeInShorts
        }
    }
}
