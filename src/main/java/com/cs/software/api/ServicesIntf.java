/*
 * Serializable service contract. init hands the service its engine, a worker service and a
 * message. setFunctionParams gives it parameter rows and a pool name. Its run is split into pre,
 * main and post steps. Cloning, reset and shutdown handle the rest of its life, and the template
 * methods fill text from message fields.
 */
package com.cs.software.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface ServicesIntf extends Serializable
{
	public void init(EngineIntf anEngine, ServicesIntf aWorkerService, MessageIntf aMessage) throws Exception;

	public void setFunctionParams(List<Map<String, Object>> aParamList, String aDatabasePoolName) throws Exception;

	public MessageIntf getMessage();

	public void setMessage(MessageIntf aMsg);

	public void runServicePre() throws Exception;

	/**
	 * Unlike the pre and post steps, it declares no checked exception and gives back a message.
	 */
	public MessageIntf runService();

	public void runServicePost() throws Exception;

	public ServicesIntf cloneService() throws Exception;

	public Object getFieldDataFromMsg(MessageIntf aMsg, String aFieldKey) throws Exception;

	public String convertTemplateMessage(MessageIntf aMsg, String aTemplate, List<String> aFields);

	public String convertTemplate(MessageIntf aMsg, String aTemplateParam, String aTemplateFieldParm);

	public void resetService() throws Exception;

	public void shutdown();
}
