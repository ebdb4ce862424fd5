package com.renvibex.plugins.task;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class is a factory class for creating and returning Xml Document without caching
 * This utilizes Document Builders from JAXP class
 */
public class XmlDocumentFactory {

    private static final String ENCODING = "UTF-8";
    /**
     * One XPath instance serves every evaluate call in this class. It is not thread-safe, so the
     * methods that use it are synchronized.
     */
    private static final XPath xpath;
    private static DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    private static DocumentBuilder documentBuilder;
    private static TransformerFactory transformerFactory = javax.xml.transform.TransformerFactory.newInstance();
    private static OutputStreamWriter outputStreamWriter;

    static
    {
        xpath = XPathFactory.newInstance().newXPath();

        // Both features share one try, so if the parser rejects the first, the second is not set.
        // Each group has its own try so that an unsupported feature leaves the other groups in
        // effect.
        try
        {
            // external entities are not resolved while parsing
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (Exception e)
        {
        }

        try
        {
            // external DTDs are not loaded and entity expansion stays bounded
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            documentBuilderFactory.setXIncludeAware(false);
        }
        catch (Exception e)
        {
        }

        try
        {
            // stylesheets and sources may not reach external resources or extension functions
            transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        }
        catch (Exception e)
        {
        }

        // This is a separate try, so a factory that rejects these attributes still keeps secure
        // processing set above.
        try
        {
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        }
        catch (Exception e)
        {
        }

        try
        {
            // If this fails, documentBuilder stays null. createXMLDoc then hits a
            // NullPointerException on the lock, catches it, and returns null for every input.
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            outputStreamWriter = new OutputStreamWriter(System.err, ENCODING);
            // Warnings print to stderr through this UTF-8 writer, and each println flushes since
            // autoflush is on.
            documentBuilder.setErrorHandler(new CErrorHandler(new PrintWriter(outputStreamWriter, true)));
        }
        catch (Exception e)
        {
        }
    }

    /**
     * This function removes BOM from the xml string
     */
    public static String removeBOMIfAnyFromXmlContent(String argXmlString)
    {
        
        /* if the string content itself is null or blank
         * then return argument 
         */
        if (argXmlString == null || argXmlString.length() == 0)
        {
             return argXmlString; 
        }
        
        // if first char is open angle <, then no BOM
        else if (argXmlString.charAt(0) == '<')
        {
            return argXmlString;
        }
        
        // else has BOM characters
        else
        {
            Matcher matcher = Pattern.compile("^([\\W]+)<").matcher(argXmlString.trim());
            return matcher.replaceFirst("<");
        }
        
    }
    
    
    /**
     * create Xml Document from string xml
     */
    public static synchronized Document createXMLDoc(String xmlDoc)
    {
        Document document = null;
        try
        {
            StringReader reader = new StringReader(xmlDoc);
            InputSource source = new InputSource(reader);
            // The one DocumentBuilder is shared by both overloads. The class-level synchronized
            // already serialises them, and this lock also covers the builder itself.
            synchronized (documentBuilder)
            {
                document = documentBuilder.parse(source);
            }

        }
        catch (Exception e)
        {
            System.err.println("create document exception: " + e.toString());
        }
        catch (Throwable t)
        {
            System.out.println("builder.parse: " + t);
        }

        return document;
    }

    /**
     * create Xml Document from file path
     */
    public static synchronized Document createXMLDoc(File file)
    {
        Document document = null;
        try
        {
            synchronized (documentBuilder)
            {
                // The file's URI is passed as the system id, so relative references resolve
                // against the file's location and the id appears in handler messages.
                document = documentBuilder.parse(file.toURI().toURL().toString());
            }
        }
        catch (Exception e)
        {
            System.err.println("create document exception: " + e.toString());
        }
        catch (Throwable t)
        {
            System.out.println("builder.parse: " + t);
        }
        return document;
    }

    /**
     * get document element root
     */
    public static Element getDocumentElement(Document doc)
    {
        Element root = doc.getDocumentElement();

        return root;
    }

    /**
     * get the Nodelist corresponding to the tagName
     */
    public static NodeList getNodeList(Document doc, String tagName)
    {
        NodeList nodeList = doc.getElementsByTagName(tagName);

        return nodeList;
    }

    /**
     * get the first Node corresponding to the tagName
     */
    public static Node getNode(Document doc, String tagName)
    {
        NodeList nodeList = getNodeList(doc, tagName);
        Node node = null;
        // This is the first match in document order, or null when there is none.
        if (nodeList.getLength() > 0)
        {
            node = nodeList.item(0);
        }
        return node;
    }

    /**
     * get node content value or node CDATA value
     * 
     */
    public static String getNodeTextOrCDataContent(Node node)
    {
        // A null node or no matching child gives "", never null.
        String value = "";
        if (node == null)
        {
            return value;
        }
        NodeList nodeList = node.getChildNodes();
        Node tempNode = null;
        // return the first CDATA section or non-blank text child value directly
        for (int index = 0; index < nodeList.getLength(); index++)
        {
            tempNode = nodeList.item(index);
            // && binds tighter than ||, so a CDATA section is returned even when blank, while a
            // text child must hold non-whitespace. Only the first such child is returned, not the
            // joined text of all children.
            if (tempNode.getNodeType() == Node.CDATA_SECTION_NODE
                    || tempNode.getNodeType() == Node.TEXT_NODE
                    && tempNode.getNodeValue().trim().length() > 0)
            {
                return tempNode.getNodeValue();
            }
        }

        return value;
    }

    /**
     * get node set matching a xpath expression
     */
    public static synchronized NodeList getNodeObjListFromXPath(Document doc, String xPathExpression)
    {
        NodeList obj = null;
        try
        {
            // evaluate the xpath expression
            obj = (NodeList) xpath.evaluate(xPathExpression, doc, XPathConstants.NODESET);
        }
        catch (XPathExpressionException e)
        {
            System.out.println("evaluate: " + e);
        }

        return obj;
    }

    /**
     * get node set matching a xpath expression
     */
    public static synchronized NodeList getNodeObjListFromXPath(Node node, String xPathExpression)
    {
        NodeList obj = null;
        try
        {
            // evaluate the xpath expression
            obj = (NodeList) xpath.evaluate(xPathExpression, node, XPathConstants.NODESET);
        }
        catch (XPathExpressionException e)
        {
            System.out.println("evaluate: " + e);
        }

        return obj;
    }

    /**
     * get node matching a xpath expression
     */
    public static synchronized Node getNodeFromXPath(Document doc, String xPathExpression)
    {
        Node obj = null;
        try
        {
            // evaluate the xpath expression
            obj = (Node) xpath.evaluate(xPathExpression, doc, XPathConstants.NODE);
        }
        catch (XPathExpressionException e)
        {
            System.out.println("evaluate: " + e);
        }

        return obj;
    }

    /**
     * get node matching a xpath expression
     */
    public static synchronized Node getNodeFromXPath(Node node, String xPathExpression)
    {
        Node obj = null;
        try
        {
            // evaluate the xpath expression
            obj = (Node) xpath.evaluate(xPathExpression, node, XPathConstants.NODE);
        }
        catch (XPathExpressionException e)
        {
            System.out.println("evaluate: " + e);
        }

        return obj;
    }

    /**
     * get node string value matching a xpath expression
     */
    public static String getNodeStringValueFromXPath(Node node, String xPathExpression)
    {
        Node obj = getNodeFromXPath(node, xPathExpression);

        String value = null;
        if (obj != null)
        {
            // Only the first child's value is read. The result is null when nothing matches or the
            // node has no children. It is also null when the first child is an element, since
            // element nodes carry no node value.
            Node tempNode = obj.getFirstChild();
            if (tempNode != null)
            {
                value = tempNode.getNodeValue();
            }
        }

        return value;
    }

    /**
     * get node integer value matching a xpath expression
     */
    public static synchronized int getNodeIntegerValueFromXPath(Node node, String xPathExpression)
    {
        int value = -1;
        try
        {
            // evaluate the xpath expression
            Double result = (Double) xpath.evaluate(xPathExpression, node, XPathConstants.NUMBER);
            // A non-numeric or missing value evaluates to NaN and becomes 0, not -1. Fractions
            // truncate toward zero, so 12.9 gives 12 and -3.7 gives -3. -1 only means the
            // expression could not be evaluated.
            value = result.intValue();
        }
        catch (XPathExpressionException e)
        {
            System.out.println("evaluate: " + e);
        }

        return value;
    }

    /**
     * get node double value matching a xpath expression
     */
    public static synchronized double getNodeDoubleValueFromXPath(Node node, String xPathExpression)
    {
        double value = -1;
        try
        {
            // evaluate the xpath expression
            value = (Double) xpath.evaluate(xPathExpression, node, XPathConstants.NUMBER);
        }
        catch (XPathExpressionException e)
        {
            System.out.println("evaluate: " + e);
        }

        return value;
    }

    /**
     * get node short value matching a xpath expression
     */
    public static synchronized short getNodeShortValueFromXPath(Node node, String xPathExpression)
    {
        short value = -1;
        try
        {
            // evaluate the xpath expression
            Double result = (Double) xpath.evaluate(xPathExpression, node, XPathConstants.NUMBER);
            // Double.shortValue narrows through int, so large values wrap instead of saturating:
            // 70000 becomes 4464 (70000 - 65536). A non-numeric or missing value (NaN) becomes 0,
            // so -1 only means the expression itself failed.
            value = result.shortValue();
        }
        catch (XPathExpressionException e)
        {
            System.out.println("evaluate: " + e);
        }

        return value;
    }

    /**
     * get node boolean value matching a xpath expression
     */
    public static synchronized boolean getNodeBooleanValueFromXPath(Node node, String xPathExpression)
    {
        boolean value = false;
        try
        {
            // evaluate the xpath expression
            String result = (String) xpath.evaluate(xPathExpression, node, XPathConstants.STRING);
            // The result is read as an XPath string, not an XPath boolean. Only "true" in any
            // letter case gives true. "1", "yes" and a missing node (empty string) all give false.
            value = Boolean.valueOf(result);
        }
        catch (XPathExpressionException e)
        {
            System.out.println("evaluate: " + e);
        }

        return value;
    }

    /**
     * apply a XSL style sheet to a xml string
     * 
     */
    public static String getTransformedXML(String xmlString, String xslString)
    {
        String transformedXmlString = null;
        try
        {
            // Set up the output stream.
            StreamSource source = new StreamSource(new StringReader(xmlString));
            StreamSource style = new StreamSource(new StringReader(xslString));
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            // Create a transformer for the stylesheet.
            Transformer transformer = transformerFactory.newTransformer(style);

            // Transform the source XML into the string writer.
            transformer.transform(source, result);
            transformedXmlString = writer.getBuffer().toString();

        }
        catch (TransformerConfigurationException tce)
        {
            System.out.println("XSL: Configuration error: " + tce.getMessage());
        }
        catch (TransformerException te)
        {
            System.out.println("XSL: Transform error: " + te.getMessage());
        }

        // The result is null when the stylesheet does not compile or the transform fails.
        return transformedXmlString;
    }

    public static String nodeToString(Node node)
    {
        return nodeToString (node, false);
    }
    
    /**
     * Document to String; the xml declaration is omitted unless keepXMLDec is set
     */
    public static String nodeToString(Node node, boolean keepXMLDec)
    {

        StringWriter sw = new StringWriter();
        Transformer t;
        try
        {
            // A new factory is created here, so the features and attributes set on the shared
            // transformerFactory do not apply to this serialisation.
            t = TransformerFactory.newInstance().newTransformer();
            if (!keepXMLDec)
            {
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(node), new StreamResult(sw));
        }
        catch (TransformerException te)
        {
            System.out.println("nodeToString Transformer Exception");
        }
        // On a transform error, whatever was written so far is returned, possibly an empty string,
        // never null.
        return sw.toString();
    }

    /**
     * The value as an XPath string literal: in apostrophes, in quotes when it holds an apostrophe,
     * and joined with concat when it holds both.
     */
    private static String xpathLiteral(String value)
    {
        if (!value.contains("'"))
        {
            return "'" + value + "'";
        }
        if (!value.contains("\""))
        {
            return "\"" + value + "\"";
        }
        return "concat('" + value.replace("'", "',\"'\",'") + "')";
    }

    /**
     * diff of 2 Nodes (nodeToBeRemovedFrom - nodeToBeRemovedBy)
     */
    public static Node diffFlatNodes(Node nodeToBeRemovedFrom, Node nodeToBeRemovedBY, String xPathExpression,
            String colName)
    {
        // The method works on a deep clone, so neither argument is modified.
        Node result = nodeToBeRemovedFrom.cloneNode(true);
        // An invalid expression leaves nodeList null, and getLength then throws
        // NullPointerException. The expression must select rows that are direct children of
        // nodeToBeRemovedFrom.
        NodeList nodeList = getNodeObjListFromXPath(nodeToBeRemovedBY, xPathExpression);
        String colValue = null;
        Node node = null;
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            try
            {
                node = nodeList.item(i);
                // Each selected row must carry colName. A missing attribute throws
                // NullPointerException, which the DOMException handler does not catch.
                colValue = node.getAttributes().getNamedItem(colName).getNodeValue();
                // The value is quoted by xpathLiteral, so an apostrophe in it is matched too.
                // Only the first match is removed, so a duplicate row in result loses one copy per
                // matching row.
                node = getNodeFromXPath(result, xPathExpression + "[@" + colName + "=" + xpathLiteral(colValue) + "]");
                if (node != null)
                {
                    // removeChild throws DOMException, printed as "error", when the match is not a
                    // direct child of result.
                    result.removeChild(node);
                }
            }
            catch (DOMException de)
            {
                System.err.println("error");
            }
        }
        return result;
    }

    /**
     * diff of 3 Nodes (nodeToBeRemovedFrom - nodeToBeRemovedBY1 - nodeToBeRemovedBY2)
     */
    public static Node diffFlatNodes(Node nodeToBeRemovedFrom, Node nodeToBeRemovedBY1, Node nodeToBeRemovedBY2,
            String xPathExpression, String colName)
    {
        Node result = nodeToBeRemovedFrom.cloneNode(true);
        NodeList nodeList = getNodeObjListFromXPath(nodeToBeRemovedBY1, xPathExpression);
        String colValue = null;
        Node node = null;
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            try
            {
                node = nodeList.item(i);
                colValue = node.getAttributes().getNamedItem(colName).getNodeValue();

                node = getNodeFromXPath(result, xPathExpression + "[@" + colName + "=" + xpathLiteral(colValue) + "]");

                if (node != null)
                {
                    result.removeChild(node);
                }
            }
            catch (DOMException de)
            {
                System.err.println("error");
            }
        }

        // The second pass removes from the same clone, so swapping the two passes gives the same
        // result.
        nodeList = getNodeObjListFromXPath(nodeToBeRemovedBY2, xPathExpression);
        colValue = null;
        node = null;
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            try
            {
                node = nodeList.item(i);
                colValue = node.getAttributes().getNamedItem(colName).getNodeValue();

                node = getNodeFromXPath(result, xPathExpression + "[@" + colName + "=" + xpathLiteral(colValue) + "]");

                if (node != null)
                {
                    result.removeChild(node);
                }
            }
            catch (DOMException de)
            {
                System.err.println("error");
            }
        }

        return result;
    }

    /**
     * intersection of rowCatalog1 with the other two Nodes: rows found in both others are removed from them,
     * rows found in only one of them are removed from the result
     */
    public static Node intersectFlatNodes(Node rowCatalog1, Node rowCatalog2BODOrROD2, Node rowCatalog2DiffROD1,
            String xPathExpression, String colName)
    {
        // Only result is a clone. rowCatalog2BODOrROD2 and rowCatalog2DiffROD1 are changed in
        // place.
        Node result = rowCatalog1.cloneNode(true);
        // The loop reads the original rowCatalog1, so removals from result do not shift this list.
        NodeList nodeList = getNodeObjListFromXPath(rowCatalog1, xPathExpression);
        String colValue = null;
        Node node1 = null;
        Node node2 = null;
        Node node3 = null;

        for (int i = 0; i < nodeList.getLength(); i++)
        {
            try
            {
                node1 = nodeList.item(i);
                colValue = node1.getAttributes().getNamedItem(colName).getNodeValue();

                node1 = getNodeFromXPath(rowCatalog2BODOrROD2, xPathExpression + "[@" + colName + "=" + xpathLiteral(colValue) + "]");
                node2 = getNodeFromXPath(rowCatalog2DiffROD1, xPathExpression + "[@" + colName + "=" + xpathLiteral(colValue) + "]");
                node3 = getNodeFromXPath(result, xPathExpression + "[@" + colName + "=" + xpathLiteral(colValue) + "]");

                // A row found in both others is kept in result and removed from both of them. A
                // row found in exactly one is removed from result. A row found in neither stays in
                // result.
                if (node1 != null && node2 != null)
                {
                    rowCatalog2BODOrROD2.removeChild(node1);
                    rowCatalog2DiffROD1.removeChild(node2);
                }
                else if (node1 != null || node2 != null)
                {
                    result.removeChild(node3);
                }
            }
            catch (DOMException de)
            {
                System.err.println("error");
            }
        }

        return result;
    }

    
    
    public static void addAttributes(Node rowElement, Vector<String> psrColumns, Hashtable<String, String> rowDataHashTable)
    {
        Iterator<String> psrColIterator = psrColumns.iterator();
     // add the missing xmlNode attributes using the row data, "-" when absent
        while (psrColIterator.hasNext())
        {
            String colName = psrColIterator.next();
            // Existing attributes are never overwritten. Lookup and creation use the encoded name,
            // while the table is keyed by the raw name.
            if (rowElement.getAttributes().getNamedItem(TextUtils.encodeAttributeName(colName)) == null)
            {
                Attr attribNode = rowElement.getOwnerDocument().createAttribute(TextUtils.encodeAttributeName(colName));
                String colValue = "-";
                if (rowDataHashTable.containsKey(colName))
                    colValue = rowDataHashTable.get(colName);
                // A value from the table and the "-" default both pass through
                // escapeAttributeString once.
                attribNode.setValue(TextUtils.escapeAttributeString(colValue));
                NamedNodeMap nodeAttributeMap = rowElement.getAttributes();
                nodeAttributeMap.setNamedItem(attribNode);
            }
        }
    }

    public static void addColumnsToPresentationRootNode(Node presentationRootNode, Vector<String> psrColumns)
    {
     // adding new columns to the presentation XML file
        for (int i = 0; i < psrColumns.size(); i++)
        {
            String colName = psrColumns.get(i);
            // "//" searches the whole document of presentationRootNode, not only below it. Columns
            // store the escaped name, which holds no apostrophe, so the lookup uses it too.
            String xpathString = "//Column[@name='" + TextUtils.escapeAttributeString(colName) + "']";

            Node colNode = XmlDocumentFactory.getNodeFromXPath(presentationRootNode, xpathString);
            Element element = null;
            
            if (colNode == null)
            {
                element = presentationRootNode.getOwnerDocument().createElement("Column");  
                element.setAttribute("name", TextUtils.escapeAttributeString(colName));
                element.setAttribute("preferedSize", "100");
                element.setAttribute("minimumSize", "5");
                element.setAttribute("maximumSize", "2000");
                element.setAttribute("readOnly", "true");
                element.setAttribute("sourceAttribute", TextUtils.encodeAttributeName(colName));
                element.setAttribute("type", "string");

                // The new Column goes under the root's first child element; whitespace text
                // nodes before it are passed over.
                XmlDocumentFactory.getNodeFromXPath(presentationRootNode, "*").appendChild(element);
            }
        }
    }

    /**
     * warning prints and lets parsing continue. error and fatalError throw, so even recoverable
     * errors abort the parse and createXMLDoc returns null.
     */
    private static class CErrorHandler implements ErrorHandler
    {
        private final PrintWriter out;

        CErrorHandler(PrintWriter out)
        {
            this.out = out;
        }

        @Override
        public void warning(SAXParseException spe) throws SAXException
        {
            out.println("Warning: Error at line " + spe.getLineNumber() + (spe.getSystemId() == null
                    ? "" : " (system id = " + spe.getSystemId() + ")") + " : " + spe.getMessage());
        }

        @Override
        public void error(SAXParseException spe) throws SAXException
        {
            String message = "Error: Error at line " + spe.getLineNumber() + (spe.getSystemId() == null
                    ? "" : " (system id = " + spe.getSystemId() + ")") + " : " + spe.getMessage();

            throw new SAXException(message);
        }

        @Override
        public void fatalError(SAXParseException spe) throws SAXException
        {
            String message = "Fatal Error: Error at line " + spe.getLineNumber() + (spe.getSystemId() == null
                    ? "" : " (system id = " + spe.getSystemId() + ")") + " : " + spe.getMessage();
            throw new SAXException(message);
        }
    }
}
