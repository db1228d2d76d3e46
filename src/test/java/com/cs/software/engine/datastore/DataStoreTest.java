/*
 * Integration tests that run the data store against a live MariaDB database, both by calling
 * DataStoreUtil directly and by running templates through TestSupport.run with a CSV file or an
 * SQL query as input. One static DataStoreUtil is opened in connect before any test and is shared
 * by the tests. connect first deletes lookup groups whose names start with the prefixes the tests
 * use and empties w_plain, so a rerun begins without rows left from an earlier run. Each test
 * works under its own GROUPNAME prefix and reads its results back through groupNames or
 * TestSupport.rows.
 */
package com.cs.software.engine.datastore;

import static com.cs.software.TestSupport.config;
import static com.cs.software.TestSupport.databaseMap;
import static com.cs.software.TestSupport.rows;
import static com.cs.software.TestSupport.run;
import static com.cs.software.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cs.software.TestSupport;
import com.cs.software.api.StringEncryptionIntf;
import com.cs.software.engine.datastore.database.ConnectionPool;
import com.cs.software.engine.datastore.database.DBAccess;
import com.cs.software.engine.datastore.database.JDCConnection;
import com.cs.software.engine.match.convert.ConvertSql;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataStoreTest {

  /**
   * Folder of templates used only by these tests; the shared templates are read from examples/
   * instead.
   */
  private static final String RES = "src/test/resources/datastore/";
  /**
   * Set once in connect. The batch test opens its own connection rather than using this one.
   */
  private static DataStoreUtil dataStore;

  @TempDir
  Path dir;

  /** The caller's decryption class that connectToDB is named: the password is stored as "enc:" + password. */
  public static class PrefixDecryption implements StringEncryptionIntf {
    /**
     * Drops the first four characters, which is the length of "enc:", so "enc:pw" becomes "pw".
     */
    public String decryptString(String aText) {
      return aText.substring(4);
    }
  }

  @BeforeAll
  static void connect() throws Exception {
    dataStore = TestSupport.connect();
    // In SQL the pattern is B\_%, so the underscore matches only a literal underscore rather than
    // any one character: B_000 is removed but a name like BX is not. SQL% has no underscore, so it
    // also covers the SQLR_ and SQLF_ groups.
    dataStore.doSql("DELETE FROM cs_setup_lookupgroup WHERE GROUPNAME LIKE 'B\\_%' OR GROUPNAME LIKE 'F\\_%' OR GROUPNAME LIKE 'SQL%' OR GROUPNAME LIKE 'SAVE%' OR GROUPNAME LIKE 'W\\_%'", null);
    // w_plain is created if it is missing, so two-tables.json has a second table to write to. It
    // is then emptied, so the single row read back later is the one that test wrote.
    dataStore.doSql("CREATE TABLE IF NOT EXISTS w_plain (PLAINID BIGINT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR(64))", null);
    dataStore.doSql("DELETE FROM w_plain", null);
  }

  /**
   * With no LOOKUPGROUPID in the map, SaveData inserts a new row as user 1. The key it writes back
   * into the map is not used here.
   */
  private void addGroup(String aName, String aDescription) throws Exception {
    Map<String, Object> row = new HashMap<>();
    row.put("GROUPNAME", aName);
    row.put("DESCRIPTION", aDescription);
    dataStore.SaveData("cs_setup_lookupgroup", row, 1L);
  }

  /**
   * aLike must escape its own underscore. Names come back sorted, so assertions can compare them
   * as ordered lists.
   */
  private List<Object> groupNames(String aLike) throws Exception {
    List<Object> names = new ArrayList<>();
    for (Map<String, Object> row : rows(dataStore, "SELECT GROUPNAME FROM cs_setup_lookupgroup WHERE GROUPNAME LIKE ? ORDER BY GROUPNAME", aLike)) {
      names.add(row.get("GROUPNAME"));
    }
    return names;
  }

  @Test
  void csvLoadsIntoTableInBatches() throws Exception {
    // The header is followed by 240 data rows, two per group with different codes. The count of
    // 120 then shows that a group's second line adds no second group row.
    List<String> lines = new ArrayList<>(List.of("Group,Code"));
    for (int i = 0; i < 120; i++) {
      // Names are zero-padded to three digits, so B_119 is the highest name in the group.
      lines.add(String.format("B_%03d,C%d", i, i));
      lines.add(String.format("B_%03d,D%d", i, i));
    }
    Path csv = Files.write(dir.resolve("groups.csv"), lines);
    run(config(dir, "database"), "examples/template-database.json", csv);
    List<Object> names = groupNames("B\\_%");
    assertEquals(120, names.size());
    // The expected description is "Group " followed by the group name, checked on the last row
    // loaded.
    assertEquals("Group B_119", rows(dataStore, "SELECT DESCRIPTION FROM cs_setup_lookupgroup WHERE GROUPNAME = 'B_119'").get(0).get("DESCRIPTION"));
  }

  @Test
  void failedRowIsNotSavedAndLaterRowsAre() throws Exception {
    // In F_BAD the Count is "x" instead of a number. The expected list shows that this one row is
    // dropped while F_2, F_3 and F_4 after it are still saved.
    Path csv = write(dir, "rows.csv", "Group,Count", "F_1,1", "F_BAD,x", "F_2,2", "F_3,3", "F_4,4");
    run(config(dir, "database"), RES + "failed-row.json", csv);
    assertEquals(List.of("F_1", "F_2", "F_3", "F_4"), groupNames("F\\_%"));
  }

  @Test
  void sqlRowsAreReadAsInput() throws Exception {
    // B is inserted before A, so finding SQLR_A first in groups.json shows that the output does
    // not just follow insertion order.
    addGroup("SQLR_B", "Beta");
    addGroup("SQLR_A", "Alpha");
    run(config(dir, "sql"), "examples/template-sql.json", null);
    String json = Files.readString(dir.resolve("groups.json"));
    int first = json.indexOf("{\"name\" : \"SQLR_A\", \"desc\" : \"Alpha\"}");
    // indexOf returns -1 when an entry is absent, so the check fails if either entry is missing.
    // It also requires SQLR_A to come after at least one character of the file.
    assertTrue(first > 0 && first < json.indexOf("{\"name\" : \"SQLR_B\", \"desc\" : \"Beta\"}"), json);
  }

  @Test
  void sqlDefaultsConversionsMapsAndValidationsReadRealRows() throws Exception {
    addGroup("SQLF_A", "Alpha");
    // The generated key is read back so it can be compared with the ID attribute produced by the
    // template.
    Object id = rows(dataStore, "SELECT LOOKUPGROUPID FROM cs_setup_lookupgroup WHERE GROUPNAME = 'SQLF_A'").get(0).get("LOOKUPGROUPID");
    Path csv = write(dir, "sql.csv", "Group", "SQLF_A", "SQLF_X");
    // Overrides the writer to XML and names the output "sql", so the result is written to sql.xml.
    run(config(dir, "database", "WriterClass", "com.cs.software.engine.dataprocess.writer.DataProcessXML", "OutputFileName", "sql"), RES + "sql-rules.json", csv);
    String xml = Files.readString(dir.resolve("sql.xml"));
    assertTrue(xml.contains("<Row GROUP=\"SQLF_A\" DESC=\"Alpha\" ID=\"" + id + "\" MAPPED=\"Alpha\"/>"), xml);
    // SQLF_X has no row in the table. Its DESC is empty, its ID and MAPPED fall back to the input
    // value, and the row is written inside an XML comment followed by a RowErrors element.
    assertTrue(xml.contains("<!--\n   <Row GROUP=\"SQLF_X\" DESC=\"\" ID=\"SQLF_X\" MAPPED=\"SQLF_X\"/>\n   <RowErrors  GROUP=\"Validation failure\">"), xml);
  }

  @Test
  void saveDataInsertsUpdatesAndDeletesOneRow() throws Exception {
    assertEquals("LOOKUPGROUPID", dataStore.getPrimaryKeyFieldName("cs_setup_lookupgroup"));
    assertEquals("MariaDB", dataStore.getVendorName());
    Map<String, Object> row = new HashMap<>();
    row.put("GROUPNAME", "SAVE_ONE");
    row.put("DESCRIPTION", "one");
    // A key that is not a column of the table is expected to be left out of the insert instead of
    // making it fail.
    row.put("NOT_A_COLUMN", "left out");
    dataStore.SaveData("cs_setup_lookupgroup", row, 7L);
    // SaveData writes the generated key back into the map. The update and the delete below reuse
    // this same map, so they act on this row.
    Object id = row.get("LOOKUPGROUPID");
    String select = "SELECT DESCRIPTION, ACTIVEFLAG, CREATEDBY FROM cs_setup_lookupgroup WHERE LOOKUPGROUPID = ?";
    Map<String, Object> saved = rows(dataStore, select, id).get(0);
    assertEquals("one", saved.get("DESCRIPTION"));
    // ACTIVEFLAG was never set, so true is the default the insert applies. CREATEDBY holds the
    // user id 7 that was passed to SaveData.
    assertEquals(true, saved.get("ACTIVEFLAG"));
    // The numeric type the driver returns is not fixed, so the value is compared through
    // longValue.
    assertEquals(7L, ((Number) saved.get("CREATEDBY")).longValue());

    row.put("DESCRIPTION", "two");
    dataStore.SaveData("cs_setup_lookupgroup", row, 7L);
    assertEquals("two", rows(dataStore, select, id).get(0).get("DESCRIPTION"));
    Map<String, Object> audit = new HashMap<>(Map.of("TABLENAME", "cs_setup_lookupgroup", "PRIMARYID", id, "FIELDNAME", "DESCRIPTION",
        "VALUE_OLD", "one", "VALUE_NEW", "two", "ACTION", "Update"));
    dataStore.SaveAuditData(audit, 7L);
    assertEquals("two", rows(dataStore, "SELECT VALUE_NEW FROM cs_security_dataaudit WHERE PRIMARYID = ? AND TABLENAME = 'cs_setup_lookupgroup'", id).get(0).get("VALUE_NEW"));

    // With the _DeleteRecord flag set, the next SaveData call removes the row by its key instead
    // of updating it.
    row.put("_DeleteRecord", "true");
    dataStore.SaveData("cs_setup_lookupgroup", row, 7L);
    assertTrue(rows(dataStore, select, id).isEmpty());
  }

  @Test
  void failedBatchIsRolledBackAndLaterSavesCommit() throws Exception {
    // A separate connection is opened, so the failing batch and the save after it use the same
    // connection, apart from the shared one.
    DataStoreUtil batch = TestSupport.connect();
    Map<String, Object> noName = new HashMap<>();
    // The null is added with put because Map.of rejects null values. This second row is the one
    // that makes the batch fail.
    noName.put("GROUPNAME", null);
    List<Map<String, Object>> list = List.of(new HashMap<>(Map.of("GROUPNAME", "SAVE_BATCH_1")), noName);
    assertThrows(Exception.class, () -> batch.SaveDataList("cs_setup_lookupgroup", list, 1L));
    batch.SaveData("cs_setup_lookupgroup", new HashMap<>(Map.of("GROUPNAME", "SAVE_BATCH_2")), 1L);
    // SAVE_BATCH_1 is missing, which shows the first row of the failed list was not kept.
    // SAVE_BATCH_2 is present, which shows the same connection still commits afterwards.
    assertEquals(List.of("SAVE_BATCH_2"), groupNames("SAVE\\_BATCH%"));
  }

  @Test
  void convertSqlLooksUpTheValueItConverts() throws Exception {
    addGroup("SAVE_CONV_A", "first");
    addGroup("SAVE_CONV_B", "second");
    ConvertSql convert = new ConvertSql();
    // The one query parameter is $F{Group}. The assertions show that doFunction binds the value it
    // is given, so each call returns that group's DESCRIPTION.
    convert.runFieldSql("CONV", "SELECT DESCRIPTION FROM cs_setup_lookupgroup WHERE GROUPNAME = ?", List.of("$F{Group}"));
    assertEquals("first", convert.doFunction("SAVE_CONV_A", null));
    assertEquals("second", convert.doFunction("SAVE_CONV_B", null));
  }

  @Test
  void writersSaveEachRowToItsOwnTableAndNameOnlyTheFile() throws Exception {
    // COLOR and SIZE each appear twice, yet only two groups are expected.
    Path csv = write(dir, "groups.csv", "Group,Code", "W_COLOR,RED", "W_SIZE,S", "W_COLOR,BLUE", "W_SIZE,L");
    run(config(dir, "database"), "examples/template-database.json", csv);
    assertEquals(List.of("W_COLOR", "W_SIZE"), groupNames("W\\_%"));
    // With the datastore writer, two-tables.json saves the one input row to cs_setup_lookupgroup
    // and also to w_plain.
    run(config(dir, "datastore"), RES + "two-tables.json", write(dir, "plain.csv", "Group,Code", "W_STORE,PLAIN"));
    assertEquals(List.of("W_COLOR", "W_SIZE", "W_STORE"), groupNames("W\\_%"));
    assertEquals("PLAIN", rows(dataStore, "SELECT NAME FROM w_plain").get(0).get("NAME"));

    Path out = Files.createDirectories(dir.resolve("out dir"));
    // Empty Group and Code make the only row fail its required-field checks.
    Path missing = write(dir, "missing.csv", "Group,Code,Description,Amount,Start Date", ",,none,1,01/15/2026");
    TimeZone zone = TimeZone.getDefault();
    int hour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
    // Chooses an offset that puts local time just after midnight. For example, 05:xx UTC gives
    // offset -5 and 20:xx UTC gives +4, and both make the local hour 00. The file-name patterns
    // below expect that 00, which a 12-hour clock would show as 12.
    TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(hour <= 12 ? -hour : 24 - hour)));
    try {
      run(config(dir, "json", "OutputDir", out.toString(), "OutputFileName", "USE_DEFAULT"), "examples/template.json", missing);
      run(config(dir, "json", "OutputDir", out.toString(), "OutputFileName", "USE_DEFAULT", "WriterClass",
          "com.cs.software.engine.dataprocess.writer.DataProcessXML"), "examples/template.json", missing);
    } finally {
      // The default time zone is JVM-wide, so it is restored even when a run throws.
      TimeZone.setDefault(zone);
    }
    // Sorting puts the .json file before the .xml file.
    List<Path> files = Files.list(out).sorted().collect(Collectors.toList());
    assertEquals(2, files.size(), files.toString());
    // The pattern checks only the generated file name. The directory, whose name contains a space,
    // is passed separately as OutputDir.
    assertTrue(files.get(0).getFileName().toString().matches("lookup_\\d{8}_00\\d{4}\\.json"), files.toString());
    assertTrue(files.get(1).getFileName().toString().matches("lookup_\\d{8}_00\\d{4}\\.xml"), files.toString());
    String json = Files.readString(files.get(0));
    // Both required-field failures appear in one message, each preceded by a space.
    assertTrue(json.contains("\"ERRORMSG\" : \" GROUPNAME=Is Required CODE=Is Required\""), json);
  }

  @Test
  void saveDataDefaultsActiveFlagOnInsertOnly() throws Exception {
    // ACTIVEFLAG is set to false on the insert, so any default must not replace it.
    Map<String, Object> row = new HashMap<>(Map.of("GROUPNAME", "SAVE_OFF", "ACTIVEFLAG", false));
    dataStore.SaveData("cs_setup_lookupgroup", row, 1L);
    Object id = row.get("LOOKUPGROUPID");
    // The update map has no ACTIVEFLAG. The flag staying false shows that the default is applied
    // only on insert.
    dataStore.SaveData("cs_setup_lookupgroup", new HashMap<>(Map.of("LOOKUPGROUPID", id, "DESCRIPTION", "changed")), 1L);
    assertEquals(Map.of("DESCRIPTION", "changed", "ACTIVEFLAG", false),
        rows(dataStore, "SELECT DESCRIPTION, ACTIVEFLAG FROM cs_setup_lookupgroup WHERE LOOKUPGROUPID = ?", id).get(0));
  }

  @Test
  void poolReusesReturnedConnectionAndReaperDropsStaleOne() throws Exception {
    Map<String, String> db = databaseMap("reap");
    String url = "jdbc:mariadb://" + db.get("IPAddr") + ":" + db.get("PortNumber") + "/" + db.get("DatabaseName");
    // The 1 is the minimum number of connections the pool keeps, as the last assertion checks.
    ConnectionPool pool = new ConnectionPool(new DBAccess(), "reap", url, db.get("User"), db.get("Password"), 1, 3, false);
    JDCConnection first = pool.getConnection();
    pool.returnConnection(first);
    // A returned connection is handed out again instead of a new one being opened.
    assertSame(first, pool.getConnection());
    // first is still checked out, so this call opens a new connection and the pool holds two.
    JDCConnection second = pool.getConnection();
    assertEquals(2, pool.getPoolSize());
    pool.returnConnection(first);
    pool.returnConnection(second);
    // lastUse is changed by reflection to age a connection without waiting. 61000 ms is just over
    // one minute ago.
    Field lastUse = JDCConnection.class.getDeclaredField("lastUse");
    lastUse.setAccessible(true);
    lastUse.setLong(first, System.currentTimeMillis() - 61000);
    // Only one of the two aged connections is removed, which leaves a pool size of 1.
    pool.reapConnections();
    assertEquals(1, pool.getPoolSize());
    lastUse.setLong(second, System.currentTimeMillis() - 61000);
    pool.reapConnections();
    // The last connection is also aged, yet the reaper keeps it, and it is handed out again.
    assertSame(second, pool.getConnection(), "the pool keeps its minimum");
    pool.closeConnections();
  }

  @Test
  void connectToDbDecryptsPasswordThroughNamedClass() throws Exception {
    Map<String, String> db = databaseMap("encrypted");
    db.put("Encrypted", "true");
    db.put("Password", "enc:" + db.get("Password"));
    // Encrypted is true but no EncryptClassName is given, so the connection attempt fails with the
    // message checked below.
    Exception e = assertThrows(Exception.class, () -> new DataStoreUtil().connectToDB(db));
    assertEquals("Error retrieving EncryptionClassName from setup.", e.getMessage());
    // PrefixDecryption strips "enc:", so the connection gets the real password.
    db.put("EncryptClassName", PrefixDecryption.class.getName());
    DataStoreUtil encrypted = new DataStoreUtil();
    encrypted.connectToDB(db);
    assertNotNull(rows(encrypted, "SELECT 1"));
  }
}
