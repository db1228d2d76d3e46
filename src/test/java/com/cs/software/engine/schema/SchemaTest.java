/*
 * Integration tests of the schema layer (TableInfo, TableInfoDB, SchemaFactory and SchemaData)
 * against the database through TestSupport.POOL, with a shared DataStoreUtil used to set up and
 * read rows. connect removes the lookup, lookup-group and table-info rows whose names the tests
 * use. The tests then insert groups with addGroup, save lookups through TableInfoDB or TableInfo,
 * and check the stored rows with lookup and rows. The tests cover foreign-key and memory-table
 * resolution, CRUD lookup by duplicate fields, audit rows, validation classes and password
 * hashing.
 */
package com.cs.software.engine.schema;

import static com.cs.software.TestSupport.POOL;
import static com.cs.software.TestSupport.config;
import static com.cs.software.TestSupport.rows;
import static com.cs.software.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cs.software.TestSupport;
import com.cs.software.api.Variables;
import com.cs.software.engine.datastore.DataStoreUtil;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaTest {

  private static DataStoreUtil dataStore;

  @TempDir
  Path dir;

  /** A caller's validation that rejects a row whose CODE ends in BAD. */
  public static class RejectValidation implements ValidationIntf {
    /**
     * Holds the CODE of the last row seen by doValidation. isValid and getErrorMessage read it, so
     * doValidation must run first.
     */
    private String code;

    public void init(Map<String, Object> aValidationData) {
    }

    public void doValidation(TableInfoIntf aTableInfo, Map<String, Object> aFieldData, Long anUserId, String aScreenName) {
      code = (String) aFieldData.get("CODE");
    }

    public boolean isValid() {
      return !code.endsWith("BAD");
    }

    public String getErrorMessage() {
      return "rejected " + code;
    }

    public void shutdown() {
    }
  }

  @BeforeAll
  static void connect() throws Exception {
    dataStore = TestSupport.connect();
    // Lookup rows are deleted before their groups, and table-info rows before the S_items table
    // row. The subquery finds table-info rows through that table row, so it must still exist when
    // they are deleted.
    dataStore.doSql("DELETE FROM cs_setup_lookup WHERE CODE IN ('RED', 'BLUE', 'SMALL') OR CODE LIKE 'S\\_%'", null);
    dataStore.doSql("DELETE FROM cs_setup_lookupgroup WHERE GROUPNAME IN ('COLOR', 'SIZE') OR GROUPNAME LIKE 'S\\_%'", null);
    dataStore.doSql("DELETE FROM cs_setup_tableinfo WHERE TABLEID IN (SELECT TABLEID FROM cs_setup_table WHERE TABLENAME = 'S_items')", null);
    dataStore.doSql("DELETE FROM cs_setup_table WHERE TABLENAME = 'S_items'", null);
  }

  /**
   * Inserts a group with the description "before" and returns the key that SaveData wrote back
   * into the map.
   */
  private static Object addGroup(String aName) throws Exception {
    Map<String, Object> row = new HashMap<>(Map.of("GROUPNAME", aName, "DESCRIPTION", "before"));
    dataStore.SaveData("cs_setup_lookupgroup", row, 1L);
    return row.get("LOOKUPGROUPID");
  }

  /**
   * Returns null when no lookup has this CODE.
   */
  private static Map<String, Object> lookup(String aCode) throws Exception {
    List<Map<String, Object>> found = rows(dataStore, "SELECT * FROM cs_setup_lookup WHERE CODE = ?", aCode);
    return found.isEmpty() ? null : found.get(0);
  }

  /**
   * Saves a row through TableInfoDB with the given CRUD code. A null code means no code is set.
   * Returns the map that was saved, so callers see what saveData wrote into it.
   */
  private static Map<String, Object> saveLookup(TableInfoIntf aTable, String aCrud, Map<String, Object> aData) throws Exception {
    TableInfoDB tableInfoDB = new TableInfoDB();
    tableInfoDB.setTableInfo(aTable);
    SchemaDataConfig schemaDataConfig = new SchemaDataConfig();
    schemaDataConfig.setCrud(aCrud);
    // Copied into a HashMap because Map.of maps cannot be changed, while saveData adds keys such
    // as LOOKUPID and __CRUD.
    Map<String, Object> data = new HashMap<>(aData);
    tableInfoDB.saveData(POOL, data, 1L, schemaDataConfig, "Schema Test");
    return data;
  }

  @Test
  void csvLoadsThroughDataStoreWriterWithGroupIdByLookup() throws Exception {
    Object color = addGroup("COLOR");
    Object size = addGroup("SIZE");
    run(config(dir, "datastore"), "examples/template.json", "examples/lookup.csv");
    // LOOKUPGROUPID is filled from the group name in the CSV, so it must equal the key of the
    // group added above.
    assertEquals(color, lookup("RED").get("LOOKUPGROUPID"));
    assertEquals(new BigDecimal("1250.00"), lookup("RED").get("AMOUNT"));
    assertEquals(color, lookup("BLUE").get("LOOKUPGROUPID"));
    assertEquals(size, lookup("SMALL").get("LOOKUPGROUPID"));

    Object group = addGroup("S_DS");
    run(config(dir, "datastore"), "examples/template.json", TestSupport.write(dir, "missing.csv",
        "Group,Code,Description,Amount,Start Date", "S_DS,,none,1,01/15/2026", "S_DS,S_D2,two,2,01/15/2026"));
    // The row with an empty Code is not saved, while the row after it in the same file is.
    assertEquals(List.of(Map.of("CODE", "S_D2")), rows(dataStore, "SELECT CODE FROM cs_setup_lookup WHERE LOOKUPGROUPID = ?", group));
  }

  @Test
  void tableInfoSavedAndLoadedBack() throws Exception {
    TableInfo table = new TableInfo();
    table.setTableName("S_items");
    table.setPrimaryKey("ITEMID");
    table.setDuplicateFields("CODE;GROUPID");
    table.setAudit(false);
    Map<String, String> foreignKey = Map.of("COLUMN", "GROUPID", "INPUT_COLUMN", "GROUPNAME", "LOOKUP_COLUMN", "GROUPNAME",
        "FOREIGN_TABLE", "cs_setup_lookupgroup", "FOREIGN_KEY", "LOOKUPGROUPID", "CacheKey", "true");
    table.setForeignKeyMap(foreignKey);
    table.setMemoryTableMap(Map.of("MEMORY_TABLE", "cs_setup_lookupgroup", "COLUMN", "GROUPID"));
    table.setValidationMap(Map.of("CLASSNAME", RejectValidation.class.getName(), "COLUMN", "CODE"));
    // Saved twice, and saved once more after loading. The three OUTPUT_COLUMN rows expected at the
    // end, one for the validation column and two for the foreign-key and memory-table columns,
    // show that a repeated save does not add duplicate rows.
    table.saveTableInfo(POOL, 1L);
    table.saveTableInfo(POOL, 1L);

    TableInfo loaded = new TableInfo();
    assertTrue(loaded.loadTableInfo(POOL, "S_items"));
    assertEquals("ITEMID", loaded.getPrimaryKey());
    // The duplicate fields set before saving come back as the CRUD fields.
    assertEquals("CODE;GROUPID", loaded.getCrudFields());
    assertEquals(false, loaded.isAudit());
    assertEquals(1, loaded.getForeignKey().size());
    assertTrue(loaded.getForeignKey().get(0).entrySet().containsAll(foreignKey.entrySet()), loaded.getForeignKey().toString());
    assertEquals("cs_setup_lookupgroup", loaded.getMemoryTable().get(0).get("MEMORY_TABLE"));
    assertEquals("GROUPID", loaded.getMemoryTable().get(0).get("COLUMN"));
    assertEquals(RejectValidation.class.getName(), loaded.getValidationList().get(0).get("CLASSNAME"));
    // ERRORFLAG was never set, yet it loads as true.
    assertEquals(true, loaded.getValidationList().get(0).get("ERRORFLAG"));
    assertEquals("CODE", loaded.getValidationList().get(0).get("COLUMN"));

    loaded.saveTableInfo(POOL, 1L);
    assertEquals(List.of(Map.of("OUTPUT_COLUMN", "CODE"), Map.of("OUTPUT_COLUMN", "GROUPID"), Map.of("OUTPUT_COLUMN", "GROUPID")),
        rows(dataStore, "SELECT OUTPUT_COLUMN FROM cs_setup_tableinfo WHERE TABLEID IN (SELECT TABLEID FROM cs_setup_table WHERE TABLENAME = ?) "
            + "ORDER BY OUTPUT_COLUMN", "S_items"));
  }

  @Test
  void auditRowsNameTheirOwnRowAsParent() throws Exception {
    Object zinc = addGroup("S_ZINC");
    Object cobalt = addGroup("S_COBALT");
    TableInfoDB tableInfoDB = new TableInfoDB();
    tableInfoDB.setTableInfo(new SchemaData().getTable_cs_setup_lookupgroup(false));
    SchemaDataConfig update = new SchemaDataConfig();
    update.setCrud("U");
    // Each group is updated once through SchemaFactory and once through TableInfoDB with CRUD code
    // U. With two groups, an audit row that took its parent from the earlier group would show up
    // as a second DISTINCT value.
    for (String name : List.of("S_ZINC", "S_COBALT")) {
      SchemaFactory.getInstance().saveTableInfo("cs_setup_lookupgroup", new HashMap<>(Map.of("GROUPNAME", name, "DESCRIPTION", "after")), 1L);
      tableInfoDB.saveData(POOL, new HashMap<>(Map.of("GROUPNAME", name, "DESCRIPTION", "again")), 1L, update, "Schema Test");
    }
    String parents = "SELECT DISTINCT PRIMARYID_PARENT FROM cs_security_dataaudit WHERE TABLENAME = 'cs_setup_lookupgroup' AND PRIMARYID = ?";
    assertEquals(List.of(Map.of("PRIMARYID_PARENT", zinc)), rows(dataStore, parents, zinc));
    assertEquals(List.of(Map.of("PRIMARYID_PARENT", cobalt)), rows(dataStore, parents, cobalt));
  }

  @Test
  void schemaFactoryUpdatesRowFoundByCrudFieldsWithOneAuditRowPerChange() throws Exception {
    Object id = addGroup("S_UPD");
    // No key is given, so the row is found by GROUPNAME and updated as user 3.
    SchemaFactory.getInstance().saveTableInfo("cs_setup_lookupgroup", new HashMap<>(Map.of("GROUPNAME", "S_UPD", "DESCRIPTION", "after")), 3L);
    assertEquals("after", rows(dataStore, "SELECT DESCRIPTION FROM cs_setup_lookupgroup WHERE LOOKUPGROUPID = ?", id).get(0).get("DESCRIPTION"));
    List<Map<String, Object>> audit = rows(dataStore,
        "SELECT FIELDNAME, VALUE_OLD, VALUE_NEW, ACTION FROM cs_security_dataaudit WHERE TABLENAME = 'cs_setup_lookupgroup' AND PRIMARYID = ?", id);
    // Only DESCRIPTION changes, so exactly one audit row is expected.
    assertEquals(List.of(Map.of("FIELDNAME", "DESCRIPTION", "VALUE_OLD", "before", "VALUE_NEW", "after", "ACTION", "Update")), audit);
  }

  @Test
  void tableInfoDbUpdatesAndDeletesTheRowFound() throws Exception {
    addGroup("S_CRUD");
    TableInfo table = new SchemaData().getTable_cs_setup_lookup(false);
    // The insert writes the generated LOOKUPID into the returned map.
    Object id = saveLookup(table, null, Map.of("GROUPNAME", "S_CRUD", "CODE", "S_ROW", "DESCRIPTION", "first")).get("LOOKUPID");
    Map<String, Object> updated = saveLookup(table, "U", Map.of("GROUPNAME", "S_CRUD", "CODE", "S_ROW", "DESCRIPTION", "second"));
    // saveData records the CRUD code it used in the data map under __CRUD.
    assertEquals("U", updated.get("__CRUD"));
    assertEquals(id, lookup("S_ROW").get("LOOKUPID"));
    assertEquals("second", lookup("S_ROW").get("DESCRIPTION"));
    // The delete has no key and finds the row by GROUPNAME and CODE.
    saveLookup(table, "D", Map.of("GROUPNAME", "S_CRUD", "CODE", "S_ROW"));
    assertEquals(null, lookup("S_ROW"));
  }

  @Test
  void foreignKeyWithCacheKeyIsLookedUpOnce() throws Exception {
    Object id = addGroup("S_CACHE");
    TableInfo table = new SchemaData().getTable_cs_setup_lookup(false);
    saveLookup(table, null, Map.of("GROUPNAME", "S_CACHE", "CODE", "S_C1"));
    // The group is renamed in the database, so a new lookup of S_CACHE would find no row. S_C2
    // still gets the key, which shows it came from the lookup cached during the first save.
    dataStore.doSql("UPDATE cs_setup_lookupgroup SET GROUPNAME = 'S_CACHE_GONE' WHERE LOOKUPGROUPID = ?", List.of(id));
    saveLookup(table, null, Map.of("GROUPNAME", "S_CACHE", "CODE", "S_C2"));
    assertEquals(id, lookup("S_C2").get("LOOKUPGROUPID"));
  }

  @Test
  void memoryTableColumnTakesTheKeySavedBeforeIt() throws Exception {
    SchemaData schemaData = new SchemaData();
    TableInfoDB tableInfoDB = new TableInfoDB();
    tableInfoDB.setTableInfo(schemaData.getTable_cs_setup_lookupgroup(false));
    Map<String, Object> group = new HashMap<>(Map.of("GROUPNAME", "S_MEM"));
    tableInfoDB.saveData(POOL, group, 1L, new SchemaDataConfig(), "Schema Test");
    TableInfo lookupTable = schemaData.getTable_cs_setup_lookup(false);
    // The lookup row has no GROUPNAME. Its LOOKUPGROUPID must come from the key this same
    // TableInfoDB saved for cs_setup_lookupgroup just before.
    lookupTable.setMemoryTableMap(Map.of("MEMORY_TABLE", "cs_setup_lookupgroup", "COLUMN", "LOOKUPGROUPID"));
    tableInfoDB.setTableInfo(lookupTable);
    tableInfoDB.saveData(POOL, new HashMap<>(Map.of("CODE", "S_M1")), 1L, new SchemaDataConfig(), "Schema Test");
    assertEquals(group.get("LOOKUPGROUPID"), lookup("S_M1").get("LOOKUPGROUPID"));
  }

  /**
   * Saves through TableInfo itself instead of TableInfoDB, so the validation and password tests
   * cover both paths.
   */
  private static void saveThroughTableInfo(TableInfo aTable, Map<String, Object> aData) throws Exception {
    aTable.saveData(POOL, new HashMap<>(aData), 1L, new SchemaDataConfig(), "Schema Test");
  }

  @Test
  void validatorSavesValidRowAndStopsInvalidOneWithItsMessage() throws Exception {
    addGroup("S_VAL");
    TableInfo table = new SchemaData().getTable_cs_setup_lookup(false);
    // The validation entry has no COLUMN, so the validator runs on every row.
    table.setValidationMap(Map.of("CLASSNAME", RejectValidation.class.getName()));
    saveLookup(table, null, Map.of("GROUPNAME", "S_VAL", "CODE", "S_V1"));
    saveThroughTableInfo(table, Map.of("GROUPNAME", "S_VAL", "CODE", "S_V2"));
    assertNotNull(lookup("S_V1"));
    assertNotNull(lookup("S_V2"));
    // The exception message is the validator's getErrorMessage, and the rejected row is not
    // stored.
    Exception e = assertThrows(Exception.class, () -> saveLookup(table, null, Map.of("GROUPNAME", "S_VAL", "CODE", "S_V1BAD")));
    assertEquals("rejected S_V1BAD", e.getMessage());
    e = assertThrows(Exception.class, () -> saveThroughTableInfo(table, Map.of("GROUPNAME", "S_VAL", "CODE", "S_V2BAD")));
    assertEquals("rejected S_V2BAD", e.getMessage());
    assertEquals(null, lookup("S_V1BAD"));
    assertEquals(null, lookup("S_V2BAD"));
  }

  @Test
  void passwordIsStoredHashedAndNeverPlain() throws Exception {
    addGroup("S_PASS");
    TableInfo table = new SchemaData().getTable_cs_setup_lookup(false);
    saveLookup(table, null, Map.of("GROUPNAME", "S_PASS", "CODE", "S_P1", "PASSWORD", "secret"));
    Object stored = lookup("S_P1").get("PASSWORD");
    assertNotEquals("secret", stored);
    // The stored value equals what the password class produces for the same plain text.
    assertEquals(Variables.getPasswordClass().encryptPassword("secret"), stored);
    // A PASSWORD that is not text cannot be encrypted, so the row is not saved.
    assertThrows(ClassCastException.class, () -> saveLookup(table, null, Map.of("GROUPNAME", "S_PASS", "CODE", "S_P2", "PASSWORD", 1234)));
    assertThrows(ClassCastException.class, () -> saveThroughTableInfo(table, Map.of("GROUPNAME", "S_PASS", "CODE", "S_P3", "PASSWORD", 1234)));
    assertEquals(null, lookup("S_P2"));
    assertEquals(null, lookup("S_P3"));
  }

  @Test
  void requiredFieldsAreTheNotNullColumnsButTheKey() throws Exception {
    // The generated LOOKUPID does not appear in the list, while the foreign key LOOKUPGROUPID
    // does.
    assertEquals(List.of("LOOKUPGROUPID", "CODE", "ACTIVEFLAG"), new SchemaData().getTable_cs_setup_lookup(false).getRequiredFields());
  }
}
