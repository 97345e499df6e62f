/*
 * An open element on the leaf extractor's stack: its name, its position among same-named siblings,
 * and per-name counts of its children, which are used to number later siblings.
 */
package com.glide.transform.transformer.xml.parser;

import java.util.HashMap;
import java.util.Map;

public class XmlTagElement{

  private String fName;

  private int fIndex;
  
  private Map<String, Integer> children;

  public XmlTagElement(String name, int index) {
    this.fName = name;
    this.fIndex = index;
    children = new HashMap<>();
  }

  public void addChild(String childName){
    // Counts are zero-based: the first child named x stores 0 and the second stores 1.
    children.put(childName, children.getOrDefault(childName,-1)+1);
  }

  boolean hasChildren(){
    return !children.isEmpty();
  }

  int getChildIndex(String childName){
    // -1 means no child of that name has been seen yet.
    return children.get(childName) == null ? -1 : children.get(childName);
  }

  @Override
  public String toString() {
    return "XmlTagElement{" +
        "fName='" + fName + '\'' +
        ", fIndex=" + fIndex +
        '}';
  }
  
  public String getPathSegment(){ 
    // Index 0 or -1 gives a bare name, while index 1 gives "/b[2]", so the printed positions are
    // one-based.
    if(fIndex > 0){
        return "/"+ fName + "[" + (fIndex+1)+"]";
    }
    return "/"+ fName;   
  }
}
