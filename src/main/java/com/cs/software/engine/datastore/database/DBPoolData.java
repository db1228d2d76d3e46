/*
 * Serializable holder for one connection pool's report: name, type, key and JVM id are fixed by
 * the constructor, while the minimum, maximum and total connection counts are set afterwards and
 * stay 0 until their setters run.
 */
package com.cs.software.engine.datastore.database;

import java.io.Serializable;

/**
 * What a connection pool reports about itself as service data.
 */
public class DBPoolData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	private String key;
	private String jvmId;
	private int minCon;
	private int maxCon;
	private int totalCon;

	public DBPoolData(String aName, String aType, String aKey, String aJvmId) {
		name = aName;
		type = aType;
		key = aKey;
		jvmId = aJvmId;
	}

	public int getMinCon() {
		return minCon;
	}

	public void setMinCon(int aCount) {
		minCon = aCount;
	}

	public int getMaxCon() {
		return maxCon;
	}

	public void setMaxCon(int aCount) {
		maxCon = aCount;
	}

	public void setTotalCon(int aCount) {
		totalCon = aCount;
	}
}
