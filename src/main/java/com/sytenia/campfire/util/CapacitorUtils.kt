package com.sytenia.campfire.util

import com.getcapacitor.PluginCall

object CapacitorUtils {
    fun getLong(call: PluginCall, key: String): Long? {
        val valueI = call.getInt(key)

        // Tries getInt first and falls back to getLong; null if neither reads a value.
        return if (valueI != null) valueI.toLong() else call.getLong(key)
    }
}
