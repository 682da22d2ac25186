/*
 * Reads a numeric call argument as a Long, trying the int getter first, then the long getter.
 */
package com.sytenia.campfire.util

import com.getcapacitor.PluginCall

object CapacitorUtils {
    fun getLong(call: PluginCall, key: String): Long? {
        val intValue = call.getInt(key)

        return if (intValue != null) intValue.toLong() else call.getLong(key)
    }
}
