/*
 * Turns a reply head into a yes/no result and shows failures to the user as a short Toast.
 * Toast.makeText needs a thread with a Looper, so call check on the main thread.
 */
package com.common.data.response

import android.content.Context
import android.widget.Toast

object ResponseChecker {
    // True on the success code 0; otherwise the head's message is shown.
    fun check(context: Context, head: ResponseHead): Boolean {
        if (head.code == 0) return true
        Toast.makeText(context, head.msg, Toast.LENGTH_SHORT).show()
        return false
    }
}
