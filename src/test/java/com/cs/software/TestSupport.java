/*
 * Helpers shared by the tests: database settings for the "test" pool, a connected DataStoreUtil,
 * per-test copies of the example configs aimed at a temporary output directory, input files, a
 * one-call run of DataProcess, and query results as row maps. config and run go together: config
 * writes the changed file into the test's directory and returns the path that run takes.
 */
package com.cs.software;

import com.cs.software.engine.dataprocess.DataProcess;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.DataView;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test settings (the database from -Ddb.* with this machine's defaults), configs made from the
 * README's examples, and runs of the program's start.
 */
public class TestSupport {

  public static final String POOL = "test";

  /**
   * These are the keys connect hands to connectToDB and config writes as databaseMap; every value
   * except the driver class comes from a -Ddb.* system property or its default.
   */
  public static Map<String, String> databaseMap(String aPoolName) {
    Map<String, String> db = new HashMap<>();
    db.put("PoolName", aPoolName);
    db.put("DatabaseClassName", "org.mariadb.jdbc.Driver");
    db.put("IPAddr", System.getProperty("db.host", "127.0.0.1"));
    db.put("PortNumber", System.getProperty("db.port", "3306"));
    db.put("User", System.getProperty("db.user", "root"));
    db.put("Password", System.getProperty("db.password", ""));
    db.put("DatabaseName", System.getProperty("db.name", "test"));
    return db;
  }

  public static DataStoreUtil connect() throws Exception {
    DataStoreUtil dataStore = new DataStoreUtil();
    dataStore.connectToDB(databaseMap(POOL));
    return dataStore;
  }

  /**
   * examples/config-<name>.json with the given output settings added and, unless it skips the
   * database, the test database.
   */
  @SuppressWarnings("unchecked")
  public static Path config(Path aDir, String aName, String... anOutputKeyValues) throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    Map<String, Object> config = mapper.readValue(Path.of("examples", "config-" + aName + ".json").toFile(), Map.class);
    Map<String, String> output = (Map<String, String>) config.get("outputMap");
    output.put("OutputDir", aDir.toString());
    // Extra settings come as key and value pairs, e.g. "BulkRows", "2" sets BulkRows to "2"; an
    // odd count reads past the end of the array and throws.
    for (int i = 0; i < anOutputKeyValues.length; i += 2) {
      output.put(anOutputKeyValues[i], anOutputKeyValues[i + 1]);
    }
    // Only configs that already have a databaseMap get the test database, so file-only examples
    // stay off it.
    if (config.containsKey("databaseMap")) {
      config.put("databaseMap", databaseMap(POOL));
    }
    // Written under the example's name inside aDir, so a second call in the same test overwrites
    // the first copy.
    Path file = aDir.resolve("config-" + aName + ".json");
    mapper.writeValue(file.toFile(), config);
    return file;
  }

  public static Path write(Path aDir, String aName, String... aLines) throws Exception {
    return Files.write(aDir.resolve(aName), Arrays.asList(aLines));
  }

  public static void run(Path aConfig, String aTemplate, Object anInput) throws Exception {
    // A null input stays null; a Path or a String is passed on as its text.
    new DataProcess(aConfig.toString(), aTemplate, anInput == null ? null : anInput.toString()).process();
  }

  public static List<Map<String, Object>> rows(DataStoreUtil aDataStore, String aSql, Object... aParams) throws Exception {
    // The params are copied into a mutable list, and each row of the view is collected by index as
    // a map.
    DataView view = aDataStore.getData("TEST_ROWS", aSql, new ArrayList<>(Arrays.asList(aParams)));
    List<Map<String, Object>> rows = new ArrayList<>();
    for (int i = 0; i < view.getRowCount(); i++) {
      rows.add(view.getDataMap(i));
    }
    return rows;
  }
}
