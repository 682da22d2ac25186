/*
 * Uses the same AppHarness as the tests, so what it prints for a message is what a test would see
 * for that message.
 */
package com.sytenia.campfire

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity under Robolectric, hands each Capacitor message of the file named
 * by -Dinput (one JSON object a line) to the bridge as the WebView would, and prints each script the
 * bridge sends back. Not a test: the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = AppHarness.start()
        // Scripts produced during startup are printed before any input, so the output begins with
        // the bridge's own initialisation traffic.
        app.scripts().forEach(::println)
        // Each non-blank line is posted on its own, followed by a drain, so every printed batch
        // belongs to the line just sent. Blank lines are skipped without posting.
        File(System.getProperty("input")).forEachLine { line ->
            if (line.isNotBlank()) {
                app.post(line)
                app.scripts().forEach(::println)
            }
        }
    }
}
