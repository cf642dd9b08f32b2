/*
 * Tests XmlParser against small rule files written to a per-test temporary directory. They check
 * which child elements fill which ReplacementElement field and how stub entries in the global
 * Constants.stubsArray become special rules. They also check how a failed parse and a repeated
 * parse affect the return value and the lists. Since stubsArray is shared global state, tests that
 * set it rely on the AfterEach reset so that later tests start with no stubs.
 */
package com.ca.dxapm.sdk.gradle.plugin.parser

import com.ca.dxapm.sdk.gradle.plugin.constants.Constants
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class XmlParserTest {

    @TempDir
    lateinit var dir: File

    private val parser = XmlParser()

    @AfterEach
    fun restoreStubs() {
        // Clears the global stub list so that stubs set by one test do not produce special rules
        // in the next.
        Constants.stubsArray = arrayOf()
    }

    private fun write(body: String, name: String = "rules.xml"): String {
        val file = File(dir, name)
        // Wraps the body in an XML declaration and a rules root, so callers pass only rule
        // elements; an empty body yields a file with no rules.
        file.writeText("<?xml version=\"1.0\"?>\n<rules>$body</rules>")
        return file.path
    }

    @Test
    fun loadsReplacementFile() {
        val path = write(
            "<classReplacement id=\"A\"/><methodReplacement id=\"m\"/><regexReplacement id=\"r\"/>"
        )

        assertTrue(parser.parseXML(path))
        assertEquals(1, parser.getClassReplacementList().size)
        assertEquals(1, parser.getMethodReplacementList().size)
        assertEquals(1, parser.getRegExReplacementList().size)
    }

    @Test
    fun readsClassReplacement() {
        // The rule sits inside a group element, so classReplacement elements are expected to be
        // found below the root level too.
        val path = write(
            "<group><classReplacement id=\"a/B\"><to>c/D</to><skipFile>s/</skipFile>" +
                "<insertAfter>after</insertAfter><insertWhat>what</insertWhat>" +
                "<methodFrom>mf</methodFrom><methodTo>mt</methodTo></classReplacement></group>"
        )

        parser.parseXML(path)

        val rule = parser.getClassReplacementList().single()
        assertEquals("classReplacement", rule.type)
        // The to child maps to replaceTo and the singular skipFile child maps to skipFiles.
        assertEquals(
            listOf("a/B", "c/D", "s/", "after", "what", "mf", "mt"),
            listOf(rule.replaceFrom, rule.replaceTo, rule.skipFiles, rule.insertAfter, rule.insertWhat,
                rule.methodFrom, rule.methodTo)
        )
    }

    @Test
    fun readsMethodReplacement() {
        // Here methodFrom and methodTo hold call kinds rather than names, while the id and to give
        // the method names.
        val path = write(
            "<methodReplacement id=\"m\"><to>n</to><ownerFrom>of</ownerFrom><ownerTo>ot</ownerTo>" +
                "<descFrom>()V</descFrom><descTo>(I)V</descTo><methodFrom>virtual</methodFrom>" +
                "<methodTo>static</methodTo><skipFile>s/</skipFile></methodReplacement>"
        )

        parser.parseXML(path)

        val rule = parser.getMethodReplacementList().single()
        assertEquals("methodReplacement", rule.type)
        assertEquals(
            listOf("m", "n", "of", "ot", "()V", "(I)V", "virtual", "static", "s/"),
            listOf(rule.replaceFrom, rule.replaceTo, rule.ownerFrom, rule.ownerTo, rule.descFrom,
                rule.descTo, rule.methodFrom, rule.methodTo, rule.skipFiles)
        )
    }

    @Test
    fun readsRegexReplacement() {
        val path = write(
            "<regexReplacement id=\"r\"><pattern> a.* </pattern><pattern>b</pattern>" +
                "<ownerTo>o</ownerTo><matcher>m</matcher></regexReplacement>"
        )

        parser.parseXML(path)

        val rule = parser.getRegExReplacementList().single()
        assertEquals("regexReplacement", rule.type)
        assertEquals("r", rule.replaceFrom)
        // Pattern text is expected verbatim, including surrounding spaces, and in document order.
        assertEquals(listOf(" a.* ", "b"), rule.patterns)
        assertEquals("o", rule.ownerTo)
        assertEquals("m", rule.matcher)
    }

    @Test
    fun buildsSpecialReplacementsFromStubs() {
        // Each entry is split on commas into name, class and framework.
        Constants.stubsArray = arrayOf("Stub,com/x/Y,fw")

        parser.parseXML(write(""))

        val rule = parser.getSpecialReplacementList().single()
        assertEquals("specialReplacement", rule.type)
        assertEquals("Stub", rule.replaceFrom)
        assertEquals(listOf("Stub"), rule.patterns)
        assertEquals("com/x/Y", rule.replaceTo)
        // The file value is fixed and is not taken from the stub entry.
        assertEquals("com/ca/android/app", rule.file)
        assertEquals("fw", rule.replaceFor)
    }

    @Test
    fun refusesEmptyPathAndMissingFile() {
        assertFalse(parser.parseXML(""))
        assertFalse(parser.parseXML(File(dir, "none.xml").path))
    }

    @Test
    fun malformedFileIsLoggedAndStillTrue() {
        // The file is cut off before its closing tags, so the parser fails partway and no class
        // rule is kept.
        val path = File(dir, "bad.xml").apply { writeText("<rules><classReplacement id=\"A\">") }.path
        val out = ByteArrayOutputStream()
        val saved = System.out
        // Output is captured because the error is expected to be reported as printed text rather
        // than thrown; the finally block restores the stream even if parseXML throws.
        System.setOut(PrintStream(out, true))
        val result = try {
            parser.parseXML(path)
        } finally {
            System.setOut(saved)
        }

        // A parse error is expected to still return true, unlike an empty or missing path.
        assertTrue(result)
        assertTrue(parser.getClassReplacementList().isEmpty())
        assertTrue(out.toString().contains("Exception parsing xml"))
    }

    @Test
    fun secondParseResetsLists() {
        Constants.stubsArray = arrayOf("S,C,F")
        parser.parseXML(write("<classReplacement id=\"A\"/>"))

        // The lists must not accumulate between calls: after the second file only B remains, and
        // the special list has one entry rather than two.
        assertTrue(parser.parseXML(write("<classReplacement id=\"B\"/>", "second.xml")))

        assertEquals(listOf("B"), parser.getClassReplacementList().map { it.replaceFrom })
        assertEquals(1, parser.getSpecialReplacementList().size)
        assertFalse(parser.parseXML(""))
        // Even a rejected empty path clears the lists left by the earlier successful parse.
        assertTrue(parser.getClassReplacementList().isEmpty())
    }

    @Test
    fun fromChildOverridesIdAndMissingChildrenStayEmpty() {
        // A from child takes precedence over the id attribute, and absent children leave fields at
        // their empty defaults.
        val path = write(
            "<classReplacement id=\"a\"><from>b</from></classReplacement>" +
                "<methodReplacement id=\"m\"><from>n</from></methodReplacement>" +
                "<regexReplacement id=\"r\"/>"
        )

        parser.parseXML(path)

        val classRule = parser.getClassReplacementList().single()
        assertEquals("b", classRule.replaceFrom)
        assertEquals("", classRule.replaceTo)
        assertEquals("n", parser.getMethodReplacementList().single().replaceFrom)
        val regexRule = parser.getRegExReplacementList().single()
        assertEquals(listOf("", "", 0), listOf(regexRule.ownerTo, regexRule.matcher, regexRule.patterns.size))
    }

    @Test
    fun skipsStubsWithoutNameOrClassAndDefaultsEmptyFramework() {
        // The first two entries lack a name or a class and are expected to be dropped; the third
        // has an empty framework, which is expected to default to "istub".
        Constants.stubsArray = arrayOf(",C,F", "S,,F", "S,C,")

        parser.parseXML(write(""))

        val rule = parser.getSpecialReplacementList().single()
        assertEquals("S", rule.replaceFrom)
        assertEquals("istub", rule.replaceFor)
    }
}
