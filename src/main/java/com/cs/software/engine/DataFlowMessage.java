/*
 * Extends Message with accessors that keep data-flow routing values as entries in the inherited
 * params map, so they move with that map when a message is copied: the queue id, the workflow and
 * reason code ids for the passed and failed outcomes, the parent workflow id and the user group.
 * Passed and forked status are plain fields instead. resetMessage clears both kinds before a
 * message is reused, and getDefError supplies the default error code.
 */
package com.cs.software.engine;

import com.cs.software.api.MessageIntf;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class DataFlowMessage extends Message 
{
	/**
	 * Same value as the default error code in Message, and returned by getDefError.
	 */
	private static final int DEF_ERROR_CODE = -9119;
	private static final long serialVersionUID = 8477396279457918512L;
	
	public static final String DF_ENGINE = "__Engine";
	public static final String DF_WORKFLOW_ID = "__Workflow Id";
	public static final String DF_FAILEDWORKFLOW_ID = "__Failed Workflow Id";
	public static final String DF_REASONCODE_ID = "__Reason Code Id";
	public static final String DF_FAILEDREASONCODE_ID = "__Failed Reason Code Id";
	public static final String DF_PARENT_WORKFLOW_ID = "__Parent Workflow Id";
	
	public static final String DF_RECORD_KEY = "__Record Key";
	public static final String DF_RECORD_CRUD = "__Record CRUD";
	public static final String DF_RECORD_TYPE = "__Record Type";
	public static final String DF_PAYLOAD_TYPE = "__Payload Type";
	public static final String DF_PAYLOAD = "__Payload";
	
	public static final String DF_DATAFLOWID = "__Data Flow ID";
	public static final String DF_DATAFLOWID_PARENT = "__Parent Data Flow ID";
	public static final String DF_DATAFLOWSERVICEID = "__DF Service ID";
	public static final String DF_DATAFLOWSERVICEID_PARENT = "__Parent DF Service ID";
	
	public static final String DF_FIRMID = "__Firm ID";
	public static final String DF_COMPANYID = "__Company ID";
	
	public static final String DF_LINKTYPE = "__Link Type";
	public static final String DF_LINKKEY = "__Link Key";
	
	public static final String PAYLOAD_TYPE_OBJECT = "Object";
	public static final String PAYLOAD_TYPE_STRING = "String";
	public static final String PAYLOAD_TYPE_TABLEINFO = "Table Info";
	public static final String PAYLOAD_TYPE_MAP = "Map";
	public static final String PAYLOAD_TYPE_JSON_MAP = "JSON Map";
	public static final String PAYLOAD_TYPE_SCHEMA_DATA = "Schema Data";
	
	public static final String PAYLOAD_FIELD_OBJECT = "Object";
	

	public static final String DF_QUEUEID = "Queue Id";
	public static final String DF_USERGROUP = "User Group";


	public static final String TYPE_FORK_JOIN = "FJ";
	public static final String TYPE_FORK_JOIN_XOR = "FJX";
	public static final String TYPE_MANUAL = "M";
	public static final String TYPE_SYSTEM = "S";
	public static final String TYPE_TIMER = "T";
	
	/**
	 * These are fields rather than params, so the copy constructor, which only calls the Message
	 * constructor, does not carry them to the new message.
	 */
	private boolean passedStatus;
	private boolean forkStatus;
	

	public DataFlowMessage() {}
	
	public DataFlowMessage(MessageIntf aSrcMsg, boolean aForward) {
		super(aSrcMsg, aForward);
	}


	
	
	/**
	 * Setting a key to null leaves the key in the params map with a null value, so the cleared
	 * keys still show up in getParams and getParamList. The failed reason code is written directly
	 * because setDataFlowReasonCodeId only sets the passed key.
	 */
	@JsonIgnore
	public void resetMessage() {
		setDataFlowQueueId(null);
		// Both the passed and the failed workflow ids and reason codes are cleared.
		setDataFlowWorkflowId(true, null);
		setDataFlowWorkflowId(false, null);
		setDataFlowReasonCodeId(null);
		setParam(DF_FAILEDREASONCODE_ID, null);
		setDataFlowParentWorkflowId(null);
		setDataFlowUserGroup(null);
		setPassedStatus(false);
		setForkedStatus(false);
	}
	
	@JsonIgnore
	public String getDataFlowQueueId() {
		Object val = getParam(DF_QUEUEID);
		if(val != null) return val.toString();
		return null;
	}
	

	@JsonIgnore
	public void setDataFlowQueueId(String anId) {
		setParam(DF_QUEUEID, anId);
	}
	
	/**
	 * The setter stores a String, so a stored value usually goes through Long.valueOf: "42"
	 * becomes 42L, while a non-numeric string throws NumberFormatException. A Long stored directly
	 * is returned as it is.
	 */
	@JsonIgnore
	public Long getDataFlowWorkflowId(boolean aPassedFlag) {
		Object val = null;
		if(aPassedFlag)	val = getParam(DF_WORKFLOW_ID);
		else val = getParam(DF_FAILEDWORKFLOW_ID);
		if(val != null)  {
			if(val instanceof Long) return (Long)val;
			return Long.valueOf(val.toString());
		}
		return null;
	}
	
	@JsonIgnore
	public void setDataFlowWorkflowId(boolean aPassedFlag, String anId) {
		if(aPassedFlag) setParam(DF_WORKFLOW_ID, anId);
		else setParam(DF_FAILEDWORKFLOW_ID, anId);
	}
	
	/**
	 * Parses the same way as getDataFlowWorkflowId, with the flag choosing the passed or the
	 * failed reason code key.
	 */
	@JsonIgnore
	public Long getDataFlowReasonCodeId(boolean aPassedFlag) {
		Object val = null;
		if(aPassedFlag) val = getParam(DF_REASONCODE_ID);
		else val = getParam(DF_FAILEDREASONCODE_ID);
		if(val != null) {
			if(val instanceof Long) return (Long)val;
			return Long.valueOf(val.toString());
		}
		return null;
	}
	
	@JsonIgnore
	public void setDataFlowReasonCodeId(String anId) {
		setParam(DF_REASONCODE_ID, anId);
	}
	
	@JsonIgnore
	public Long getDataFlowParentWorkflowId() {
		Object val = getParam(DF_PARENT_WORKFLOW_ID);
		if(val != null) {
			if(val instanceof Long) return (Long)val;
			return Long.valueOf(val.toString());
		}
		return null;	
	}
	
	/**
	 * Stores a Long, so the getter returns it through the instanceof branch without parsing.
	 */
	@JsonIgnore
	public void setDataFlowParentWorkflowId(Long anId) {
		setParam(DF_PARENT_WORKFLOW_ID, anId);
	}
	
	@JsonIgnore
	public String getDataFlowUserGroup() {
		Object val = getParam(DF_USERGROUP);
		if(val != null) return val.toString();
		return null;
	}

	@JsonIgnore
	public void setDataFlowUserGroup(String aGroup) {
		setParam(DF_USERGROUP, aGroup);
	}
	
	
	public boolean isPassedStatus() {
		return passedStatus;
	}
	
	public void setPassedStatus(boolean aFlag) {
		passedStatus = aFlag;
	}
	
	public boolean isForkedStatus() {
		return forkStatus;
	}
	
	public void setForkedStatus(boolean aFlag) {
		forkStatus = aFlag;
	}
	
	
	@Override
	@JsonIgnore
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
