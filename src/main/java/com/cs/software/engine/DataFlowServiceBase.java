/*
 * Gives services a shared base. init stores the engine, a worker service and the current message,
 * and setFunctionParams stores a parameter list and a database pool name. The hooks around
 * runService do nothing unless a subclass overrides them, while runService and cloneService are
 * left to subclasses. convertTemplate reads a template and its field list from message params and
 * hands them to the worker service, so init must have run first.
 */
package com.cs.software.engine;

import com.cs.software.api.EngineIntf;
import com.cs.software.api.MessageIntf;
import com.cs.software.api.ServicesIntf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// The sole purpose of this class is to implement a default (base) handler for a various methods of the service
public abstract class DataFlowServiceBase implements ServicesIntf
{
	private static final long serialVersionUID = 5501072078547960859L;
	protected static final Boolean BOOLEAN_FALSE = Boolean.FALSE;
	protected static final Boolean BOOLEAN_TRUE = Boolean.TRUE;
	
	protected EngineIntf engine;
	protected ServicesIntf workerService;
	protected List<Map<String, Object>> paramList;
	protected MessageIntf message;
	protected String databasePoolName;
	
	private String serviceName;
	private String serviceDisplayName;
	
	public String getServiceName() 
	{
		return serviceName;
	}

	public void setServiceName(String aName) 
	{
		serviceName = aName;
	}

	public String getServiceDisplayName() 
	{
		return serviceDisplayName;
	}

	public void setServiceDisplayName(String aName) 
	{
		serviceDisplayName = aName;
	}

	@Override
	public void setFunctionParams(List<Map<String, Object>> aParamList, String aDatabasePoolName) throws Exception 
	{

		// The list object is reused and refilled, but the maps in it are the caller's own objects,
		// not copies. A null aParamList throws NullPointerException after the old entries have
		// been cleared.
		if(paramList != null) paramList.clear();
		else paramList = new ArrayList<Map<String,Object>>();
		paramList.addAll(aParamList);
		databasePoolName = aDatabasePoolName;

	}
	
	@Override
	public void init(EngineIntf anEngine, ServicesIntf aWorkerService, MessageIntf aMessage) throws Exception {

		engine = anEngine;
		workerService = aWorkerService;
		message = aMessage;
	}
	
	
	@Override
	public MessageIntf getMessage() 
	{
		return message;
	}

	@Override
	public void setMessage(MessageIntf aMsg) 
	{
		message = aMsg;
	}
	
	
	@Override
	public  void runServicePre() throws Exception 
	{
		return;
	}
	
	@Override
	abstract public MessageIntf runService();
	
	@Override
	public  void runServicePost() throws Exception 
	{
		return;
	}
	
	
	@Override
	public abstract ServicesIntf cloneService() throws Exception;
	
	/**
	 * Fails by default, so a subclass that needs to read message fields must override it.
	 */
	@Override
	public Object getFieldDataFromMsg(MessageIntf aMsg, String aFieldKey) throws Exception
	{
		throw new Exception("Not implemented for this type of service - in worker service");
	}
	
	
	@Override
	public String convertTemplateMessage(MessageIntf aMsg, 
			String aTemplate, 
			List<String> aFields) 
	{
		return aTemplate;
	}
	
	
	@Override
	public void resetService() throws Exception 
	{
		return;
	}
	
	/**
	 * Both params are cast to String. A field param of "name;amount" gives the worker the list
	 * [name, amount], and split drops trailing empty entries, so "a;b;" gives two fields. When the
	 * field param is null or empty, the template comes back unchanged and workerService is never
	 * used.
	 */
	@Override
	public String convertTemplate(MessageIntf aMsg, String aTemplateParam, String aTemplateFieldParm) 
	{
		String data = (String) aMsg.getParam(aTemplateParam);
		String logFields = (String) aMsg.getParam(aTemplateFieldParm);
		if(logFields != null && !logFields.isEmpty())
		{
			List<String> fieldList = new ArrayList<String>();
			String []fields = logFields.split(";");
			for(int i = 0; i< fields.length; i++)
				fieldList.add(fields[i]);
			data = workerService.convertTemplateMessage(aMsg, data, fieldList);
		}
			
		return data;
	}
	
		
	@Override
	public void shutdown() {
	}	
	
	
	
}
