/*
 * Stores and reads local files, with almost every method acting on the path held in fileName,
 * which callers set before use. Whole-file writes take a File, a String or a
 * ConvertibleOutputStream, and reads return bytes, streams, readers or decoded images. Incremental
 * writing goes through a temp file: initFileStream opens it, writeFileStream appends, and
 * closeFileStream closes it and copies its contents to fileName. region, credentialsProfile and
 * bucketName are only stored and returned.
 */
package com.cs.software.engine.util;

import com.cs.software.api.ConvertibleOutputStream;
import com.cs.software.api.FileUtilIntf;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class FileUtil implements FileUtilIntf {

  private Object region = null;
  /**
   * Set by initFileStream and read by getTempFilePath and closeFileStream; it stays null until
   * initFileStream runs.
   */
  private File tmpFile = null;
  /**
   * fileWriter and writer are shared by the temp-stream methods and saveObject(String); writer
   * wraps fileWriter.
   */
  private FileWriter fileWriter = null;
  private BufferedWriter writer = null;

  private String credentialsProfile = null;
  private String bucketName =null;
  private String fileName = null;



  /**
   * Starts with region and credentialsProfile null; a failure from init is printed, not thrown.
   */
  public FileUtil() {
    try {
      init(null, null);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }
  public void init(Object aRegion, String aCredentialsProfile)throws Exception {
    region = aRegion;
    credentialsProfile = aCredentialsProfile;
  }
  public Object getRegion() {
    return region;
  }
  public String getCredentialsProfile() {
    return credentialsProfile;
  }
  public String getBucketName(){
    return bucketName;
  }
  public void setBucketName(String aBucketName) throws Exception{
    bucketName = aBucketName;
  }
  public String getFileName(){
    return fileName;
  }
  public void setFileName(String aFileName){
    fileName = aFileName;
  }


  /**
   * Replaces the contents of fileName with aFile's bytes in 1024-byte chunks; any failure is
   * printed and rethrown wrapped.
   */
  public void saveFile(File aFile) throws Exception{
    try (FileInputStream fim = new FileInputStream(aFile);
        FileOutputStream fos = new FileOutputStream(new File(fileName))) {
      byte[] read_buf = new byte[1024];
      int read_len = 0;
      // read returns -1 at end of file, which ends the loop.
      while ((read_len = fim.read(read_buf)) > 0) {
        fos.write(read_buf, 0, read_len);
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println(e.getMessage());
      throw new Exception(e);
    }

  }
  /**
   * Overwrites fileName with aData as text and leaves fileWriter set but closed through the
   * wrapping writer, also when the write fails.
   */
  public void saveObject(String aData) throws Exception{
    fileWriter = new
    FileWriter(fileName);
    writer = new
    BufferedWriter(fileWriter);
    try {
      writer.write(aData);
      writer.flush();
    } finally {
      writer.close();
      writer = null;
    }
  }
  public void saveObject(ConvertibleOutputStream aStream) throws Exception{
    try {
      // aStream is turned into an InputStream first, then copied to fileName in the same chunked
      // loop as saveFile.
      InputStream stream = aStream.toInputStream();
      try (FileOutputStream fos = new FileOutputStream(new File(fileName))) {
      byte[] read_buf = new byte[1024];
      int read_len = 0;
      while ((read_len = stream.read(read_buf)) > 0) {
        fos.write(read_buf, 0, read_len);
      }
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println(e.getMessage());
      throw new Exception(e);
    }

  }

  public String getTempFilePath(){
    if (tmpFile !=null){
      return tmpFile.getPath();
    }
    return null;
  }


  public void initFileStream(String aTmpFileName, String anExtension,boolean aDeleteOnExit) throws Exception{
    // createTempFile puts an empty file in the default temp directory; a prefix under three
    // characters throws, and a null extension gives ".tmp".
    tmpFile = File.createTempFile(aTmpFileName, anExtension);
    if (aDeleteOnExit){
      tmpFile.deleteOnExit();
    }
    fileWriter = new
    FileWriter(tmpFile);
    writer = new
    BufferedWriter(fileWriter);
  }

  /**
   * Flushing on every call keeps the temp file current with all data written so far;
   * initFileStream must run first so writer exists.
   */
  public void writeFileStream(String aData) throws Exception{
    writer.write(aData);
    writer.flush();
  }
  public void closeFileStream() throws Exception{
    if (writer != null){
      writer.flush();
      // Closing the BufferedWriter also closes fileWriter, so the second close below does nothing
      // harmful.
      writer.close();
      writer = null;
    }
    if (fileWriter != null){
      fileWriter.close();
      fileWriter = null;
    }
    // fileName is swapped to the temp path so copyFile reads the temp file and writes to the saved
    // target, then restored; for /tmp/abc123.txt and out.txt the bytes go to out.txt, and equal
    // paths copy nothing.
    String saveFileName = fileName;
    if (!tmpFile.getPath().equals(saveFileName)){
      fileName = tmpFile.getPath();
      copyFile(bucketName,saveFileName);
      fileName = saveFileName;
    }
  }


  public byte[] getFileBytes() throws Exception{
	  	 // The file's own bytes, as they are on disk.
	  	 try (FileInputStream fileInputStream = new FileInputStream(fileName)) {
	  		    // Loads the whole file into memory in one array.
	  		    return fileInputStream.readAllBytes();
	  		  } catch(Exception e) {
	  		    System.err.println(e.getMessage());
	  		    e.printStackTrace();
	  		    throw new Exception(e);
	  		  }
    }
  /**
   * The caller owns the returned stream and must close it.
   */
  public InputStream getInputStream() throws Exception{
    FileInputStream  fileInputStream = new FileInputStream(fileName);
    return fileInputStream;
  }
  public BufferedReader getBufferedReader() throws Exception{
	 try{
	    // FileReader decodes with the platform default charset; the caller closes the reader.
	    FileReader  fileReader = new FileReader(fileName);
	    BufferedReader bufferedReader = new BufferedReader(fileReader);
	    return bufferedReader;
	  } catch(Exception e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	    throw new Exception(e);
	  }
  }
  public String getURI() throws Exception{
    // Returns the plain path, not a file: URI.
    return fileName;
  }
  public BufferedImage getBufferedImage() throws Exception{
    File inputFile = new File(fileName);
    // ImageIO.read returns null when no installed reader recognises the file.
    BufferedImage bufferedImage = ImageIO.read(inputFile);
    return bufferedImage;
  }
  public void writeBufferedImage(BufferedImage aBufferedImage)throws Exception{
    // The format name comes from the file extension; ImageIO.write returns false without writing
    // when no writer matches it, and that is an error here.
    if (!ImageIO.write(aBufferedImage, getFileExt(), new File(fileName))) {
      throw new Exception("No image writer for file: " + fileName);
    }
  }

  public long getFileSize(){
	  try{
		  File file = new File(fileName);
		  // File.length gives 0 for a missing file, so 0 does not tell missing from empty.
		  return file.length();
	  } catch(Exception e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	  }
    return 0;
  }
  public void saveFileLocal(String aNewPath)throws Exception{
	  // Copies fileName to aNewPath and leaves fileName unchanged.
	  try (FileInputStream fim = new FileInputStream(new File(fileName));
		  FileOutputStream fos = new FileOutputStream(new File(aNewPath))) {
		  byte[] read_buf = new byte[1024];
		  int read_len = 0;
		  while ((read_len = fim.read(read_buf)) > 0) {
			  fos.write(read_buf, 0, read_len);
		  }
	  } catch(Exception e) {
		  System.err.println(e.getMessage());
		  e.printStackTrace();
		  throw new Exception(e);
	  }
  }
  public void copyFile(String aToBucketName,String aToFileName)throws Exception{
	  try (FileInputStream fim = new FileInputStream(new File(fileName));
		  FileOutputStream fos = new FileOutputStream(new File(aToFileName))) {
		  byte[] read_buf = new byte[1024];
		  int read_len = 0;
		  while ((read_len = fim.read(read_buf)) > 0) {
			  fos.write(read_buf, 0, read_len);
		  }
	  } catch(Exception e) {
		  System.err.println(e.getMessage());
		  e.printStackTrace();
		  throw new Exception(e);
	  }
  }
  public void deleteFile()throws Exception{
	  try{
		  File file = new File(fileName);
		  // File.delete signals failure by returning false rather than throwing, so a missing file
		  // finishes without error.
		  file.delete();
	  } catch(Exception e) {
		  System.err.println(e.getMessage());
		  e.printStackTrace();
		  throw new Exception(e);
	  }
  }

  public void shutdown(){

  }
  public void createDirectory(String aDirectoryName){
        File theDir = new File(aDirectoryName);

        // if the directory does not exist, create it
        if (!theDir.exists()) {
            // mkdir creates only the last path element and fails when a parent is missing.
            theDir.mkdir();
        }
  }
  public String getFileExt(){
    String strValue = new String();
    int iStart      =0;
    int iEnd        =0;


    //--------------------------------------------------
    // Get the Start and End of the file name...
    //--------------------------------------------------


    if ( fileName == null )
    {
      return null;
    }
    // For "photo.png" the last dot is at 5, so iStart is 6 and "png" is taken; with no dot iStart
    // is 0.
    iStart = fileName.lastIndexOf('.') + 1;
    iEnd   = fileName.length();

    strValue = fileName.substring(iStart, iEnd);


    // A dot at index 0, as in ".bashrc", or no dot at all gives "", and "name." also gives ""
    // since the substring is empty.
    if (fileName.lastIndexOf('.') > 0 )
    {
      return strValue;
    }
    else
    {
      return "";
    }

  }



}
