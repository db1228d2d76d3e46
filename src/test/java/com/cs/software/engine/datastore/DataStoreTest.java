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
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataStoreTest {

  private static final String RES = "src/test/resources/datastore/";
  private static DataStoreUtil dataStore;

  @TempDir
  Path dir;

  /** The caller's decryption class that connectToDB is named: the password is stored as "enc:" + password. */
  public static class PrefixDecryption implements StringEncryptionIntf {
    public String decryptString(String aText) {
      return aText.substring(4);
    }
  }

  @BeforeAll
  static void connect() throws Exception {
    dataStore = TestSupport.connect();
    dataStore.doSql("DELETE FROM cs_setup_lookupgroup WHERE GROUPNAME LIKE 'B\\_%' OR GROUPNAME LIKE 'F\\_%' OR GROUPNAME LIKE 'SQL%' OR GROUPNAME LIKE 'SAVE%'", null);
  }

  private void addGroup(String aName, String aDescription) throws Exception {
    Map<String, Object> row = new HashMap<>();
    row.put("GROUPNAME", aName);
    row.put("DESCRIPTION", aDescription);
    dataStore.SaveData("cs_setup_lookupgroup", row, 1L);
  }

  private List<Object> groupNames(String aLike) throws Exception {
    List<Object> names = new ArrayList<>();
    for (Map<String, Object> row : rows(dataStore, "SELECT GROUPNAME FROM cs_setup_lookupgroup WHERE GROUPNAME LIKE ? ORDER BY GROUPNAME", aLike)) {
      names.add(row.get("GROUPNAME"));
    }
    return names;
  }

  @Test
  void csvLoadsIntoTableInBatches() throws Exception {
    List<String> lines = new ArrayList<>(List.of("Group,Code"));
    for (int i = 0; i < 120; i++) {
      lines.add(String.format("B_%03d,C%d", i, i));
      lines.add(String.format("B_%03d,D%d", i, i));
    }
    Path csv = Files.write(dir.resolve("groups.csv"), lines);
    run(config(dir, "database"), "examples/template-database.json", csv);
    List<Object> names = groupNames("B\\_%");
    assertEquals(120, names.size());
    assertEquals("Group B_119", rows(dataStore, "SELECT DESCRIPTION FROM cs_setup_lookupgroup WHERE GROUPNAME = 'B_119'").get(0).get("DESCRIPTION"));
  }

  @Test
  void failedRowIsNotSavedAndLaterRowsAre() throws Exception {
    Path csv = write(dir, "rows.csv", "Group,Count", "F_1,1", "F_BAD,x", "F_2,2", "F_3,3", "F_4,4");
    run(config(dir, "database"), RES + "failed-row.json", csv);
    assertEquals(List.of("F_1", "F_2", "F_3", "F_4"), groupNames("F\\_%"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void sqlRowsAreReadAsInput() throws Exception {
    addGroup("SQLR_B", "Beta");
    addGroup("SQLR_A", "Alpha");
    Path cfg = config(dir, "database", "WriterClass", "com.cs.software.engine.dataprocess.writer.DataProcessJSON", "OutputFileName", "groups");
    ObjectMapper mapper = new ObjectMapper();
    Map<String, Object> config = mapper.readValue(cfg.toFile(), Map.class);
    config.put("readerMap", Map.of("ReaderClass", "com.cs.software.engine.dataprocess.reader.DataProcessDatabase", "SQLName", "Groups"));
    mapper.writeValue(cfg.toFile(), config);
    run(cfg, RES + "sql-reader.json", null);
    String json = Files.readString(dir.resolve("groups.json"));
    int first = json.indexOf("{\"name\" : \"SQLR_A\", \"desc\" : \"Alpha\"}");
    assertTrue(first > 0 && first < json.indexOf("{\"name\" : \"SQLR_B\", \"desc\" : \"Beta\"}"), json);
  }

  @Test
  void sqlDefaultsConversionsMapsAndValidationsReadRealRows() throws Exception {
    addGroup("SQLF_A", "Alpha");
    Object id = rows(dataStore, "SELECT LOOKUPGROUPID FROM cs_setup_lookupgroup WHERE GROUPNAME = 'SQLF_A'").get(0).get("LOOKUPGROUPID");
    Path csv = write(dir, "sql.csv", "Group", "SQLF_A", "SQLF_X");
    run(config(dir, "database", "WriterClass", "com.cs.software.engine.dataprocess.writer.DataProcessXML", "OutputFileName", "sql"), RES + "sql-rules.json", csv);
    String xml = Files.readString(dir.resolve("sql.xml"));
    assertTrue(xml.contains("<Row GROUP=\"SQLF_A\" DESC=\"Alpha\" ID=\"" + id + "\" MAPPED=\"Alpha\"/>"), xml);
    assertTrue(xml.contains("<!--\n   <Row GROUP=\"SQLF_X\" DESC=\"\" ID=\"SQLF_X\" MAPPED=\"SQLF_X\"/>\n   <RowErrors  GROUP=\"Validation failure\">"), xml);
  }

  @Test
  void saveDataInsertsUpdatesAndDeletesOneRow() throws Exception {
    assertEquals("LOOKUPGROUPID", dataStore.getPrimaryKeyFieldName("cs_setup_lookupgroup"));
    assertEquals("MariaDB", dataStore.getVendorName());
    Map<String, Object> row = new HashMap<>();
    row.put("GROUPNAME", "SAVE_ONE");
    row.put("DESCRIPTION", "one");
    row.put("NOT_A_COLUMN", "left out");
    dataStore.SaveData("cs_setup_lookupgroup", row, 7L);
    Object id = row.get("LOOKUPGROUPID");
    String select = "SELECT DESCRIPTION, ACTIVEFLAG, CREATEDBY FROM cs_setup_lookupgroup WHERE LOOKUPGROUPID = ?";
    Map<String, Object> saved = rows(dataStore, select, id).get(0);
    assertEquals("one", saved.get("DESCRIPTION"));
    assertEquals(true, saved.get("ACTIVEFLAG"));
    assertEquals(7L, ((Number) saved.get("CREATEDBY")).longValue());

    row.put("DESCRIPTION", "two");
    dataStore.SaveData("cs_setup_lookupgroup", row, 7L);
    assertEquals("two", rows(dataStore, select, id).get(0).get("DESCRIPTION"));
    Map<String, Object> audit = new HashMap<>(Map.of("TABLENAME", "cs_setup_lookupgroup", "PRIMARYID", id, "FIELDNAME", "DESCRIPTION",
        "VALUE_OLD", "one", "VALUE_NEW", "two", "ACTION", "Update"));
    dataStore.SaveAuditData(audit, 7L);
    assertEquals("two", rows(dataStore, "SELECT VALUE_NEW FROM cs_security_dataaudit WHERE PRIMARYID = ? AND TABLENAME = 'cs_setup_lookupgroup'", id).get(0).get("VALUE_NEW"));

    row.put("_DeleteRecord", "true");
    dataStore.SaveData("cs_setup_lookupgroup", row, 7L);
    assertTrue(rows(dataStore, select, id).isEmpty());
  }

  @Test
  void convertSqlLooksUpFirstValue() throws Exception {
    addGroup("SAVE_CONV", "converted");
    ConvertSql convert = new ConvertSql();
    convert.runFieldSql("CONV", "SELECT DESCRIPTION FROM cs_setup_lookupgroup WHERE GROUPNAME = 'SAVE_CONV'", null);
    assertEquals("converted", convert.doFunction("SAVE_CONV", null));
  }

  @Test
  void poolReusesReturnedConnectionAndReaperDropsStaleOne() throws Exception {
    Map<String, String> db = databaseMap("reap");
    String url = "jdbc:mariadb://" + db.get("IPAddr") + ":" + db.get("PortNumber") + "/" + db.get("DatabaseName");
    ConnectionPool pool = new ConnectionPool(new DBAccess(), "reap", url, db.get("User"), db.get("Password"), 1, 3, false);
    JDCConnection first = pool.getConnection();
    pool.returnConnection(first);
    assertSame(first, pool.getConnection());
    JDCConnection second = pool.getConnection();
    assertEquals(2, pool.getPoolSize());
    pool.returnConnection(first);
    pool.returnConnection(second);
    Field lastUse = JDCConnection.class.getDeclaredField("lastUse");
    lastUse.setAccessible(true);
    lastUse.setLong(first, System.currentTimeMillis() - 61000);
    pool.reapConnections();
    assertEquals(1, pool.getPoolSize());
    lastUse.setLong(second, System.currentTimeMillis() - 61000);
    pool.reapConnections();
    assertSame(second, pool.getConnection(), "the pool keeps its minimum");
    pool.closeConnections();
  }

  @Test
  void connectToDbDecryptsPasswordThroughNamedClass() throws Exception {
    Map<String, String> db = databaseMap("encrypted");
    db.put("Encrypted", "true");
    db.put("Password", "enc:" + db.get("Password"));
    Exception e = assertThrows(Exception.class, () -> new DataStoreUtil().connectToDB(db));
    assertEquals("Error retrieving EncryptionClassName from setup.", e.getMessage());
    db.put("EncryptClassName", PrefixDecryption.class.getName());
    DataStoreUtil encrypted = new DataStoreUtil();
    encrypted.connectToDB(db);
    assertNotNull(rows(encrypted, "SELECT 1"));
  }
}
