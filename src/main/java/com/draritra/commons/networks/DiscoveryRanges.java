/*
 * Wraps a tree of IP collections and converts it to and from an XML document and a compact JSON
 * form, while passing every IPCollection query straight to that tree. Parsing recurses on element
 * tag or JSON value type, building networks, ranges, IP lists, meta collections and
 * include/exclude collections, and attaching attributes to the leaves that accept them.
 * Serializing walks the tree by runtime type and writes the same shapes back. Each public
 * constructor sets fRanges once, and every other method reads it. The batching methods split the
 * tree repeatedly and wrap each piece in a new instance.
 */
package com.draritra.commons.networks;

import com.glide.script.api.GlideScriptable;
import com.glide.util.StringUtil;
import com.glide.util.XMLElementIterator;
import com.glide.util.XMLUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A set of discovery ranges: include and exclude collections, and attributes.
 */
@GlideScriptable(name="SncDiscoveryRanges")
public class DiscoveryRanges extends AIPCollection implements IPCollection {

    /* all the interesting data is in the functional class, so wrap it and advertise its API */

    /** XML related constants */

    private static final String TAG_DISCOVERY_RANGES_ROOT = "discovery_ranges";
    /**
     * Both fromXML and toXML use these tag names, so renaming one changes the XML format in both
     * directions.
     */
    private static final String TAG_START_IP = "start_ip";
    private static final String TAG_END_IP = "end_ip";
    private static final String TAG_NETWORK_IP = "network_ip";
    private static final String TAG_NETMASK = "netmask";
    private static final String TAG_IP = "ip";
    private static final String TAG_INC_EXC_COLL = "inc_exc_coll";
    private static final String TAG_IP_LIST = "ip_list";
    private static final String TAG_META_COLL = "meta_coll";
    private static final String TAG_NETWORK = "network";
    private static final String TAG_IP_RANGE = "ip_range";
    private static final String TAG_INCLUDE = "include";
    private static final String TAG_EXCLUDE = "exclude";

    /**
     * These are optional text children; when writing, attributes and mid_server are omitted if
     * empty, but summary is always written.
     */
    private static final String TAG_ATTRIBUTES = "attributes";
    private static final String TAG_MID_SERVER = "mid_server";
    private static final String TAG_SUMMARY = "summary";

    /** JSON related constants */

    private static final String TAG_META_JSON = "meta";
    /**
     * "meta" holds a meta collection's array, while "inc" and "exc" hold the two halves of an
     * include/exclude collection.
     */
    private static final String TAG_INCLUDE_JSON = "inc";
    private static final String TAG_EXCLUDE_JSON = "exc";

    /** The functional IPCollection */

    protected IPCollection fRanges;

    /**
     * Leaves fRanges null, so the delegating methods below have nothing to call until it is
     * assigned.
     */
    protected DiscoveryRanges() {
    }

    @GlideScriptable
    public DiscoveryRanges(IPCollection ipc) {
        // Stores the given collection itself, which lets the range iterator and the batching
        // methods wrap sub-collections without rebuilding them.
        fRanges = ipc;
    }

    /** Creates a DiscoveryRanges from its XML form located in the given Document */

    public DiscoveryRanges(Document xmlDoc) {
        Element root = xmlDoc.getDocumentElement();

        // The tree starts at the first child element of this root, which mirrors how toXML nests
        // its output.
        if (!TAG_DISCOVERY_RANGES_ROOT.equals(root.getTagName())) {
            throw new IllegalArgumentException("Not a discovery ranges document!");
        }

        fRanges = fromXML(XMLUtil.getFirstChildElement(root));

    }

    public DiscoveryRanges(String json) throws JSONException {
        JSONTokener tokener = new JSONTokener(json);
        // When the first value parsed is a string, the whole raw input goes to the string parser,
        // not the parsed value; objects and arrays go to their typed parsers; numbers, booleans
        // and JSON null leave fRanges null.
        Object js = tokener.nextValue();
        if (js instanceof String) {
            fRanges = fromJSON(json);
        } else {
            fRanges = fromJSON(js);
        }
    }

    /** Creates a DiscoveryRanges from its JSON form
        located in the given JSONArray, or JSONObject */

    public DiscoveryRanges(JSONArray obj) throws JSONException {
        fRanges = fromJSON(obj);
    }

    public DiscoveryRanges(JSONObject obj) throws JSONException {
        fRanges = fromJSON(obj);
    }

    /** Methods to generate an IPCollection from either an XML or a JSON form. */

    private IPCollection fromXML(Element e) {
        // Dispatches on the tag name. The leaf tags network, ip_range and ip_list also pick up
        // attributes. meta_coll recurses into every child, and inc_exc_coll recurses into the
        // first child element of include and of exclude.
        IPCollection result = null;

        if (TAG_NETWORK.equals(e.getTagName())) {
            String netIPStr = XMLUtil.getChildTextByTagName(e, TAG_NETWORK_IP);
            String netmkStr = XMLUtil.getChildTextByTagName(e, TAG_NETMASK);
            IPAddressV4 netIP = new IPAddressV4(netIPStr);
            IPNetmaskV4 netmk = new IPNetmaskV4(netmkStr);
            result = new IPNetworkV4(netIP, netmk);
            getAttrs(e, result);
        } else if (TAG_IP_RANGE.equals(e.getTagName())) {
            String saStr = XMLUtil.getChildTextByTagName(e, TAG_START_IP);
            String eaStr = XMLUtil.getChildTextByTagName(e, TAG_END_IP);
            IPAddressV4 sa = new IPAddressV4(saStr);
            IPAddressV4 ea = new IPAddressV4(eaStr);
            result = new IPRangeV4(sa, ea);
            getAttrs(e, result);
        } else if (TAG_IP_LIST.equals(e.getTagName())) {
            // An attributes child is skipped here because getAttrs reads it after the loop; any
            // other child that is not an ip tag stops parsing with an exception.
            IPList ipl = new IPList(new DNSResolver());
            XMLElementIterator ei = XMLUtil.childElementIterator(e);
            while (ei.hasNext()) {
                Element brat = ei.next();
                if (TAG_ATTRIBUTES.equals(brat.getTagName())) {
                    continue;
                }
                if (!TAG_IP.equals(brat.getTagName())) {
                    throw new IllegalStateException("Expected tag " + TAG_IP +
                                                    ", got " +
                                                    brat.getTagName() +
                                                    "!");
                }
                String ipStr = XMLUtil.getText(brat);
                ipl.add(ipStr);
            }
            result = ipl;
            getAttrs(e, result);
        } else if (TAG_META_COLL.equals(e.getTagName())) {
            IPMetaCollection ipmc = new IPMetaCollection();
            XMLElementIterator ei = XMLUtil.childElementIterator(e);
            while (ei.hasNext()) {
                Element brat = ei.next();
                // Every child element is parsed as a collection, so an attributes element inside
                // meta_coll reaches the final else and throws.
                ipmc.add(fromXML(brat));
            }
            result = ipmc;
        } else if (TAG_INC_EXC_COLL.equals(e.getTagName())) {
            Element inc = XMLUtil.getChildByTagName(e, TAG_INCLUDE);
            Element exc = XMLUtil.getChildByTagName(e, TAG_EXCLUDE);
            // toXML always writes both include and exclude elements, so a document it produced has
            // both elements for this step to read.
            IPCollection ic = fromXML(XMLUtil.getFirstChildElement(inc));
            IPCollection ec = fromXML(XMLUtil.getFirstChildElement(exc));
            String mid = XMLUtil.getChildTextByTagName(e, TAG_MID_SERVER);
            String sum = XMLUtil.getChildTextByTagName(e, TAG_SUMMARY);
            // A missing mid_server element leaves mid as whatever XMLUtil returns for an absent
            // child.
            result = new IPIncludeExcludeCollection(mid, sum, ic, ec);
        } else {
            throw new IllegalArgumentException("Unknown tag encountered: " + e.getTagName());
        }

        return result;
    }

    /**
     * Chooses an overload by the element's runtime type, which is how meta arrays hold a mix of
     * strings, objects and arrays; any other type yields null and is added as such.
     */
    private IPCollection fromJSON(Object js) throws JSONException {
        if (js instanceof String) {
            return fromJSON((String)js);
        }

        if (js instanceof JSONObject) {
            return fromJSON((JSONObject) js);
        }

        if (js instanceof JSONArray) {
            return fromJSON((JSONArray) js);
        }

        return null;
    }

    private IPCollection fromJSON(String str) throws JSONException {
        if (str.contains("/")) {
            return new IPNetworkV4(str);
        } else if (str.contains("-")) {
            return IPRangeV4.getIPRangeV4Instance(str);
        }
        return null;
    }

    private IPCollection fromJSON(JSONObject json) throws JSONException {

        // If "meta" is present, the object is a meta collection and all other keys are ignored;
        // otherwise "inc" is required, because JSONObject.get throws JSONException for a missing
        // key.
        if (json.has(TAG_META_JSON)) {
            // The cast expects "meta" to hold an array; any other value type causes a
            // ClassCastException.
            JSONArray array = (JSONArray) json.get(TAG_META_JSON);
            IPMetaCollection ipmc = new IPMetaCollection();
            for (int i=0; i < array.length(); i++) {
                ipmc.add(fromJSON(array.get(i)));
            }
            return ipmc;
        } 

        IPCollection ic = fromJSON(json.get(TAG_INCLUDE_JSON));
        // Without "exc", the exclude half is an empty IPList, which matches toJSON dropping an
        // empty exclude.
        IPCollection ex = new IPList();
        if (json.has(TAG_EXCLUDE_JSON)) {
            ex = fromJSON(json.get(TAG_EXCLUDE_JSON));
        }

        // JSON carries no MID server or summary, so these are rebuilt as null and an empty string.
        return new IPIncludeExcludeCollection(null, "", ic, ex);
    }

    private IPCollection fromJSON(JSONArray array) throws JSONException {
        // A JSON array always becomes an IP list, and each element is read as a string of an
        // address or hostname.
        IPList ipl = new IPList(new DNSResolver());
        for (int i=0; i < array.length(); i++) {
            ipl.add(array.getString(i));
        }
        return ipl;
    }

    /**
     * Attributes are applied only when the collection implements IDiscoveryAttributes and the text
     * is not nil; for other collections they are silently dropped.
     */
    private void getAttrs(Element e, IPCollection ipc) {
        if (ipc instanceof IDiscoveryAttributes) {
            String attrs = XMLUtil.getChildTextByTagName(e, TAG_ATTRIBUTES);
            if (StringUtil.notNil(attrs)) {
                IDiscoveryAttributes ida = (IDiscoveryAttributes) ipc;
                ida.setDiscoveryAttributes(attrs);
            }
        }
    }

    /**
     * @return an XML document that represents this DiscoveryRanges
     */
    public Document toXML() {
        Document result = XMLUtil.newDocument(TAG_DISCOVERY_RANGES_ROOT);

        toXML(result, result.getDocumentElement(), fRanges);

        return result;
    }

    /**
     * Types are tested in this order, so a collection that matches more than one branch is written
     * by the first match; an unrecognized type throws instead of being skipped.
     */
    private void toXML(Document xmlDoc, Element currentElement, IPCollection node) {
        if (node instanceof IPIncludeExcludeCollection) {
            IPIncludeExcludeCollection ipiec = (IPIncludeExcludeCollection) node;
            Element ie = xmlDoc.createElement(TAG_INC_EXC_COLL);
            currentElement.appendChild(ie);
            String sum = ipiec.getSummary();
            XMLUtil.createTextElement(ie, TAG_SUMMARY, sum);
            if (StringUtil.notNil(ipiec.getMIDServer()))
                XMLUtil.createTextElement(ie, TAG_MID_SERVER, ipiec.getMIDServer());

            // Both include and exclude elements are created even when a half is empty, because
            // fromXML reads the first child of each.
            Element inc = xmlDoc.createElement(TAG_INCLUDE);
            ie.appendChild(inc);
            Element exc = xmlDoc.createElement(TAG_EXCLUDE);
            ie.appendChild(exc);
            toXML(xmlDoc, inc, ipiec.getInclude());
            toXML(xmlDoc, exc, ipiec.getExclude());
        } else if (node instanceof IPList) {
            IPList ipListNode = (IPList) node;
            Element ipList = xmlDoc.createElement(TAG_IP_LIST);
            currentElement.appendChild(ipList);
            // attributes is written before the ip children, and fromXML's ip_list loop skips it on
            // the way back in.
            addAttrs(node, ipList);
            Iterator it = ipListNode.ipOrHostnameIterator();
            while (it.hasNext()) {
                String ipOrHostname = (String) it.next();
                XMLUtil.createTextElement(ipList, TAG_IP, ipOrHostname);
            }
        } else if (node instanceof IPMetaCollection) {
            IPMetaCollection ipmc = (IPMetaCollection) node;
            Element mc = xmlDoc.createElement(TAG_META_COLL);
            currentElement.appendChild(mc);
            // Children are written in list order, so reading the document back keeps the meta
            // collection's order.
            List mcl = ipmc.getIPCollections();
            for (int i = 0; i < mcl.size(); i++) {
                toXML(xmlDoc, mc, (IPCollection) mcl.get(i));
            }
        } else if (node instanceof IPNetworkV4) {
            IPNetworkV4 network = (IPNetworkV4) node;
            Element net = xmlDoc.createElement(TAG_NETWORK);
            currentElement.appendChild(net);
            addAttrs(node, net);
            XMLUtil.createTextElement(net,
                                      TAG_NETWORK_IP,
                                      network.getAddress().getAddressAsString());
            // The netmask is written in normalized form, while the network address uses the plain
            // address string.
            XMLUtil.createTextElement(net,
                                      TAG_NETMASK,
                                      network.getNetmask().getAddressAsNormalizedString());
        } else if (node instanceof IPRangeV4) {
            IPRangeV4 range = (IPRangeV4) node;
            Element rng = xmlDoc.createElement(TAG_IP_RANGE);
            currentElement.appendChild(rng);
            addAttrs(node, rng);
            XMLUtil.createTextElement(rng,
                                      TAG_START_IP,
                                      range.getBeginAddress().getAddressAsString());
            XMLUtil.createTextElement(rng,
                                      TAG_END_IP,
                                      range.getEndAddress().getAddressAsString());
        } else {
            throw new IllegalStateException("Unknown IPCollection type encountered: " + node.getClass().getName());
        }
    }

    /**
     * Produces the compact form, which does not keep the MID server or summary and collapses an
     * include/exclude collection whose exclude half is empty.
     */
    public String toJSON() throws JSONException {
        return toJSON(fRanges).toString();
    }

    private Object toJSON(IPCollection node) throws JSONException {

        if (node instanceof IPMetaCollection) {
            JSONArray array = new JSONArray();
            IPMetaCollection ipmc = (IPMetaCollection) node;
            List mcl = ipmc.getIPCollections();
            for (int i = 0; i < mcl.size(); i++) {
                array.put(toJSON((IPCollection) mcl.get(i)));
            }
            JSONObject js = new JSONObject();
            js.put(TAG_META_JSON, array);
            return js;
        }

        if (node instanceof IPIncludeExcludeCollection) {
            IPIncludeExcludeCollection ipiec = (IPIncludeExcludeCollection) node;

            IPCollection exclude = ipiec.getExclude();
            if (exclude.size() == 0) {
                return toJSON(ipiec.getInclude());
            }

            JSONObject js = new JSONObject();
            js.put(TAG_INCLUDE_JSON, toJSON(ipiec.getInclude()));
            js.put(TAG_EXCLUDE_JSON, toJSON(ipiec.getExclude()));
            return js;
        }

        // A list becomes a JSON array of its address or hostname strings, which
        // fromJSON(JSONArray) turns back into an IPList.
        if (node instanceof IPList) {
            JSONArray array = new JSONArray();

            IPList ipListNode = (IPList) node;
            Iterator it = ipListNode.ipOrHostnameIterator();
            while (it.hasNext()) {
                String ipOrHostname = (String) it.next();
                array.put(ipOrHostname);
            }

            return array;
        }

        // Networks and ranges become single strings, which fromJSON(String) tells apart by a slash
        // or a dash.
        if (node instanceof IPNetworkV4) {
            return ((IPNetworkV4)node).getNetworkAsString();
        }

        if (node instanceof IPRangeV4) {
            return ((IPRangeV4)node).getRangeAsString();
        }

        throw new IllegalStateException("Unknown IPCollection type encountered: " + node.getClass().getName());
    }

    /**
     * Mirror of getAttrs: an attributes child is written only for collections that carry a non-nil
     * attribute string.
     */
    private void addAttrs(IPCollection node, Element e) {
        if (node instanceof IDiscoveryAttributes) {
            IDiscoveryAttributes ida = (IDiscoveryAttributes) node;
            String attrs = ida.getDiscoveryAttributes();
            if (StringUtil.notNil(attrs)) {
                XMLUtil.createTextElement(e, TAG_ATTRIBUTES, attrs);
            }
        }
    }

    /**
     * @return the functional IPCollection of this class
     */
    public IPCollection getRanges() {
        return fRanges;
    }

    /**
     * @return an iterator through the contained DiscoveryRanges.  Meaningful only
     * when calling getRanges() returns an IPCollection of
     * meta type; otherwise null.
     */
    public IDiscoveryRangeIterator rangeIterator() {
        // Only a meta collection at the top is iterated, and for any other shape the caller
        // receives null.
        IDiscoveryRangeIterator result = null;

        if (fRanges instanceof IPMetaCollection) {
            IPMetaCollection ipmc = (IPMetaCollection) fRanges;
            result = new DiscoveryRangeIterator(ipmc);
        }

        return result;
    }

    /**
     * Each next() wraps one top-level child of the meta collection in a new DiscoveryRanges that
     * shares the child object.
     */
    public class DiscoveryRangeIterator implements IDiscoveryRangeIterator {

        IPCollectionIterator fIPCI;

        private DiscoveryRangeIterator(IPMetaCollection ipmc) {
            fIPCI = ipmc.collectionIterator();
        }

        @Override
        public boolean hasNext() {
            return fIPCI.hasNext();
        }

        @Override
        public DiscoveryRanges next() throws NoSuchElementException {
            return new DiscoveryRanges(fIPCI.next());
        }
    }

    /** Returns the mid_server name that discovers the given address.
        Meaningful only when calling getRanges returns an IPCollection
        of meta type. */

    public String getMIDServer(IPAddressV4 ip) {
        // Returns null unless the top of the tree is a meta collection; otherwise the lookup is
        // handed to that collection.
        String result = null;

        if (fRanges instanceof IPMetaCollection) {
            IPMetaCollection ipmc = (IPMetaCollection) fRanges;
            result = ipmc.getMIDServer(ip);
        }

        return result;
    }

    /** things advertised in IPCollection */

    @Override
    public boolean contains( IPAddressV4 pIp) {
        // Each IPCollection method here forwards to fRanges, so every query depends on a
        // constructor having set it.
        return fRanges.contains(pIp);
    }

    @Override
    public int size() {
        return fRanges.size();
    }

    @Override
    public ArrayList splitAt(int splitPoint) {
        return fRanges.splitAt(splitPoint);
    }

    @Override
    public IPIterator iterator() {
        return fRanges.iterator();
    }

    @Override
    public Iterator ipOrHostnameIterator() {
        return fRanges.ipOrHostnameIterator();
    }

    @Override
    public String getAttributes(IPAddressV4 ip) {
        return fRanges.getAttributes(ip);
    }

    /** capability API */

    public List<DiscoveryRanges> toBatchesBySize(int batchSize) {
        // Each pass splits off the first part of the remainder as one batch; splitAt returns that
        // part at index 0 and the rest at index 1. The loop stops when the rest is empty, so an
        // empty collection yields an empty list.
        IPCollection remainingIPs = this.fRanges;
        List<DiscoveryRanges> drs = new ArrayList<DiscoveryRanges>();
        ArrayList split;
        while (remainingIPs.size() > 0) {
            split = remainingIPs.splitAt(batchSize);
            drs.add(new DiscoveryRanges((IPCollection)split.get(0)));
            remainingIPs = (IPCollection) split.get(1);
        }
        return drs;
    }

    public List<DiscoveryRanges> toBatchesByNum(int numOfBatches) {
        // A minimum size of 1 keeps the computed batch size at one or more.
        return toBatchesByNum(numOfBatches, 1);
    }

    public List<DiscoveryRanges> toBatchesByNum(int numOfBatches, int minSize) {
        // Worked example: with 10 addresses and 3 batches, ceil(10/3) gives 4, so batches of 4, 4
        // and 2 are expected; minSize 5 raises this to 5. With numOfBatches 0, the double division
        // gives infinity, which the int cast turns into Integer.MAX_VALUE.
        int batchSize = Math.max((int) Math.ceil(((double) this.fRanges.size()) / numOfBatches), minSize);
        return toBatchesBySize(batchSize);
    }
}
