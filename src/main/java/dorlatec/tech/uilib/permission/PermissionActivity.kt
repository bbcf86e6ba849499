/*
 * Asks for runtime permissions from an activity: request starts it with the names in an extra,
 * onCreate hands them to the system, and the result callback sorts them into a Permission's
 * granted and denied lists, passes that to Permission.result and finishes.
 */
package dorlatec.tech.uilib.permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle

class PermissionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermissions(intent.getStringArrayExtra("permissions")!!, 0)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val permission = Permission()
        permissions.forEachIndexed { i, name ->
            (if (grantResults[i] == PERMISSION_GRANTED) permission.granted else permission.denied).add(name)
        }
        Permission.result(permission)
        finish()
    }

    companion object {
        /**
         * The new-task flag lets a context that is not an activity, such as the application, start
         * this activity.
         */
        fun request(context: Context, vararg permissions: String) = context.startActivity(
                Intent(context, PermissionActivity::class.java).putExtra("permissions", permissions).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
