/*
 * Carries one unit of work between data-flow steps. It holds a params map of arbitrary values,
 * timing stamps, an event type, job identifiers, and a position made of the prior and current data
 * flow, service and step number, plus the next step for pass and for fail. setCurrent advances the
 * position by moving current into prior and, when the data flow changes, recording the parent flow
 * in params. setErrorCode settles the pass status and completes the message, after which
 * getNextStatusStepNumber and getRoute pick the pass or fail branch. Members marked JsonIgnore are
 * left out of Jackson output, so parent and route data travel only inside the params map.
 */
package com.cs.software.engine;

import com.cs.software.api.MessageIntf;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Message implements MessageIntf
{
	@JsonIgnore private static final int DEF_ERROR_CODE = -9119;
	private static final long serialVersionUID = -2740970817988154121L;
	
	
	public static final int MESSAGE_DATA = 0;
	public static final int MESSAGE_CONTROL_SHUTDOWN = -1;
	public static final int MESSAGE_CONTROL_PROCESSSTART = -2;
	public static final int MESSAGE_CONTROL_PROCESSEND = -3;
	public static final int MESSAGE_HB = -4;
	public static final int MESSAGE_GET = -5;
	public static final int MESSAGE_INIT = -6;
	
	/**
	 * ENGINE_TYPE_MSG is indexed by the ENGINE_ constants, so TOTAL_ENGINES has to match its
	 * length of 2.
	 */
	public static final int ENGINE_DATAFLOW = 0;
	public static final int ENGINE_KAFKA_CONSUMER = 1;
	public static final int TOTAL_ENGINES = 2;
	public static final String[] ENGINE_TYPE_MSG = { 
		"Data Flow Engine",
		"Kafka Consumer Engine"};
		
	public static final int PROCESSING_STATUS_WAIT = 0;
	public static final int PROCESSING_STATUS_START = 1;
	public static final int PROCESSING_STATUS_RUNNING = 2;
	public static final int PROCESSING_STATUS_COMPLETE = 3;
	
	/**
	 * Parent and route data are kept as param keys rather than fields, so the copy constructor
	 * carries them along with the params.
	 */
	public static final String PARAM_PARENT_DATAFLOW  = "__P_DATAFLOW";
	public static final String PARAM_PARENT_SERVICE   = "__P_SERVICE";
	public static final String PARAM_PARENT_STEPNUMBER= "__P_STEPNUMBER";
	public static final String PARAM_PARENT_STATUS= "__P_STATUS";
	
	public static final String PARAM_ROUTE_PASS ="__ROUTE_PASS";
	public static final String PARAM_ROUTE_FAIL ="__ROUTE_FAIL";
	public static final String ROUTE_INPROCESS ="INPROCESS";
	public static final String ROUTE_MESSAGE ="MESSAGE";
	

	private Map<String, Object> params;
	/**
	 * Each instance gets its own UID string, and the copy constructor does not carry it over. The
	 * default constructor also uses it as the job identifier.
	 */
	private String uniqueId = new UID().toString();
	private String priorDataFlow;
	private String priorService;
	
	private String currentDataFlow;
	private String currentService;
	private String errorMessage;
	
	
	
	private String jobType;
	private String jobIdentifier;
	private String jobIdentifierParent;
	private Long userId;

	
	private long startTime;
	private long lastActivityTime;
	private long endTime;

	private int eventType;
	private int errorCode;
	
	/**
	 * Step numbers stay 0 until setCurrent, the copy constructor or a setter fills them.
	 */
	private int priorStepNumber;
	private int currentStepNumber;
	private int currentPassedStepNumber;
	private int currentFailedStepNumber;
	
	private boolean priorServiceStatus;
	private boolean currentServiceStatus;
	
	private boolean completeMsg;

	
	public Message() 
	{
		  jobIdentifier = uniqueId;
		    startTime = System.currentTimeMillis();
		    lastActivityTime = startTime;
		    params = new HashMap<String, Object>();
	}
	
	
	/**
	 * aForward true means the source message's current step becomes this message's prior step.
	 * When false, both the prior and current position are copied, so the same step is in effect
	 * re-sent. The prior service moves with the prior step.
	 */
	@JsonIgnore
	public Message(MessageIntf aSrcMsg, boolean aForward)
	{
	    // Only the job identifier is taken from the source; uniqueId and the start and
	    // last-activity times are new.
	    jobIdentifier = aSrcMsg.getJobIdentifier();
	    startTime = System.currentTimeMillis();
	    lastActivityTime = startTime;
	    params = new HashMap<String, Object>();
        setEventType(aSrcMsg.getEventType());
        setUserId(aSrcMsg.getUserId());
	    if(aForward) {
	    	setPriorDataFlow(aSrcMsg.getCurrentDataFlow());
	    	setPriorService(aSrcMsg.getCurrentService());
	    	setPriorStepNumber(aSrcMsg.getCurrentStepNumber());
			setPriorServicePass(aSrcMsg.isCurrentServicePass());
	    	
	    }
	    else {
	    	setPriorDataFlow(aSrcMsg.getPriorDataFlow());
	    	setPriorService(aSrcMsg.getPriorService());
	    	setPriorStepNumber(aSrcMsg.getPriorStepNumber());
			setPriorServicePass(aSrcMsg.isPriorServicePass());
			
			setCurrentDataFlow(aSrcMsg.getCurrentDataFlow());
			setCurrentService(aSrcMsg.getCurrentService());
			setCurrentStepNumber(aSrcMsg.getCurrentStepNumber());
			setNextStatusStepNumber(true, aSrcMsg.getNextStatusStepNumber(true));
			setNextStatusStepNumber(false, aSrcMsg.getNextStatusStepNumber(false));
			setCurrentServicePass(aSrcMsg.isCurrentServicePass());
	    }
		// putAll merges the source entries into the new map, and the value objects themselves are
		// shared with the source message.
		setParams(aSrcMsg.getParams());
	        
	}
	
	public String getUniqueId()
	{
		return uniqueId;
	}
	
	public long getStartTime() 
	{
		return startTime;
	}


	public void setStartTime(long aTime) 
	{
		startTime = aTime;
	}
	
	public long getLastActivityTime() 
	{
		return lastActivityTime;
	}


	public void setLastActivityTime() 
	{
		lastActivityTime = System.currentTimeMillis();
	}

	public long getEndTime() 
	{
		return endTime;
	}


	public void setEndTime(long aTime) 
	{
		endTime = aTime;
	}
	
	/**
	 * endTime stays 0 until setMessageComplete or setEndTime sets it, so before then the result is
	 * the negated start time.
	 */
	@JsonIgnore
	public long getTotalTime() 
	{
		return endTime-startTime;
	}


	
	public int getEventType() 
	{
		return eventType;
	}


	public void setEventType(int aType) 
	{
		eventType = aType;
	}
	
	public Long getUserId() 
	{
		return userId;
	}

	public void setUserId(Long anUserId) 
	{
		userId = anUserId;
	}


	public String getPriorDataFlow() 
	{
		return priorDataFlow;
	}


	public void setPriorDataFlow(String aName) 
	{
		priorDataFlow = aName;
	}


	public String getPriorService() 
	{
		return priorService;
	}


	public void setPriorService(String aServiceName) 
	{
		priorService = aServiceName;
	}

	public boolean isPriorServicePass() {
		return priorServiceStatus;
	}

	public void setPriorServicePass(boolean aFlag) {
		priorServiceStatus = aFlag;
	}

	@JsonIgnore
	public Object getParam(String aKey) 
	{
		return params.get(aKey);
	}
	

	@JsonIgnore
	public void setParam(String aKey, Object aKeyValue) 
	{
		 params.put(aKey, aKeyValue);
	}


	/**
	 * Returns the live map, so changes made through it alter this message.
	 */
	public Map<String, Object> getParams() 
	{
		return params;
	}


	/**
	 * Merges rather than replaces: existing keys that are not in aParams are kept.
	 */
	public void setParams(Map<String, Object> aParams) 
	{
		 params.putAll(aParams);
	}
	
	
	/**
	 * Builds a new list of the keys as they are at call time. The order follows the HashMap and is
	 * not fixed.
	 */
	@JsonIgnore
	public List<String> getParamList() 
	{
		List<String> paramList = new ArrayList<String>();
		for (String key : params.keySet()) {
			paramList.add(key);
		}
		
		return paramList;
	}
	

	public String getCurrentDataFlow() 
	{
		return currentDataFlow;
	}


	public void setCurrentDataFlow(String aName) 
	{
		currentDataFlow = aName;
	}
	
	public String getCurrentService() 
	{
		return currentService;
	}

	/**
	 * The current position always moves to prior first. When the data flow changes, "." plus the
	 * old step plus ";" plus the new flow is appended to the parent step number. From step 3 with
	 * no parent value, entering flow B gives ".3;B", and later leaving B at step 5 for C gives
	 * ".3;B.5;C". aCurrentDataFlow must not be null, since equals is called on it. While no flow
	 * is set yet, any name counts as a change. The pass statuses are not touched here.
	 */
	@JsonIgnore
	public void setCurrent(String aCurrentDataFlow, 
							String aServiceName, 
							int aStepNumber, 
							int aPassStepNumber, 
							int aFailStepNumber, 
							String aJobType,
							String aJobIdentifier)
	{
		priorDataFlow = currentDataFlow;
		priorService = currentService;
		priorStepNumber = currentStepNumber;
		if(!aCurrentDataFlow.equals(currentDataFlow))
		{
			String parentDataStepNumber = getDataFlowParentStepNumber();
			if(parentDataStepNumber == null) parentDataStepNumber = "";
			String newStepNumber =  parentDataStepNumber + "." + currentStepNumber + ";" + aCurrentDataFlow ;
			setDataFlowParent(currentDataFlow);
			setDataFlowParentService(currentService);
			setDataFlowParentStepNumber(newStepNumber);
			
		}
		currentDataFlow = aCurrentDataFlow;
		currentService = aServiceName;
		currentStepNumber = aStepNumber;
		currentPassedStepNumber = aPassStepNumber;
		currentFailedStepNumber = aFailStepNumber;
		jobType = aJobType;
		jobIdentifier = aJobIdentifier;
		
	}
	

	public void setCurrentService(String aServiceName) 
	{
		currentService = aServiceName;
	}

	public boolean isCurrentServicePass() {
		return currentServiceStatus;
	}

	public void setCurrentServicePass(boolean aFlag) {
		currentServiceStatus = aFlag;
	}

	public boolean isMessageComplete() {
		return completeMsg;
	}
	
	/**
	 * endTime is stamped even when the flag is false.
	 */
	public void setMessageComplete(boolean aFlag) {
		completeMsg = aFlag;
		endTime = System.currentTimeMillis();
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Code 0 marks the current service as passed and any other code marks it as failed. Either way
	 * the message is completed, which also sets endTime.
	 */
	public void setErrorCode(int aCode) {
		errorCode = aCode;
		if(errorCode == 0) setCurrentServicePass(true);
		else setCurrentServicePass(false);
		setMessageComplete(true);
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String aMsg) {
		errorMessage = aMsg;
	}
	
	public String getJobIdentifier() 
	{
		return jobIdentifier;
	}
	
	public void setJobIdentifier(String aJobIdentifier) 
	{
		 jobIdentifier = aJobIdentifier;
	}
	
	/**
	 * Falls back to the message's own job identifier when no parent is set.
	 */
	public String getJobIdentifierParent() 
	{
		if(jobIdentifierParent == null) return jobIdentifier;
		else return jobIdentifierParent;
	}
	
	public void setJobIdentifierParent(String aJobIdentifier) 
	{
		 jobIdentifierParent = aJobIdentifier;
	}
	
	public String getJobType() 
	{
		return jobType;
	}
	
	public void setJobType(String aType) 
	{
		 jobType = aType;
	}
	

	public int getPriorStepNumber() 
	{
		return priorStepNumber;
	}


	public void setPriorStepNumber(int aStepNumber) 
	{
		priorStepNumber = aStepNumber;
	}

	
	public int  getCurrentStepNumber() 
	{
		return currentStepNumber;
	}


	public void setCurrentStepNumber(int aStepNumber) 
	{
		currentStepNumber = aStepNumber;
	}
	
	
	public int getCurrentPassedStepNumber() 
	{
		return currentPassedStepNumber;
	}


	public void setCurrentPassedStepNumber(int aStepNumber) 
	{
		currentPassedStepNumber = aStepNumber;
	}

	
	public int getCurrentFailedStepNumber() 
	{
		return currentFailedStepNumber;
	}


	public void setCurrentFailedStepNumber(int aStepNumber) 
	{
		currentFailedStepNumber = aStepNumber;
	}


	/**
	 * The flag picks the branch directly, while the overload below picks it from the current
	 * service status, which setErrorCode sets.
	 */
	@JsonIgnore
	public int getNextStatusStepNumber(boolean aFlag)
	{
		if(aFlag)
			return currentPassedStepNumber;
		else
			return currentFailedStepNumber;
	}
	
	@JsonIgnore
	public int getNextStatusStepNumber()
	{
		if(currentServiceStatus)
			return currentPassedStepNumber;
		else
			return currentFailedStepNumber;
	}
	
	
	@JsonIgnore
	public void setNextStatusStepNumber(boolean aFlag, int aStepNumber)
	{
		if(aFlag)
			currentPassedStepNumber = aStepNumber;
		else
			currentFailedStepNumber = aStepNumber;
	}
	
	
	@JsonIgnore
	public String getDataFlowParent() 
	{
		Object val = getParam(PARAM_PARENT_DATAFLOW);
		if(val != null) return val.toString();
		return null;
	}
	

	@JsonIgnore
	public void setDataFlowParent(String aName) 
	{
		setParam(PARAM_PARENT_DATAFLOW, aName);
	}
	
	@JsonIgnore
	public String getDataFlowParentService() 
	{
		Object val = getParam(PARAM_PARENT_SERVICE);
		if(val != null) return val.toString();
		return null;
	}
	

	@JsonIgnore
	 public void setDataFlowParentService(String aServiceName) 
	 {
		setParam(PARAM_PARENT_SERVICE, aServiceName);
	 }
	
	@JsonIgnore
	 public String getDataFlowParentStepNumber() 
	 {
		Object val = getParam(PARAM_PARENT_STEPNUMBER);
		if(val != null) return val.toString();
		return null;
	 }
	

	@JsonIgnore
	 public void setDataFlowParentStatus( boolean aStatus) 
	 {
		setParam(PARAM_PARENT_STATUS, aStatus);
	 }
	
	
	/**
	 * The stored value is cast to Boolean, so any other type under that key throws
	 * ClassCastException. A missing key reads as false.
	 */
	@JsonIgnore
	 public boolean getDataFlowParentStatus() 
	 {
		Boolean val = (Boolean)getParam(PARAM_PARENT_STATUS);
		if(val != null) return val;
		return false;
	 }
	
	@JsonIgnore
	 public void setDataFlowParentStepNumber(String aStepNumber) 
	 {
		setParam(PARAM_PARENT_STEPNUMBER, aStepNumber);
	 } 

	 @JsonIgnore
	 public void setRoute(boolean aStatus, String aRoute)
	 {
		 if(aStatus) setParam(PARAM_ROUTE_PASS, aRoute);
		 else setParam(PARAM_ROUTE_FAIL, aRoute);
	 }
	 
	 
	 /**
	  * Picks the pass or fail route by the current service status, and falls back to
	  * ROUTE_INPROCESS when no route was set for that branch.
	  */
	 @JsonIgnore
	 public String getRoute()
	 {
		 Object val = null;
		 if(currentServiceStatus) val = getParam(PARAM_ROUTE_PASS);
		 else val = getParam(PARAM_ROUTE_FAIL);
		 
		 if(val == null) return ROUTE_INPROCESS  ;
		 return val.toString() ;
	 }
	
	
	@JsonIgnore
	public int getDefError() {
		return DEF_ERROR_CODE;
	}

	
}
