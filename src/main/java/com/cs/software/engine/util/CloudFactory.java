package com.cs.software.engine.util;

/**
 * Hands out the storage services by name. Only local disk is served: "FileService" is a new
 * FileUtil on every call, so a reader and a writer never share one.
 */
public class CloudFactory {

  public enum CloudTag { LOCAL }

  private static CloudFactory cloudFactory = new CloudFactory();

  public static CloudFactory getInstance() {
    return cloudFactory;
  }

  /**
   * A missing or empty tag means local disk; any other must name a CloudTag.
   */
  public static CloudTag getCloudTag(String aCloudTag) {
    if (aCloudTag == null || aCloudTag.isEmpty()) {
      return CloudTag.LOCAL;
    }
    // Case is ignored, so "local" gives LOCAL; an unknown name throws IllegalArgumentException
    // from valueOf.
    return CloudTag.valueOf(aCloudTag.toUpperCase());
  }

  public Object getCloudService(String aServiceName) throws Exception {
    return getCloudService(CloudTag.LOCAL, aServiceName);
  }

  public Object getCloudService(CloudTag aCloudTag, String aServiceName) throws Exception {
    // The tag is not consulted, so every tag gets the same kind of local FileUtil.
    if ("FileService".equals(aServiceName)) {
      return new FileUtil();
    }
    throw new Exception("Unknown cloud service: " + aServiceName);
  }
}
