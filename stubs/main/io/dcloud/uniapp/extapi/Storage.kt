// Stand-in for the uni-app runtime's storage API (io.dcloud.uniapp.extapi), which no registry serves:
// values kept in the app's SharedPreferences; a missing key reads as "".
package io.dcloud.uniapp.extapi

import android.content.Context
import android.content.SharedPreferences
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid

private fun storage(): SharedPreferences =
    UTSAndroid.getUniActivity()!!.applicationContext.getSharedPreferences("uni_storage", Context.MODE_PRIVATE)

/**
 * Non-strings come back as JSON text; uni-app returns the stored value itself.
 */
fun getStorageSync(key: String): Any = storage().getString(key, null) ?: ""

/** Strings are kept as they are, other values as their JSON text. */
fun setStorageSync(key: String, data: Any?) {
    storage().edit().putString(key, data as? String ?: JSON.stringify(data)).commit()
}
