package com.ca.dxapm.sdk.gradle.plugin.constants

object Constants {

    /**
     * Stub entries, each "stubName,forClass,forFramework", that XmlParser turns into special
     * replacement rules. The caller fills it before parseXML.
     */
    var stubsArray: Array<String> = arrayOf()
}
