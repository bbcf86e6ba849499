/*
 * Checks the permission round trip under Robolectric: a capturing Permission.result, an activity
 * built from the intent that request started, the names passed on to the system, and how a mixed
 * answer is split, reported and followed by finishing.
 */
package dorlatec.tech.uilib.permission

import android.Manifest.permission.*
import android.content.pm.PackageManager.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest {
    @Test
    fun handsEachAnswerToTheCallback() {
        lateinit var received: Permission
        Permission.result = { received = it }
        val application = RuntimeEnvironment.getApplication()
        PermissionActivity.request(application, CAMERA, RECORD_AUDIO)
        // nextStartedActivity returns the intent that request sent, carrying the permissions extra
        // that onCreate reads.
        val activity = Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(application).nextStartedActivity).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(CAMERA, RECORD_AUDIO), asked.toList())

        // Answers pair with names by index, so CAMERA comes back granted and RECORD_AUDIO denied.
        activity.onRequestPermissionsResult(0, asked, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertEquals(listOf(CAMERA), received.granted)
        assertEquals(listOf(RECORD_AUDIO), received.denied)
        assertTrue(received.hasDenied() && activity.isFinishing)
    }
}
