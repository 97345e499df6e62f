package com.draritra.commons.intervals;

import com.draritra.commons.networks.IPCollection;
import com.draritra.commons.networks.IPIncludeExcludeCollection;
import com.draritra.commons.networks.IPIterator;
import com.draritra.commons.networks.IPList;
import com.draritra.commons.networks.IPMetaCollection;
import com.draritra.commons.networks.IPNetworkV4;
import com.draritra.commons.networks.IPRangeV4;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a utility class to convert the IPCollections into the
 * intervals based on long values of respective IP lists.
 */
public class IPCollectionConverter {

  /**
   * Convert an IP Range to an interval. 
   */
  public static Interval convertIPRangeV4(IPRangeV4 ipRange) {
    // Both ends are inclusive.
    return new Interval(ipRange.getBeginAddress().getAddressAsLong(), ipRange.getEndAddress().getAddressAsLong());
  }
 
  /**
   * Convert an IP network to an interval.
   * 
   * @param isForMid
   *          : when false, the first and last address of the network are
   *          left out of the interval, except for /31 and /32 networks
   */
  public static Interval convertIPNetworkV4(IPNetworkV4 ipNetwork, boolean isForMid) {
    long offSet = isForMid ? 0 : 1;
    int bitCount = ipNetwork.getNetmask().getBitCount();
    // /31 and /32 have no spare boundary addresses. An offset here would make a /32 begin above
    // its end.
    if(bitCount == 31 || bitCount == 32){
    	offSet = 0;
    }
    return new Interval(ipNetwork.getAddress().getAddressAsLong() + offSet, ipNetwork.getLastIP().getAddressAsLong() - offSet);
  }
  
  public static List<Interval> convertIPList(IPList list){
    List<Interval> result = new ArrayList<Interval>();
    IPIterator elements = list.iterator();
    while( elements.hasNext() ) {
      // Addresses that fail to convert are skipped, so the result can be shorter than the list.
      try {
        long ipAsLong = elements.next().getAddressAsLong();
        // One single-address interval per entry, not merged with its neighbours.
        result.add(new Interval(ipAsLong, ipAsLong));
      }catch(Exception ex){
        //invalid IP Address, it's ignored
      }
    }      

    return result;
  }
  
  /**
   * Intervals of the members are concatenated; overlaps are not merged here.
   */
  public static List<Interval> convertIPMetaCollection(IPMetaCollection metaCollection, boolean includeSubnetBoundary){
    List<Interval> result = new ArrayList<Interval>();
    List<IPCollection> cols = metaCollection.getIPCollections();
    for(IPCollection col: cols){
      result.addAll(convertIPCollection(col, includeSubnetBoundary));
    }
    return result;
  }
  
  public static List<Interval> convertIncludeExcludeInterval(IPIncludeExcludeCollection collection, boolean includeSubnetBoundary){
    
    List<Interval> includes = convertIPCollection(collection.getInclude(), includeSubnetBoundary);
    // Excluded networks always keep their boundaries, so their network and broadcast addresses are
    // removed too.
    List<Interval> excludes = convertIPCollection(collection.getExclude(), true);
    
    return Interval.transformToIncludeList(includes, excludes);    
  }
  
  /**
   * Any other collection type gives an empty list.
   */
  public static List<Interval> convertIPCollection(IPCollection collection, boolean includeSubnetBoundary){
    List<Interval> result = new ArrayList<Interval>();
    if(collection instanceof IPNetworkV4){
      result.add(convertIPNetworkV4((IPNetworkV4)collection, includeSubnetBoundary));
    }else if(collection instanceof IPRangeV4){
      result.add(convertIPRangeV4((IPRangeV4) collection));
    }else if(collection instanceof IPList){
      result.addAll(convertIPList((IPList) collection));
    }else if(collection instanceof IPMetaCollection){
      result.addAll(convertIPMetaCollection((IPMetaCollection) collection, includeSubnetBoundary));
    }else if(collection instanceof IPIncludeExcludeCollection){
      result.addAll(convertIncludeExcludeInterval((IPIncludeExcludeCollection) collection, includeSubnetBoundary));
    }
    return result;
  }
  
  
  /**
  * Given lists of include and exclude IPCollections, generate a list of intervals
  * covering the includes without the excludes.
  *
  * @return intervals that are associated with the given include and exclude restriction.
  */
  
  public static List<Interval> alignIPCollections(List<IPCollection> includes, List<IPCollection> excludes, boolean includeSubnetBoundary){
	  List<Interval> includeInterval = new ArrayList<Interval>();
	  for(IPCollection col: includes) {
	      includeInterval.addAll(convertIPCollection(col, includeSubnetBoundary));
	  }	  
	  List<Interval> excludeInterval = new ArrayList<Interval>();
	  for(IPCollection col: excludes) {
		  excludeInterval.addAll(convertIPCollection(col, true));
	  }
	  
	  return Interval.transformToIncludeList(includeInterval,excludeInterval);
  }
  
}
