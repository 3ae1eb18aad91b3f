/*
 * Builds the built-in function list from the database session. It runs one XQuery that lists every
 * registered module with its description and function descriptions, then parses the returned
 * string into a DOM. Module descriptions are stored by namespace URI first, because addFunction
 * reads them when it records the namespace of each function. Then each function prototype becomes
 * a FunctionDefinition that is passed to addFunction. lastParseError is shared between the
 * parser's error handler and loadFunctions, and it decides whether the parsed result is used at
 * all.
 */
package ro.dalvetec.db.nxd.exist;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import ro.dalvetec.contentcompletion.namespaces.NamespaceInfo;
import ro.dalvetec.db.nxd.BuiltinFunctionsProvider;
import ro.dalvetec.xml.parser.ParserCreator;

public class ExistBuiltinFunctionsLoader extends BuiltinFunctionsProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ExistBuiltinFunctionsLoader.class.getName());
    private final String FUNCTION_ELEMENT = "function";
    private final String NAME_ATTRIBUTE = "name";
    private final String MODULE_ATTRIBUTE = "module";
    private final String SIGNATURE_ELEMENT = "signature";
    private final String DESCRIPTION_ELEMENT = "description";
    private final String PROTOTYPE_ELEMENT = "prototype";
    private final String DEPRECATED_ELEMENT = "deprecated";
    private final String URI_ATTRIBUTE = "uri";
    private ExistSession session = null;
    /**
     * Set by the error handler during parsing and cleared before each parse; any non-null value
     * makes loadFunctions skip the whole result.
     */
    SAXParseException lastParseError = null;
    private String xpathFunctionsNamespace = "http://www.w3.org/2005/xpath-functions";
    /**
     * Maps a module namespace URI to its description text, and addFunction reads it, so it must be
     * filled before any function is added.
     */
    private HashMap<String, String> namespaceDescriptions = new HashMap<>();

    public ExistBuiltinFunctionsLoader(ExistSession session) {
        this.session = session;
    }

    /**
     * The query to get the built-in functions.
     *
     * @return the query's text
     */
    private String builtinFunctionsQuery() {
        // The newer query wraps each module in try/catch, so a module whose lookup throws
        // XPathException yields an empty string instead of failing the whole query; the older
        // query has no such guard.
        if (session.isVersion1_5OrNewer()) {
            return "xquery version \"3.0\";\n\n" +
                    "<builtin-functions> {\n" +
                    "    for $mod in util:registered-modules()\n" +
                    "        order by $mod descending\n" +
                    "        return\n" +
                    "        try{\n" +
                    "            let $functions := util:registered-functions($mod)\n" +
                    "            return \n" +
                    "                <module namespace=\"{$mod}\">\n" +
                    "                <description>{util:get-module-info($mod)}</description>\n" +
                    "                {\n" +
                    "                    for $f in $functions \n" +
                    "                    return\n" +
                    "                     util:describe-function($f)\n" +
                    "                }\n" +
                    "              </module>\n" +
                    "              } catch java:org.exist.xquery.XPathException {\n" +
                    "                 \"\"\n" +
                    "             }\n" +
                    "} </builtin-functions>";
        } else {
            return "<builtin-functions> {\n" +
                    "    for $mod in util:registered-modules()\n" +
                    "    let $functions := util:registered-functions($mod)\n" +
                    "    order by $mod descending\n" +
                    "    return\n" +
                    "    <module namespace=\"{$mod}\">\n" +
                    "    <description>{util:get-module-description($mod)}</description>\n" +
                    "    {\n" +
                    "        for $f in $functions \n" +
                    "        return\n" +
                    "        util:describe-function($f)\n" +
                    "    }\n" +
                    "    </module>\n" +
                    "} </builtin-functions>";
        }
    }

    protected void loadFunctions() throws Exception {
        // run the query
        String result = session.evaluateToString(builtinFunctionsQuery());

        DocumentBuilder dbuilder = ParserCreator.newDocumentBuilderFakeResolver();
        // Cleared so that an error left over from an earlier call cannot block this parse.
        lastParseError = null;
        dbuilder.setErrorHandler(new ErrorHandler() {

            @Override
            public void error(SAXParseException saxpe) throws SAXException {
                // Errors are stored instead of thrown, and the check after parse decides whether
                // the document is used.
                lastParseError = saxpe;
            }

            @Override
            public void fatalError(SAXParseException saxpe) throws SAXException {
                lastParseError = saxpe;
            }

            @Override
            public void warning(SAXParseException e) throws SAXException {
                LOG.warn("Warning collecting built-in functions " + e.getMessage());
            }
        });

            // What is returned is not an XML document but an xml string, so we wrap it in a IS.
        Document doc = dbuilder.parse(new InputSource(new StringReader(result)));

        if (lastParseError == null) {
                // hopefully validation didn't fail

            doc.getDocumentElement().normalize();

            // One try covers every module, so the first module without a description element stops
            // the remaining descriptions from being recorded. Functions still load, with a null
            // namespace description.
            try {
                    // Create a map with module descriptions, keyed by the module namespace
                NodeList modules = doc.getElementsByTagName("module");
                for (int l = 0; l < modules.getLength(); l++) {

                    Element currentModule = (Element) modules.item(l);
                    String uri = currentModule.getAttribute("namespace");
                    // Expects a description element; an empty one gives an empty description.
                    // Without one this throws and is caught below.
                    String description = currentModule.getElementsByTagName(DESCRIPTION_ELEMENT).item(0).getTextContent();
                    // If a namespace appears twice, the later module's description replaces the
                    // earlier one.
                    namespaceDescriptions.put(uri, description);
                }
            } catch (Exception e) {
                LOG.warn("Could not get built-in namespace descriptions due : " + e.getMessage());
            }

            // Searched across the whole document, so functions are found under every module
            // element and are not grouped by module here.
            NodeList functionList = doc.getElementsByTagName(FUNCTION_ELEMENT);
            for (int i = 0; i < functionList.getLength(); i++) {
                // Each function has its own try, so a malformed entry is logged and skipped while
                // the rest still load; prototypes of that function already added before the
                // failure stay added.
                try {
                    Element e = (Element) functionList.item(i);

                    String name = e.getAttribute(NAME_ATTRIBUTE);
                    String module = e.getAttribute(MODULE_ATTRIBUTE);

                        // add the implicit "fn" prefix for builtin functions
                    if (xpathFunctionsNamespace.equals(module) && name.indexOf(":") == -1) {
                        name = "fn:" + name;
                    }

                    NodeList prototypes = e.getElementsByTagName(PROTOTYPE_ELEMENT);
                    NodeList signatures = e.getElementsByTagName(SIGNATURE_ELEMENT);
                    // A signature is paired with a prototype by index, so the n-th signature
                    // belongs to the n-th prototype; if there are fewer signatures, item returns
                    // null and the next use throws, which the catch below handles.
                    for (int prot = 0; prot < prototypes.getLength(); prot++) {
                        Element p = (Element) prototypes.item(prot);
                        Element signature = (Element) signatures.item(prot);

                        // Both lookups search all descendants of the prototype, and only the first
                        // match of each is used.
                        NodeList descriptions = p.getElementsByTagName(DESCRIPTION_ELEMENT);
                        NodeList deprecations = p.getElementsByTagName(DEPRECATED_ELEMENT);

                        // The signature text comes from the element's first child node, trimmed,
                        // so an empty signature element throws and the function is skipped.
                        ro.dalvetec.contentcompletion.editor.signatures.FunctionSignature functionInfo
                                    = parseSignature(name, signature.getChildNodes().item(0).getNodeValue().trim());

                        String deprecated = "";
                        if (deprecations != null && deprecations.getLength() > 0) {
                            // For example, deprecation text "use x instead" becomes "Deprecated:
                            // use x instead" followed by a blank line, placed ahead of the
                            // description.
                            deprecated = "Deprecated: " + deprecations.item(0).getChildNodes().item(0).getNodeValue().trim() + "\n\n";
                        }

                        String description = "";
                        if (descriptions != null && descriptions.getLength() > 0) {
                            Element desc = (Element) descriptions.item(0);
                            // An empty description element has no child node, so the description
                            // stays "" instead of throwing.
                            if (desc.getChildNodes().item(0) != null) {
                                description = desc.getChildNodes().item(0).getNodeValue().trim();
                            }
                        }

                        // The module attribute is passed as the namespace, and it is also the key
                        // that addFunction uses to look up the module description.
                        ro.dalvetec.contentcompletion.xml.FunctionDefinition custom
                                    = new ro.dalvetec.contentcompletion.xml.FunctionDefinition(name, functionInfo, deprecated + description, 2, module);
                        addFunction(custom);
                    }
                } catch (Exception ex) {
                    LOG.warn("Could not get built-in function definition due : " + ex.getMessage());
                }
            }
        } else {
            // When parsing reported an error, no functions or descriptions are loaded from this
            // result; only the message is logged.
            LOG.warn("Could not get built-in function definition due : " + lastParseError.getMessage());
        }

    }

    @Override
    protected void addFunction(ro.dalvetec.contentcompletion.xml.FunctionDefinition c) {
        super.addFunction(c);
        NamespaceInfo info = new NamespaceInfo(c.getQName().getPrefix(), c.getNamespace(), namespaceDescriptions.get(c.getNamespace()));
        if (!namespaces.contains(info)) {
            namespaces.add(info);
        }

    }

}
