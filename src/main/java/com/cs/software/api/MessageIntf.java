/*
 * Serializable message contract whose getters give a job identifier, an event type, a user id, the
 * prior and current data flow, service, step and pass flag, a step number chosen by a flag, and
 * named parameters.
 */
package com.cs.software.api;

import java.io.Serializable;
import java.util.Map;

public interface MessageIntf extends Serializable
{
	public String getJobIdentifier();

	public int getEventType();

	public Long getUserId();

	public String getPriorDataFlow();

	public String getPriorService();

	public int getPriorStepNumber();

	public boolean isPriorServicePass();

	public String getCurrentDataFlow();

	public String getCurrentService();

	public int getCurrentStepNumber();

	public boolean isCurrentServicePass();

	public int getNextStatusStepNumber(boolean aFlag);

	public Object getParam(String aKey);

	public Map<String, Object> getParams();
}
