/*
 * Models one event as annotated private String fields plus an overflow StringMap for every other
 * key. A static block reflects over Event's own declared fields and indexes those marked
 * @EventField by their Java field name. setField and getField use that index to reach the named
 * field through reflection, or else fall back to additionalParameters. setParsedAdditionalInfo
 * fills the same map from a JSON object string, or stores the raw text under "additional_content".
 * Binding and mapping rule metadata, closing detection and a GMT timestamp helper sit alongside.
 */
package com.draritra.commons.eventmgmt;

import com.glide.collections.StringMap;
import com.glide.util.StringUtil;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
  public final static String EVENT_TYPE_PARAMETER = "int_ev_type";
  public final static String AGENT_ADDRESS_PARAMETER = "agent_address";
  public final static String PEER_ADDRESS_PARAMETER = "peer_address";

  public enum Type {
    REGULAR,
    SNMP,
    KPI,
    KPI_AND_REGULAR;
  }
  
  /**
   * Keys are raw field names such as "event_class" or "node", not the getter names, so
   * setField("event_class", x) has the same effect as setEmsSystem(x).
   */
  private static Map<String, Field> predefinedFields = new HashMap<String, Field>(20);

  static {
    // getDeclaredFields covers only Event itself, so fields declared in a subclass never enter the
    // lookup table.
    Field[] fields = Event.class.getDeclaredFields();
    for (Field f : fields) {
      EventField fieldAnn = f.getAnnotation(EventField.class);
      if (fieldAnn != null) {
        predefinedFields.put(f.getName(), f);
      }
    }
  }

  /**
   * Defaults to CI until setEventTarget changes it.
   */
  private EventTarget eventTarget = EventTarget.CI;

  /**
   * Uniquely identifier of an incident. Use the same messageKey in order to
   * override previous event severity.
   */
  @EventField(description = "Uniquely identifier of an incident. Use the same messageKey in order to override previous event severity.", requiredAfterTransform = true)
  private String message_key;

  /**
   * Instance of the EMS System that sent the event
   */
  @EventField(description = "Instance of the EMS System that sent the event", required = true)
  private String source;

  /**
   * EMS System that sent the event.
   */
  @EventField(description = "EMS System that sent the event", required = true)
  private String event_class;

  /**
   * Business service name
   */
  @EventField(description = "Business service name")
  private String businessServiceName;

  /**
   * Severity of the event; "0" and "5" are treated as closing.
   */
  @EventField(description = "Event Severity", requiredAfterTransform = true)
  private String severity;

  /**
   * Resolution state of the event; "Closing" marks a closing event.
   */
  @EventField(description = "Event resolution state (default is NEW)")
  private String resolution_state;

  /**
   * IP or hostname of the device.
   */
  @EventField(description = "IP or hostname")
  private String node;

  /**
   * CI's Ci Type name
   */
  @EventField(description = "CI Type name")
  private String ci_type;

  /**
   * CI identifiers as JSON
   */
  @EventField(description = "ci identifiers json")
  private String ci_identifier;

  /**
   * Classification of the event
   */  
  @EventField(description = "classification of the event")
  private String classification;
  
  /**
   * cmdb_ci - SysId of the target reference column on the alert 
   */
  @EventField(description = "cmdb_ci sysId to bind the alert to")
  private String cmdb_ci;


  /**
   * Description of the reported issue
   */
  @EventField(description = "Text of the event")
  private String description;

  /**
   * Resource indicates target component or sub-system within the managed CI that
   * experienced the issue. Some examples: CPU, Storage, SNMP, Security, DISK, PSU.
   */
  @EventField(description = "Resource effected (ServiceNow key part)")
  private String resource;

  /**
   * Type of the event.
   */
  @EventField(description = "Event type (ServiceNow key part)")
  private String type;

  /**
   * Filled by position in setBindingRule, and getBindingRule returns this array itself rather than
   * a copy, so writes through it change the event.
   */
  private String[] bindingRule = new String[3]; // id, name, version
  /**
   * Insertion order is kept; adding an id that is already present replaces its name without moving
   * it.
   */
  private LinkedHashMap<String, String> mappingRules = new LinkedHashMap<String, String>(); // id -> name

  /**
   * Stays null until setField stores a non-predefined key or a setter assigns a map.
   */
  private StringMap additionalParameters;

  /**
   * Additional info
   */
  @EventField(description = "A String of the additional parameters")
  private String additional_info;
  /**
   * Time the event occurred.
   */
  @EventField(description = "Time of event")
  private String time_of_event;
  private String sysId;
  
  /**
   * Metric Name that is associated with the event
   */
  @EventField(description = "Metric Name")
  private String metric_name;
  
  private String normalized_text;
  private String groupingTextNoNormalize;
  private String sysDomain;
  
  public String getSysDomain() {
		return sysDomain;
	}

	public void setSysDomain(String sysDomain) {
		this.sysDomain = sysDomain;
	}

	public void setBindingRule(String bindingRuleId, String bindingRuleName, String bindingRuleVersion) {
    bindingRule[0] = bindingRuleId;
    bindingRule[1] = bindingRuleName;
    bindingRule[2] = bindingRuleVersion;
  }

  public String[] getBindingRule() {
    return bindingRule;
  }

  public void addMappingRule(String mappingRuleId, String mappingRuleName) {
    mappingRules.put(mappingRuleId, mappingRuleName);
  }

  public LinkedHashMap<String, String> getMappingRules() {
    return mappingRules;
  }

  public String getSeverity() {
    return severity;
  }

  public void setSeverity(String severity) {
    this.severity = severity;
  }

  public String getSysId() {
    return sysId;
  }

  public void setSysId(String sysId) {
    this.sysId = sysId;
  }

  public String getMessageKey() {
    return message_key;
  }

  public void setMessageKey(String messageKey) {
    this.message_key = messageKey;
  }

  public String getEmsSystem() {
    return event_class;
  }

  public void setEmsSystem(String emsSystem) {
    this.event_class = emsSystem;
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public String getHostAddress() {
    return node;
  }

  public void setHostAddress(String hostAddress) {
    this.node = hostAddress;
  }

  public String getCiTypeName() {
    return ci_type;
  }

  public void setCiTypeName(String ciTypeName) {
    this.ci_type = ciTypeName;
  }

  public String getText() {
    return description;
  }

  public void setText(String text) {
    this.description = text;
  }

  public String getNormalizedText() {
    return normalized_text;
  }

  public void setNormalizedText(String normalizedText) {
    this.normalized_text = normalizedText;
  }

  public String getGroupingTextNoNormalize() {
    return groupingTextNoNormalize;
  }

  public void setGroupingTextNoNormalize(String groupingText) {
    this.groupingTextNoNormalize = groupingText;
  }
  
  public String getBusinessServiceName() {
    return businessServiceName;
  }

  public void setBusinessServiceName(String bsName) {
    this.businessServiceName = bsName;
  }

  public String getAdditionalInfo() {
    return additional_info;
  }

  public void setAdditionalInfo(String additionalInfo) {
    this.additional_info = additionalInfo;
  }

  public StringMap getAdditionalParameters() {
    return additionalParameters;
  }

  public void setAdditionalParameters(StringMap additionalParameters) {
    this.additionalParameters = additionalParameters;
  }

  public void setField(String key, String value) {
    // The whitespace-normalized value is written only into predefined fields; additionalParameters
    // receive the raw value.
    Object valObj = normalizeSpaces(value);
    
    Field field = predefinedFields.get(key);
    if (field != null) {
      setClassFieldValue(valObj, field);
    } 
    else {
      // The map is created even when value is null, so a removal on a fresh event leaves an empty
      // map rather than null.
      if (additionalParameters == null) {
        additionalParameters = new StringMap();
      }
      // A null value deletes the key instead of storing null.
      if (value == null)
        additionalParameters.remove(key);
      else
        additionalParameters.put(key, value);
    }
  }

  private void setClassFieldValue(Object valObj, Field field) {
    // The fields are private, so reflective access must be switched on before set or get.
    makeAccessible(field);
    try {
      field.set(this, valObj);
    } catch (IllegalAccessException e) {
      // Wraps the checked exception so that setField has no throws clause.
      throw new RuntimeException(e);
    }
  }

  private void makeAccessible(Field field) {
    if (!field.isAccessible()) {
      field.setAccessible(true);
    }
  }

  public String getField(String fieldName) {
    // Predefined fields are reported through toString, and a field that is null gives null.
    Field field = getClassField(fieldName);
    if (field != null) {
      Object value = getClassFieldValue(field);
      return value == null ? null : value.toString();
    }
    // A non-predefined name reads as null until the overflow map exists.
    if (additionalParameters == null)
      return null;
    return additionalParameters.get(fieldName);
  }

  private static Field getClassField(String key) {
    if (key == null)
      return null;
    return predefinedFields.get(key);
  }

  private Object getClassFieldValue(Field field) {
    makeAccessible(field);
    try {
      return field.get(this);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  public String getResolutionState() {
    return resolution_state;
  }

  public void setResolutionState(String resolutionState) {
    this.resolution_state = resolutionState;
  }

  public boolean isClosing() {
    // Compares exact strings, so a severity of " 5" set via setSeverity is not closing, while
    // setField("severity", " 5 ") normalizes it to "5" and is closing.
    return "Closing".equals(getResolutionState()) || "0".equals(getSeverity()) || "5".equals(getSeverity());
  }

  public String getResource() {
    return resource;
  }

  public void setResource(String resource) {
    this.resource = resource;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public EventTarget getEventTarget() {
    return eventTarget;
  }

  public void setEventTarget(EventTarget eventTarget) {
    this.eventTarget = eventTarget;
  }

  public boolean isNeebulaEvent() {
    // Matches only when event_class equals "NEEBULA", the same value setNeebulaEvent writes.
    return "NEEBULA".equals(getEmsSystem());
  }
  
  public void setNeebulaEvent() {
	  setEmsSystem("NEEBULA");
  }

  public enum EventTarget {
    CI, CONNECTION
  }
  
  public String getCiIdentifier() {
	    return ci_identifier;
	  }

	  public void setCiIdentifier(String ciIdentifier) {
	    this.ci_identifier = ciIdentifier;
	  }
	  
	  public String getCmdbCi() {
		    return cmdb_ci;
		  }

		  public void setCmdbCi(String cmdbCi) {
		    this.cmdb_ci = cmdbCi;
		  }
		  
	  public String getClassification() {
	    return classification;
	  }
	
	  public void setClassification(String classification) {
	    this.classification  = classification;
	  }


  public String getTimeOfEvent() {
    return this.time_of_event;
  }

  public void setTimeOfEvent(String timeOfEvent) {
    this.time_of_event = timeOfEvent;
  }

  public void setGMTNowTimeOfEvent() {
    // Formatting is in GMT with a 24-hour clock, and a new formatter is built on each call, so no
    // SimpleDateFormat instance is shared between callers.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    setTimeOfEvent(dateFormat.format(new Date()));
  }
  
  
  // Collapses each run of whitespace into a single space and drops leading and trailing whitespace
  
  public static String normalizeSpaces(String input) {
      // Null passes through, which is how setField clears a predefined field.
      if (input == null) return null;
      StringBuilder sb = new StringBuilder();
      for (int i=0, N=input.length(); i<N; i++) {
          char ch = input.charAt(i);
          // Any whitespace character becomes one plain space, and only when the buffer already
          // holds a non-space. For example, "  a \t b  " gives "a b": the leading run is dropped,
          // the inner run adds one space, and the trailing run adds one space that is removed
          // below.
          if (Character.isWhitespace(ch)) {
              // Last character is not a space? Then append one:
              if (sb.length() > 0 && !(Character.isWhitespace(sb.charAt(sb.length() - 1)))) {
                  sb.append(" ");
              }
           // No extra space:
          } else {
              sb.append(ch);
          }
      }
      // Ends with whitespace? Remove it:
      if (sb.length() > 0 && Character.isWhitespace(sb.charAt(sb.length() - 1))) {
          // Runs are already collapsed, so at most one trailing space remains to drop.
          return sb.substring(0, sb.length() - 1);

      }
      return sb.toString();
  }  



  @Override
  public String toString() {
    // Covers only a subset of fields; sysId, binding and mapping rules and additional parameters
    // are left out.
    return "Event{" + "EMS='" + event_class + '\'' +  ", source='" + source + '\'' + ", node='" + node + '\''
    + ", resolution_state='" + resolution_state + '\'' + ", severity='" + severity + '\'' + ", messageKey='" + message_key + '\'' + ", resource='" + resource + '\''
    + ", businessServiceName='" + businessServiceName + '\'' + ", ciTypeName='" + ci_type + '\'' + ", description='" + description + '\'' + ", timeOfEvent=" + time_of_event + '\'' 
    + ", metricName=" + metric_name + '\'' + '}';
  }

  public String getMetricName() {
	return metric_name;
  }

  public void setMetricName(String metricName) {
	this.metric_name = metricName;
  }
  
  public StringMap stringJsonToMap(String jsonObject) throws JSONException
  {
	  StringMap jsonMap= new StringMap();

	  // Malformed JSON or text that is not a JSON object makes the JSONObject constructor throw
	  // JSONException.
	  JSONObject jSONObject = new JSONObject(jsonObject);
	  Iterator<String> keyset = jSONObject.keys();
	  while (keyset.hasNext()) {
		  String key = keyset.next();
		  // The cast accepts only string values, so a number, boolean, nested object or JSON null
		  // throws ClassCastException.
		  String value =  (String) jSONObject.get(key);
		  jsonMap.put(key, value);
		}
	  return jsonMap;
  }
  
  public void setParsedAdditionalInfo(String additionalInfoJson)
  {
      // Null input leaves the event unchanged.
      if (additionalInfoJson!=null)
      {
    	  boolean isValidJson = false;
    	  // Parsing is attempted only when the text starts with "{", with no leading whitespace
    	  // allowed; other text goes straight to the fallback.
    	  if (additionalInfoJson.startsWith("{"))
    	  {
              try {
            	StringMap map = stringJsonToMap(additionalInfoJson);
            	isValidJson = true;
            	// On success the parsed map replaces any existing additionalParameters entirely.
            	this.setAdditionalParameters(map);
  			  } catch (IllegalArgumentException | ClassCastException ie) {
  				// A failed parse never reaches setAdditionalParameters, so no partial map is kept.
  				// For example, {"a":1} throws ClassCastException on 1 and ends up stored raw under
  				// "additional_content".
  				isValidJson = false;
  			  } catch (JSONException e) {
  				  isValidJson = false;
  			  }
    	  }
    	  if (!isValidJson) {
              // If StringUtil.nil accepts the text, the overflow map is reset to empty; otherwise
              // the raw text is added under "additional_content" and any existing entries are
              // kept.
              if (StringUtil.nil(additionalInfoJson))
              {
                  this.setAdditionalParameters(new StringMap());
              }
              else
              {
                  this.setField("additional_content", additionalInfoJson);
              }

    	  }
      }
  }

}
