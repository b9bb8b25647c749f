// Stand-in for the uni-app runtime's globals (io.dcloud.uts), which no registry serves: console, Math,
// Date, timers on the main looper, the host's activity, and the JavaScript operators on numbers.
package io.dcloud.uts

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
    fun warn(vararg args: Any?) = println("[warn] " + args.joinToString(" "))
    fun error(vararg args: Any?) = println("[error] " + args.joinToString(" "))
}

object Math {
    /**
     * A NaN as a yields b here and in min, unlike JavaScript, where any NaN argument gives NaN.
     */
    fun max(a: Number, b: Number): Number = if (a.toDouble() >= b.toDouble()) a else b
    fun min(a: Number, b: Number): Number = if (a.toDouble() <= b.toDouble()) a else b
    fun floor(x: Number): Number = kotlin.math.floor(x.toDouble())
    fun random(): Number = kotlin.random.Random.nextDouble()
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

/** The host hands over the activity that the page runs in. */
object UTSAndroid {
    @Volatile
    private var activity: Activity? = null

    fun getUniActivity(): Activity? = activity

    fun setUniActivity(activity: Activity?) {
        this.activity = activity
    }
}

private val timerIds = AtomicInteger()
private val timers = ConcurrentHashMap<Int, Runnable>()
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

fun setTimeout(handler: () -> Unit, timeout: Number): Number {
    val id = timerIds.incrementAndGet()
    val runnable = Runnable { timers.remove(id); handler() }
    timers[id] = runnable
    mainHandler.postDelayed(runnable, timeout.toLong())
    return id
}

fun clearTimeout(id: Number?) {
    timers.remove(id?.toInt())?.let { mainHandler.removeCallbacks(it) }
}

fun clearInterval(id: Number?) = clearTimeout(id)

fun String.includes(searchString: String): Boolean = contains(searchString)

operator fun Number.plus(other: Number): Number = toDouble() + other.toDouble()

operator fun Number.times(other: Number): Number = toDouble() * other.toDouble()

/** A number as JavaScript prints it: whole values without a fraction, "null" for null. */
fun Number?.toString_number_nullable(radix: Number): String = when {
    this == null -> "null"
    // A fraction ignores radix here, unlike JavaScript, where (0.5).toString(2) gives "0.1".
    toDouble() % 1.0 == 0.0 -> toLong().toString(radix.toInt())
    else -> toString()
}
