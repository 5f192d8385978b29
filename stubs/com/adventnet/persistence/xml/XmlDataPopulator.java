// Stand-in for the maker's persistence framework: loads the rows of an XML data file, resolving declared columns through dynamic value handlers.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDataPopulator {

    /**
     * Reads {@code <dynamic-value-handler table column class>} declarations, each with its
     * {@code <property name value>}s, and rows ({@code <Table COLUMN="value"/>}); stores the rows
     * in file order in one transaction, a declared column's value resolved by a new handler.
     */
    public static void populate(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList nodes = factory.newDocumentBuilder().parse(file).getDocumentElement().getChildNodes();
        Map<String, String> handlerClasses = new HashMap<>();
        Map<String, Properties> handlerProperties = new HashMap<>();
        WritableDataObject data = new WritableDataObject();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) nodes.item(i);
            if ("dynamic-value-handler".equals(element.getTagName())) {
                String key = (element.getAttribute("table") + "." + element.getAttribute("column")).toUpperCase(Locale.ROOT);
                Properties properties = new Properties();
                NodeList propertyNodes = element.getElementsByTagName("property");
                for (int p = 0; p < propertyNodes.getLength(); p++) {
                    Element property = (Element) propertyNodes.item(p);
                    properties.setProperty(property.getAttribute("name"), property.getAttribute("value"));
                }
                handlerClasses.put(key, element.getAttribute("class"));
                handlerProperties.put(key, properties);
                continue;
            }
            Row row = new Row(element.getTagName());
            NamedNodeMap attributes = element.getAttributes();
            for (int a = 0; a < attributes.getLength(); a++) {
                String column = attributes.item(a).getNodeName();
                String key = (element.getTagName() + "." + column).toUpperCase(Locale.ROOT);
                Object value = attributes.item(a).getNodeValue();
                if (handlerClasses.containsKey(key)) {
                    SQLDynamicValueHandler handler = (SQLDynamicValueHandler) Class.forName(handlerClasses.get(key)).getDeclaredConstructor().newInstance();
                    handler.setDataObject(data);
                    value = handler.getColumnValue(element.getTagName(), column, handlerProperties.get(key), (String) value);
                }
                row.set(column, value);
            }
            data.addRow(row);
        }
        DataAccess.add(data);
    }
}
