/*
 * Collects granted and denied permission names; a shared callback in the companion, initially a
 * no-op, can be replaced to receive the result.
 */
package dorlatec.tech.uilib.permission

class Permission {
    val granted: MutableList<String> = mutableListOf()
    val denied: MutableList<String> = mutableListOf()

    fun hasDenied(): Boolean {
        return denied.size > 0
    }

    companion object {
        // Default callback: ignores the permission result
        fun default(result: Permission) {
        }

        var result: (Permission) -> Unit = ::default
    }
}
