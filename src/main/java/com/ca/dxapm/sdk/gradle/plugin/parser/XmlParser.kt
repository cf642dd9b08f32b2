/*
 * Reads a replacement-rules XML file into in-memory lists of ReplacementElement for class, method
 * and regex rules. It also builds a fourth "special" list from Constants.stubsArray rather than
 * from the XML. parseXML is the entry point: it clears all lists through initilize, parses the
 * file with a DOM builder, passes each tag's NodeList to its setter, then builds the special list.
 * Callers read the results through the four getters after parseXML returns. Each setter copies
 * child-tag text onto a new ReplacementElement and treats every child tag as optional.
 */
package com.ca.dxapm.sdk.gradle.plugin.parser

import com.ca.dxapm.sdk.gradle.plugin.constants.Constants
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class XmlParser {

    /**
     * Each list is a read-only List that is reassigned with +=, which builds a new list for every
     * added element, so a list handed out by a getter earlier is not changed by later parsing.
     */
    private var classReplaceData: List<ReplacementElement> = ArrayList()
    private var methodReplaceData: List<ReplacementElement> = ArrayList()
    private var regexReplaceData: List<ReplacementElement> = ArrayList()
    private var specialReplaceData: List<ReplacementElement> = ArrayList()

    /**
     * Tag names of the rule elements, searched at any depth in the document; each string is also
     * stored as the type of the elements built from it.
     */
    private val CLASS_REPLACEMENT_NODE = "classReplacement"
    private val METHOD_REPLACEMENT_NODE = "methodReplacement"
    private val REGEX_REPLACEMENT_NODE = "regexReplacement"
    private val SPECIAL_REPLACEMENT_NODE = "specialReplacement"

    /**
     * Child tag names read inside a rule element; lookup covers all descendants, and only the
     * first match in document order is used.
     */
    private val XML_NODE_OWNER_FROM = "ownerFrom"
    private val XML_NODE_OWNER_TO = "ownerTo"

    private val XML_NODE_DESC_FROM = "descFrom"
    private val XML_NODE_DESC_TO = "descTo"

    private val XML_NODE_FROM = "from"
    private val XML_NODE_TO = "to"
    private val XML_NODE_FILE = "file"
    private val XML_NODE_MATCHER = "matcher"

    private val XML_NODE_WRAPPER_METHOD = "wrapperMethod"
    private val XML_ATTRIBUTE_TARGETFILE = "targetFile"
    private val XML_NODE_SKIP_FILE = "skipFile"
    private val XML_NODE_INSERT_AFTER = "insertAfter"
    private val XML_NODE_INSERT_WHAT = "insertWhat"

    private val XML_NODE_METHODTYPE_FROM = "methodFrom"
    private val XML_NODE_METHODTYPE_TO = "methodTo"

    private val XML_NODE_PATTERN = "pattern"

    /**
     * Swaps in fresh empty lists so repeated parseXML calls do not pile up entries; the setters
     * only append.
     */
    fun initilize()
    {
        classReplaceData = ArrayList()
        methodReplaceData = ArrayList()
        regexReplaceData = ArrayList()
        specialReplaceData = ArrayList()
    }

    /**
     * Returns false only for an empty path or a file that does not exist; after the file exists
     * check, the result is true whether or not the parse succeeded, so callers learn of a bad file
     * only through the log and empty lists.
     */
    fun parseXML(smaliReplacementXMLFile: String): Boolean {

        initilize()

        if (smaliReplacementXMLFile.isNotEmpty()) // check argument is correct
        {
            try {
                val file = File(smaliReplacementXMLFile)

                if (!file.exists()) return false

                val dbFactory = DocumentBuilderFactory.newInstance()
                // do not resolve external entities or DTDs
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                // setFeature throws ParserConfigurationException when the parser implementation
                // does not recognise a feature; that lands in the catch below with every list
                // still empty.
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                dbFactory.isExpandEntityReferences = false
                val dBuilder = dbFactory.newDocumentBuilder()
                val doc = dBuilder.parse(file)

                // Merges adjacent text nodes under the root so textContent reads are not split
                // across fragments.
                doc.documentElement.normalize()

                // Document-wide lookup returns nested matches too, in document order, so a rule
                // element placed inside another still becomes its own entry.
                val classReplacementList = doc.getElementsByTagName(CLASS_REPLACEMENT_NODE)
                val methodReplacementList = doc.getElementsByTagName(METHOD_REPLACEMENT_NODE)
                val regexReplacementList = doc.getElementsByTagName(REGEX_REPLACEMENT_NODE)

                // set single element information in a list
                setMethodReplacementList(methodReplacementList)
                // Lists are filled in this order; an exception in a later step leaves the lists
                // already filled intact.
                setClassReplacementList(classReplacementList)
                setRegExReplacementList(regexReplacementList)
                // Runs only when the XML parsed, even though its data comes from constants and not
                // from the file.
                setSpecialReplaceList()

            } catch (e: Exception) {

                // Swallows every failure, including one thrown by setSpecialReplaceList, so
                // control falls through to return true.
                Logger.print("Exception parsing xml: class and method nodes ${e.message}")
                e.printStackTrace()
            }
        } else return false

        return true
    }


    /**
     * Appends to regexReplaceData without clearing it, so calling this directly twice duplicates
     * entries.
     */
    fun setRegExReplacementList(regexReplacementList: NodeList)
    {
        for (temp in 0 until regexReplacementList.length) {
            val nNode = regexReplacementList.item(temp)

            if (nNode.nodeType == Node.ELEMENT_NODE) {
                val eElement = nNode as Element
                val replace = ReplacementElement()
                replace.type = REGEX_REPLACEMENT_NODE

                // Regex rules take replaceFrom only from the id attribute; there is no from child
                // override here.
                replace.replaceFrom = eElement.getAttribute("id")

                val patternList = eElement.getElementsByTagName(XML_NODE_PATTERN)

                for (i in 0 until patternList.length) {

                    val patternNode = patternList.item(i)

                    if (patternNode.nodeType == Node.ELEMENT_NODE) {
                        // Every pattern descendant is collected in order; two pattern children
                        // yield a two-entry patterns list.
                        replace.patterns += patternNode.textContent
                    }
                }
                try {
                    // When the tag is absent, item(0) is null and reading textContent throws; the
                    // empty catch leaves the field at its ReplacementElement default.
                    replace.ownerTo = eElement.getElementsByTagName(XML_NODE_OWNER_TO).item(0).textContent
                } catch (e: Exception) {
                }

                try {
                    replace.matcher = eElement.getElementsByTagName(XML_NODE_MATCHER).item(0).textContent
                } catch (e: Exception) {
                }
                regexReplaceData += replace

            }
        }
    }

    /**
     * Same append-only behaviour as the regex setter, with each optional child read through the
     * same null-and-catch pattern.
     */
    fun setClassReplacementList(classReplacementList: NodeList)
    {
        for (temp in 0 until classReplacementList.length) {
            val nNode = classReplacementList.item(temp)

            if (nNode.nodeType == Node.ELEMENT_NODE) {
                val eElement = nNode as Element
                val replace = ReplacementElement()
                replace.type = CLASS_REPLACEMENT_NODE

                // The id attribute is a fallback; a from child below overwrites it when present.
                replace.replaceFrom = eElement.getAttribute("id")

                try {
                    replace.replaceFrom = eElement.getElementsByTagName(XML_NODE_FROM).item(0).textContent
                } catch (e: Exception) {
                }
                try {
                    replace.replaceTo = eElement.getElementsByTagName(XML_NODE_TO).item(0).textContent
                } catch (e: Exception) {
                }
                try {
                    // Stored as the raw text of the first skipFile tag; no splitting happens here.
                    replace.skipFiles = eElement.getElementsByTagName(XML_NODE_SKIP_FILE).item(0).textContent
                } catch (e: Exception) {
                }

                try {
                    replace.insertAfter = eElement.getElementsByTagName(XML_NODE_INSERT_AFTER).item(0).textContent
                } catch (e: Exception) {
                }

                try {
                    replace.insertWhat = eElement.getElementsByTagName(XML_NODE_INSERT_WHAT).item(0).textContent
                } catch (e: Exception) {
                }

                try {
                    replace.methodFrom = eElement.getElementsByTagName(XML_NODE_METHODTYPE_FROM).item(0).textContent
                } catch (e: Exception) {
                }

                try {
                    replace.methodTo = eElement.getElementsByTagName(XML_NODE_METHODTYPE_TO).item(0).textContent
                } catch (e: Exception) {
                }

                classReplaceData += replace

            }
        }
    }

    /**
     * Like the class setter, but it also reads owner and descriptor pairs; skipFiles is read here
     * but insertAfter and insertWhat are not.
     */
    fun setMethodReplacementList(methodReplacementList: NodeList)
    {
        for (temp in 0 until methodReplacementList.length) {
            val nNode = methodReplacementList.item(temp)

            if (nNode.nodeType == Node.ELEMENT_NODE) {
                val eElement = nNode as Element

                val replace = ReplacementElement()
                replace.type = METHOD_REPLACEMENT_NODE

                replace.replaceFrom = eElement.getAttribute("id")

                try {
                    replace.replaceFrom = eElement.getElementsByTagName(XML_NODE_FROM).item(0).textContent
                } catch (e: Exception) {
                }
                try {
                    replace.replaceTo = eElement.getElementsByTagName(XML_NODE_TO).item(0).textContent
                } catch (e: Exception) {
                }
                try {
                    replace.ownerFrom = eElement.getElementsByTagName(XML_NODE_OWNER_FROM).item(0).textContent
                } catch (e: Exception) {
                }
                try {
                    replace.ownerTo = eElement.getElementsByTagName(XML_NODE_OWNER_TO).item(0).textContent
                } catch (e: Exception) {
                }
                try {
                    replace.descFrom = eElement.getElementsByTagName(XML_NODE_DESC_FROM).item(0).textContent
                } catch (e: Exception) {
                }
                try {
                    replace.descTo = eElement.getElementsByTagName(XML_NODE_DESC_TO).item(0).textContent
                } catch (e: Exception) {
                }

                try {
                    replace.methodFrom = eElement.getElementsByTagName(XML_NODE_METHODTYPE_FROM).item(0).textContent
                } catch (e: Exception) {
                }

                try {
                    replace.methodTo = eElement.getElementsByTagName(XML_NODE_METHODTYPE_TO).item(0).textContent
                } catch (e: Exception) {
                }

                try {
                    replace.skipFiles = eElement.getElementsByTagName(XML_NODE_SKIP_FILE).item(0).textContent
                } catch (e: Exception) {
                }
                methodReplaceData += replace
            }
        }
    }

    /**
     * Turns each comma-separated stub entry into a special rule, appending to specialReplaceData.
     */
    fun setSpecialReplaceList()
    {
        for (iStub in Constants.stubsArray) {

            // Kotlin split keeps trailing empty fields: "S,T," gives ["S","T",""], so replaceFor
            // becomes "istub". An entry with only two fields, such as "S,T", makes values[2]
            // throw, which parseXML catches, keeping the rules already added.
            val values = iStub.split(",")

            val stubName = values[0]
            val forClass = values[1]
            val forFramework = values[2]

            // Entries with an empty stub name or target class are skipped silently.
            if (stubName.isNotEmpty() && forClass.isNotEmpty()) {
                val replace = ReplacementElement()
                replace.type = SPECIAL_REPLACEMENT_NODE
                replace.replaceFor = if (forFramework.isEmpty()) "istub" else forFramework
                // The stub name is both the single pattern and replaceFrom, and the target class
                // is replaceTo; for "S,T,fw" the result has patterns ["S"], replaceFrom S,
                // replaceTo T, replaceFor fw.
                replace.patterns += stubName
                replace.replaceFrom = stubName
                replace.replaceTo = forClass
                // Every special rule gets this same fixed path.
                replace.file = "com/ca/android/app"
                specialReplaceData += replace
            }
        }
    }

    /**
     * The getters return whatever the last parse left, and the lists are empty before any parseXML
     * call.
     */
    fun getClassReplacementList(): List<ReplacementElement> {
        return classReplaceData
    }

    fun getMethodReplacementList(): List<ReplacementElement> {
        return methodReplaceData
    }

    fun getRegExReplacementList(): List<ReplacementElement> {
        return regexReplaceData
    }
    fun getSpecialReplacementList(): List<ReplacementElement> {
        return specialReplaceData
    }


}
