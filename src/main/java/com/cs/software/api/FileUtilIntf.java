/*
 * Declares one contract for a stored file: init takes a region object and a credentials profile, a
 * bucket and file name select the file, and content can be saved from a File, a named object or a
 * ConvertibleOutputStream. The file can be read back as bytes, an input stream, a reader or an
 * image, written as string data through a file stream, copied, saved locally, deleted, and finally
 * shut down.
 */
package com.cs.software.api;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;

public interface FileUtilIntf 
{

	public void init(Object aRegion, String aCredentialsProfile) throws Exception;
	
	public Object getRegion();
	
	public String getCredentialsProfile();
	
	public String getBucketName();
	
	public void setBucketName(String aBucketName) throws Exception;
	
	public String getFileName();
	
	public void setFileName(String aFileName);
	
	public String getURI() throws Exception;
	
	public String getTempFilePath();
	
	public long getFileSize();
	
	public void saveFile(File aFile) throws Exception;
	
	public void saveObject(String aObjectName) throws Exception;
	
	/**
	 * Lets a caller pass bytes it has already written: ConvertibleOutputStream.toInputStream reads
	 * straight from the buffer it wrote into, covering only the bytes counted as written, without
	 * copying them.
	 */
	public void saveObject(ConvertibleOutputStream aStream) throws Exception;

	public void initFileStream(String aFileName, String aFilePath, boolean aAppend) throws Exception;

	public void writeFileStream(String aData) throws Exception;
	
	public void closeFileStream() throws Exception;
	
	public byte[] getFileBytes() throws Exception;
	
	public InputStream getInputStream() throws Exception;
	
	public BufferedReader getBufferedReader() throws Exception;
	
	public BufferedImage getBufferedImage() throws Exception;
	
	public void writeBufferedImage(BufferedImage aImage) throws Exception;

	public void saveFileLocal(String aPath) throws Exception;

	public void copyFile(String aSourcePath, String aTargetPath) throws Exception;
	
	public void deleteFile() throws Exception;
	
	public void createDirectory(String aDirectoryPath);

	public void shutdown();
	
	public String getFileExt();
}
