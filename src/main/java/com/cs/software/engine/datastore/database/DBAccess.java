package com.cs.software.engine.datastore.database;

/**
 * What a pool knows of the database it reaches: the vendor, read from the first connection made.
 */
public class DBAccess {

	private String vendorName;

	public String getVendorName() {
		return vendorName;
	}

	/**
	 * ConnectionQueue sets it only while it is still null.
	 */
	public void setVendorName(String aVendorName) {
		vendorName = aVendorName;
	}
}
