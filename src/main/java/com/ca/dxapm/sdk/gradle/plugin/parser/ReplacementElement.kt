package com.ca.dxapm.sdk.gradle.plugin.parser

/**
 * One replacement rule read by XmlParser. Every field stays "" (and patterns empty) unless the
 * parser finds a value for it.
 */
class ReplacementElement {

    var type = ""
    var replaceFrom = ""
    var replaceTo = ""
    var replaceFor = ""
    var file = ""

    var ownerFrom = ""
    var ownerTo = ""
    var descFrom = ""
    var descTo = ""
    var methodFrom = ""
    var methodTo = ""

    var skipFiles = ""
    var insertAfter = ""
    var insertWhat = ""
    var matcher = ""

    var patterns: List<String> = ArrayList()
}
