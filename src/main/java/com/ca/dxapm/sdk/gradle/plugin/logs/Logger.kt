/*
 * Writes each log message as one line on standard output.
 */
package com.ca.dxapm.sdk.gradle.plugin.logs

object Logger {

    fun print(message: String)
    {
        println(message)
    }
}
