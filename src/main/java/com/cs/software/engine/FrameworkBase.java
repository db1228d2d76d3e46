package com.cs.software.engine;

import java.io.Serializable;

/**
 * Base of a service running in this JVM: it registers itself with JVMService and carries the data
 * it reports about itself.
 */
public abstract class FrameworkBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a deserialized service has it null and must have it set again before register
	 * or deRegister.
	 */
	protected transient JVMService jvmService;
	protected Object serviceData;

	public Object getServiceData()
	{
		return serviceData;
	}

	public void register()
	{
		jvmService.addService(this);
	}

	public void deRegister()
	{
		jvmService.removeService(this);
	}
}
