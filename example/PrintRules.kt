/*
 * Command-line example that stores every argument after the first as a stub entry and parses the
 * rules file named by the first argument. It then prints whether parsing succeeded, followed by
 * one line per rule from the class, method, regex and special lists, in that order.
 */
import com.ca.dxapm.sdk.gradle.plugin.constants.Constants
import com.ca.dxapm.sdk.gradle.plugin.parser.ReplacementElement
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser

/**
 * Example caller: PrintRules <rules.xml> [stubName,forClass,forFramework ...]
 * Parses the file with the stub entries and prints the result and every entry of the four lists.
 */
fun main(args: Array<String>) {
    // This must run before parseXML, because the parser builds special rules from this shared stub
    // list while parsing.
    Constants.stubsArray = args.drop(1).toTypedArray()

    val parser = XmlParser()
    // With no arguments the path is empty, which the tests expect parseXML to reject with false.
    println(parser.parseXML(args.firstOrNull() ?: ""))

    val lists = parser.getClassReplacementList() + parser.getMethodReplacementList() +
        parser.getRegExReplacementList() + parser.getSpecialReplacementList()
    for (rule in lists) {
        println(describe(rule))
    }
}

private fun describe(rule: ReplacementElement): String {
    val fields = listOf(
        "replaceFrom" to rule.replaceFrom, "replaceTo" to rule.replaceTo, "replaceFor" to rule.replaceFor,
        "file" to rule.file, "ownerFrom" to rule.ownerFrom, "ownerTo" to rule.ownerTo,
        "descFrom" to rule.descFrom, "descTo" to rule.descTo, "methodFrom" to rule.methodFrom,
        "methodTo" to rule.methodTo, "skipFiles" to rule.skipFiles, "insertAfter" to rule.insertAfter,
        "insertWhat" to rule.insertWhat, "matcher" to rule.matcher
    )
    // Only non-empty fields are printed, so a class rule with just a/B and c/D prints
    // "classReplacement: replaceFrom=a/B, replaceTo=c/D".
    val set = fields.filter { it.second.isNotEmpty() }.joinToString(", ") { "${it.first}=${it.second}" }
    val patterns = if (rule.patterns.isEmpty()) "" else ", patterns=${rule.patterns}"
    return "${rule.type}: $set$patterns"
}
