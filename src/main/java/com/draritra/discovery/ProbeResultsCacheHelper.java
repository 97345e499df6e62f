package com.draritra.discovery;

import com.glide.util.Checksum;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.dorrerio.ecc.IECC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates output results and md5 values based on a standard checksum algorithm so
 * we can store them in a cache.
 */
public class ProbeResultsCacheHelper implements IECC {
    private final static String LINE_SEPARATOR = System.getProperty("line.separator");
    
    /**
     * Cache key for a probe and CI pair. It returns null if either id is null or not valid hex. A
     * 32-hex-char id (16 bytes) becomes 24 Base64 chars, so the key is 48 chars with no separator.
     */
    public String createKey(String probeId, String ciSysId) {
        // Have to convert the probe id and the sys_id from hex values to base64
        // so they are smaller and still unique
        probeId = hexTo64(probeId);
        ciSysId = hexTo64(ciSysId);
        
        if(probeId != null && ciSysId != null) {
            return probeId + ciSysId;
        }
        
        return null;
    } 
    
    /**
     * Creates an MD5 value from the output results
     * 
     * This method can return null if there were errors in the output
     * 
     * @param payload the decoded payload xml
     * @return the md5 string
     */
    public String createValue(String payload ){
        
    	// An empty payload gives "", which is distinct from null (payload had errors).
    	if (StringUtil.nil(payload)){
    		return "";
    	}
    	
        // parse the payload
    	Document payloadDoc = XMLUtil.parse(payload);
        
        return createValue(payloadDoc);
    }    
    
    
    /**
     * Creates an MD5 value from the output results.
     * 
     * This method can return null if there were errors in the output
     * 
     * @param payloadDoc the decoded payload
     * @return the md5 string
     */
    public String createValue(Document payloadDoc){
        
    	if (payloadDoc == null){
    		return "";
    	}
    		
        // payloads with errors get no value
        if(hasErrors(payloadDoc)) {
            return null;
        }
       
        // MD5 hex is 32 chars. hexTo64 shortens it to 24 Base64 chars.
        String hexValue = new Checksum(getOutputs(payloadDoc)).getMD5();
        
        return hexTo64(hexValue);
    } 
    
    /**
     * Uses the same conversion as the probe part of createKey, so every key for a probe starts
     * with this prefix.
     */
    public String createKeyPrefix(String probeId) {
        // Have to convert the sys_id from hex values to base64
        // so it is smaller and still unique
        return hexTo64(probeId);
    }
    
    
    private String hexTo64(String hex) {
        String cachePrefix = null; 
        try {
            if(hex != null) {
                // Odd-length or non-hex input throws DecoderException and yields null.
                cachePrefix = new String(Base64.encodeBase64(Hex.decodeHex(hex.toCharArray())));
            }
        } catch (DecoderException e) {
            // eat it, illegalValue = null ok
        }
        return cachePrefix;
    }
    
    
    /**
     * looks through the results for all the innermost result elements
     * 
     * @return a String concatenation of the sorted result elements as XML
     */
    private String getOutputs(Document payloadDoc) {
        
        // The root is treated as the results node, so only its direct result children start the
        // walk.
        Element rootNode = payloadDoc.getDocumentElement();
        
        // replace the platform line separator with "\n"
        return cleanOutput(getConcatedOutput(getOutput(rootNode)));
    }
    
    /**
     * 
     * @param resultsOutput the list to concat
     * @return all the output values concated together
     */
    private String getConcatedOutput(List<String> resultsOutput) {
        StringBuffer buff = new StringBuffer();
        
        for(String output : resultsOutput) {
            buff.append(output);
        }
        return buff.toString();
    }
        
    
    /**
     * Converts the platform line separator to just \n
     */
    private String cleanOutput(String outputStr) {
        // replaceAll reads the separator as a regex. The platform values contain no regex
        // metacharacters, and on "\n" platforms this is a no-op.
        return outputStr.replaceAll(LINE_SEPARATOR, "\n");
    }
    
    /**
     * Collects the XML of every result element under the given node that has no
     * nested results element, recursing into nested results.
     * 
     * @param resultsNode the results element to look through
     * @return the sorted result XML strings
     */
    private List<String> getOutput(Node resultsNode) {
        
        List<String> results = new ArrayList<String>();
        
       // get all result nodes
        ArrayList<Node> resultNodes = XMLUtil.getChildrenByTagName((Element)resultsNode, "result");
        
        // look through all the nodes
        for(Node resultNode : resultNodes) {

            // get the "results" node within this node
            Node childResultsNode = XMLUtil.getChildByTagName((Element)resultNode, "results");
            
            if(childResultsNode != null) {
                // recurse with that node
                results.addAll(getOutput(childResultsNode));
                
            } else {
                // we get the whole result string when there are no more child results node
                String outputStr = XMLUtil.toString((Element) resultNode, true);                
                results.add(outputStr);
            }
        }
        
        // need to sort this list so the ordering stays the same when comparing 
        // vs the cache
        Collections.sort(results);
        
        return results;
    }  
       
    /**
     * Checks if this payload contained any error attribute or error node
     */
    private boolean hasErrors(Document payloadDoc) {
        // An error attribute on any result node
        NodeList nodeList = XMLUtil.selectNodes(payloadDoc, "//result[@error]");
        if (nodeList.getLength() > 0) {
            return true;
        }
        
        // An error attribute on any results node
        nodeList = XMLUtil.selectNodes(payloadDoc, "//results[@error]");
        if (nodeList.getLength() > 0) {
            return true;
        }        

        // Any error node
        nodeList = XMLUtil.selectNodes(payloadDoc, "//error");
        if (nodeList.getLength() > 0) {
            return true;
        }
        
        return false;
    }
    

}
