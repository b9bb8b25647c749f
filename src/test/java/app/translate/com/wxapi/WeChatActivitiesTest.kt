package app.translate.com.wxapi

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeChatActivitiesTest {
    @Test
    fun eachCallbackOpensByItsFixedNameAndEndsUnpaidOrRefused() {
        for (name in listOf("app.translate.com.wxapi.WXEntryActivity", "app.translate.com.wxapi.WXPayEntryActivity")) {
            val intent = Intent().setClassName("app.translate.com", name)
            assertNotNull(name, RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0))
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        }
    }
}
