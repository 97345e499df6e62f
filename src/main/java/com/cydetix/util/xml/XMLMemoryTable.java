package com.cydetix.util.xml;

import com.glide.script.api.GlideScriptable;
import com.glide.util.MemoryTable;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;

import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Populates a MemoryTable with data from an XML formatted data source.
 * 
 * Usage example:
 *
 * MemoryTable test = new XMLMemoryTable("{name: foo}", 
 *          (Document) somedata, 
 *          "/employeeData /row", 
 *          "name,age,salary");
 *
 * This call produces a MemoryTable object which can be used immediately
 * by java or javascript.
 * 
 * The source data for this method must be presented as 
 * a W3C Document type object.
 * 
 * See the Javadoc for MemoryTable for more about what functionality is
 * offered by a MemoryTable object.
 * 
 *
 * XPath Requirements:
 * "/employeeData /row" is an example of how an xpath query must be structured
 * in order to properly load a MemoryTable object.
 * 
 * The target nodes of the xpath query must be Element type nodes in which
 * "leaf node" or "property" nodes must be Element type nodes.
 *
 *
 * Column Name Requirements:
 * When naming table columns, it is often useful to define only those 
 * column names for which there exists a "property" node below each
 * target node of the xpath query.
 * 
 * This can be accomplished by specifying the column names as a comma
 * delimited string.
 * 
 * @see MemoryTable
 */
@GlideScriptable(name = "CydetixXMLMemoryTable")
public class XMLMemoryTable extends MemoryTable {

    /**
     * Prefix for names made by makeTableName: XMT_ followed by the absolute value of a random
     * long.
     */
    private static final String TABLE_NAME_ROOT = "XMT_";
    /**
     * Seeded once from the clock and shared by every instance.
     */
    private static final Random TABLE_NAME_RANDOMIZER = new Random(System
            .currentTimeMillis());

    /**
     * Simple clone ctor
     * @param pTable Table to copy.
     */
    public XMLMemoryTable(MemoryTable pTable) {
        super(pTable);
    }

    /**
     * <p>
     * Default/All args ctor
     * </p>
     * 
     * <p>
     * Populates a MemoryTable with data from an XML formatted data source.
     * Column names are taken from the child element tag names of the
     * scanned nodes.
     * </p>
     * 
     * @param pTableName (optional)
     * Name of table.
     * 
     * @param pNodes
     *            (required)
     * NodeList is the result of a pre-evaluated xpath query - 
     * see xpath examples for more information.  Essentially, 
     * the column structure of the MemoryTable will match the
     * xpath level of the result set of the query.
     * 
     * @param pMaxScan
     *            (optional)
     * Number of leading nodes scanned to collect column names;
     * values below 1 are treated as 1.
     */
    public XMLMemoryTable(String pTableName, NodeList pNodes, int pMaxScan) {
        // The name goes to super unchanged here; only the column-name constructors route it
        // through makeTableName.
        super(pTableName);
        // check if pNodes is valid
        if (pNodes == null) {
            throw new IllegalArgumentException("pNodes must not be null!");
        }
        // At least one node is always scanned, e.g. pMaxScan 0 or -3 scans one node, while 5 scans
        // up to five.
        int maxScan = (pMaxScan > 1) ? pMaxScan : 1;
        // Columns come only from the first maxScan nodes. A child tag that first appears in a
        // later node gets no column, and loadTable drops its values.
        for (int t = 0; (t < pNodes.getLength() && t < maxScan); t++) {
            Node thisNode = pNodes.item(t);
            if (thisNode instanceof Element) {
                NodeList brats = thisNode.getChildNodes();
                for (int i = 0; i < brats.getLength(); i++) {
                    Node brat = brats.item(i);
                    if (brat instanceof Element) {
                        Element bratElement = (Element) brat;
                        String colName = bratElement.getTagName();
                        // A tag name seen again, in the same node or a later one, adds no second
                        // column.
                        if (!hasColumn(colName)) {
                            addColumnName(colName);
                        }
                    }
                } // end for
            } // end if (thisNode instanceof Element)
        } // end for (int t = 0; (t < pNodes.getLength()
          // && t < maxScan); t++)
        loadTable(pNodes);

    }

    /**
     * See {@link #XMLMemoryTable(String, NodeList, int)}.  This call omits the
     * first parameter for a cleaner call structure.
     * 
     * @param pNodes
     * @param pMaxScan
     */
    public XMLMemoryTable(NodeList pNodes, int pMaxScan) {
        this(null, pNodes, pMaxScan);
    }

    /**
     * See {@link #XMLMemoryTable(String, NodeList, int)}.  This call omits the
     * third parameter for a cleaner call structure.
     * 
     * @param pTableName
     * @param pNodes
     */
    public XMLMemoryTable(String pTableName, NodeList pNodes) {
        this(pTableName, pNodes, 1);
    }

    /**
     * See {@link #XMLMemoryTable(String, NodeList, int)}.  This call omits the
     * whole first and third parameters for a cleaner call structure.
     * 
     * @param pNodes
     */
    public XMLMemoryTable(NodeList pNodes) {
        this(pNodes, 1);
    }

    /**
     * Builds a table with the given comma delimited column names.
     * If pTableName is empty, a random name is generated.
     * 
     * @param pTableName
     * @param pNodes
     * @param pColumnNames
     */
    public XMLMemoryTable(String pTableName, NodeList pNodes,
            String pColumnNames) {
        // makeTableName must run before super, which is why it is static.
        super(makeTableName(pTableName), pColumnNames);
        // Only children whose tag matches one of the given column names are loaded.
        loadTable(pNodes);
    }

    /**
     * See {@link #XMLMemoryTable(String, NodeList, String)}.  This call omits the 
     * whole first parameter for a cleaner call structure.
     * 
     * @param pNodes
     * @param pColumnNames
     */
    public XMLMemoryTable(NodeList pNodes, String pColumnNames) {
        this(null, pNodes, pColumnNames);
    }

    /**
     * see {@link #XMLMemoryTable(String, NodeList, int)}
     * Internally evaluates the xpath query to follow the logic of (String, NodeList, int) 
     * @param pTableName
     * @param pDocument 
     * @param pXPath 
     * @param pMaxScan
     */
    public XMLMemoryTable(String pTableName, org.w3c.dom.Document pDocument, String pXPath, int pMaxScan) {
        // The XPath is evaluated first. A null NodeList from selectNodes is then rejected by the
        // null check in the target constructor.
        this(pTableName, XMLUtil.selectNodes(pDocument, pXPath), pMaxScan);
    }

    /**
     * see {@link #XMLMemoryTable(String, NodeList, int)}
     * This call omits the max scan parameter and internally 
     * evaluates the xpath query to follow the logic of (String, NodeList) 
     * @param pTableName
     * @param pDocument 
     * @param pXPath 
     */
    public XMLMemoryTable(String pTableName, org.w3c.dom.Document pDocument, String pXPath) {
        this(pTableName, XMLUtil.selectNodes(pDocument, pXPath),1);
    }
    
    /**
     * Scriptable factory. It behaves like the (String, Document, String) constructor, which scans
     * only the first node for column names.
     */
    @GlideScriptable
    public static XMLMemoryTable getFromDocAndXPath(String pTableName, org.w3c.dom.Document pDocument, String pXPath) {
        return new XMLMemoryTable(pTableName, pDocument, pXPath );
    }
    
    /**
     * Same as getFromDocAndXPath, but without the scriptable annotation.
     */
    public static XMLMemoryTable createFromDocXPath(String pTableName, org.w3c.dom.Document pDocument, String pXPath) {
        return new XMLMemoryTable(pTableName, pDocument, pXPath );
    }
    
    /**
     * see {@link #XMLMemoryTable(String, NodeList, String)}
     * Internally evaluates the xpath query to follow the logic of (String, NodeList, String) 
     * @param pTableName
     * @param pDocument 
     * @param pXPath 
     * @param pColumnNames
     */
    public XMLMemoryTable(String pTableName, org.w3c.dom.Document pDocument, String pXPath, String pColumnNames ) {
        this(pTableName, XMLUtil.selectNodes(pDocument, pXPath), pColumnNames);
    }
    
    /**
     * see {@link #XMLMemoryTable(String, Document, String, int)}
     * This call omits the whole first parameter
     * @param pDocument
     * @param pXPath
     * @param pMaxScan
     */
    public XMLMemoryTable(org.w3c.dom.Document pDocument, String pXPath, int pMaxScan) {
        this(XMLUtil.selectNodes(pDocument, pXPath), pMaxScan);
    }
        
        /**
         * see {@link #XMLMemoryTable(String, Document, String, int)}
         * This call omits the whole first parameter and the int
         * @param pDocument
         * @param pXPath
         */
        public XMLMemoryTable(org.w3c.dom.Document pDocument, String pXPath) {
            this(XMLUtil.selectNodes(pDocument, pXPath),1);
        }
        
        /**
         * see {@link #XMLMemoryTable(String, Document, String, String)}
         * This call omits the whole first parameter
         * @param pDocument
         * @param pXPath
         * @param pColumnNames
         */
        public XMLMemoryTable(org.w3c.dom.Document pDocument, String pXPath, String pColumnNames) {
            this( XMLUtil.selectNodes(pDocument, pXPath), pColumnNames);
        }

    private static String makeTableName(String pTableName) {
        String result = pTableName;
        // Only a nil name is replaced; any other name is used as given.
        if (StringUtil.nil(pTableName)) { // "fail softly"
            result = TABLE_NAME_ROOT + Math.abs(TABLE_NAME_RANDOMIZER.nextLong());
        }
        return result;
    }

    /**
     * A row is added before the node type check, so a non-Element node still produces a row, with
     * no values set.
     */
    private void loadTable(NodeList pNodes) {
        for (int i = 0; i < pNodes.getLength(); i++) {
            addRow();
            Node thisNode = pNodes.item(i);
            if (thisNode instanceof Element) {
                NodeList brats = thisNode.getChildNodes();
                for (int j = 0; j < brats.getLength(); j++) {
                    Node brat = brats.item(j);
                    if (brat instanceof Element) {
                        Element bratElement = (Element) brat;

                        String colName = bratElement.getTagName();
                        // Children without a matching column are skipped. A tag repeated under one
                        // node calls setValue once per occurrence, in document order.
                        if (hasColumn(colName)) {
                            String colValue = XMLUtil.getText(bratElement);
                            setValue(colName, colValue);
                        }
                    } // end if(brat instanceof Element)
                } // end for (int j = 0; j < brats.getLength(); j++)
            } // end if(thisNode instanceof Element)
        } // end for (int i = 0; i < pNodes.getLength(); i++)
    }

}
