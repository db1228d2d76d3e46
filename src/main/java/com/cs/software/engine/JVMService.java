/*
 * Keeps one lazily made instance per JVM. It holds the runtime name as the JVM id and a list of
 * the FrameworkBase services that register and deRegister add and remove.
 */
package com.cs.software.engine;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One per JVM: its id and the list of services running in it.
 */
public class JVMService
{
	private static JVMService jvmService;

	private String jvmId = ManagementFactory.getRuntimeMXBean().getName();
	/**
	 * Copy-on-write, so services can register from several threads without locking. remove drops
	 * the first equal entry.
	 */
	private List<FrameworkBase> services = new CopyOnWriteArrayList<FrameworkBase>();

	/**
	 * Synchronized so two threads calling first at once cannot build two instances.
	 */
	public static synchronized JVMService getInstance()
	{
		if (jvmService == null)
		{
			jvmService = new JVMService();
		}
		return jvmService;
	}

	public String getJvmId()
	{
		return jvmId;
	}

	public void addService(FrameworkBase aService)
	{
		services.add(aService);
	}

	public void removeService(FrameworkBase aService)
	{
		services.remove(aService);
	}
}
