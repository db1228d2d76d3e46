package com.cs.software.engine.dataprocess;

import static com.cs.software.TestSupport.config;
import static com.cs.software.TestSupport.run;
import static com.cs.software.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cs.software.TestSupport;
import com.cs.software.engine.dataprocess.reader.DataProcessReaderBase;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * End-to-end tests that run DataProcess on the example configs and on templates and CSV files
 * under src/test/resources/dataprocess, and check the JSON or XML files they write. Each test gets
 * a fresh temporary directory. The reader test and the SQL test also drive the reader and the
 * database directly, and the rules template, written out as XML, covers field rules, failed rows
 * and line matches.
 */
class DataProcessTest {

  private static final String RES = "src/test/resources/dataprocess/";
  private static final String RULES = RES + "rules";
  private static final String XML_WRITER = "com.cs.software.engine.dataprocess.writer.DataProcessXML";

  @TempDir
  Path dir;

  /**
   * Runs the rules template on rules.csv with the XML writer; OutputFileName "rules" is why the
   * output is read from rules.xml.
   */
  private String rulesToXml() throws Exception {
    run(config(dir, "json", "WriterClass", XML_WRITER, "OutputFileName", "rules"), RULES + ".json", RULES + ".csv");
    return Files.readString(dir.resolve("rules.xml"));
  }

  @Test
  void csvConvertsToJsonFile() throws Exception {
    run(config(dir, "json"), "examples/template.json", "examples/lookup.csv");
    String json = Files.readString(dir.resolve("lookup.json"));
    // Three data rows of lookup.csv give a JSON array of three objects.
    assertEquals(3, new ObjectMapper().readTree(json).size(), json);
    assertTrue(json.contains("{\"GROUPNAME\" : \"COLOR\", \"CODE\" : \"RED\", \"DESCRIPTION\" : \"Bright red\", "
        + "\"AMOUNT\" : \"1250.00\", \"STARTDATE\" : \"2026-01-15\"}"), json);
    // The quoted description keeps its comma.
    assertTrue(json.contains("\"CODE\" : \"BLUE\", \"DESCRIPTION\" : \"Deep blue, dark\", \"AMOUNT\" : \"-12.50\""), json);
    assertTrue(json.contains("\"CODE\" : \"SMALL\""), json);
  }

  @Test
  void csvConvertsToXmlWithFailedRowsInsideComments() throws Exception {
    String xml = rulesToXml();
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve("rules.xml").toFile());
    // Only one Row element parses, because failed rows are written inside XML comments, which the
    // parser skips.
    assertEquals(1, doc.getElementsByTagName("Row").getLength(), xml);
    assertTrue(xml.contains("<!--\n   <Row CODE=\"BLUE\""), xml);
    // Each failed row is followed inside its comment by a RowErrors line naming the field and the
    // reason, e.g. NOTE with Is Required.
    assertTrue(xml.contains("<RowErrors  NOTE=\"Is Required\">\n-->"), xml);
    assertTrue(xml.contains("<RowErrors  COUNT=\"Validation failure\">\n-->"), xml);
  }

  @Test
  void fieldRulesApplyDefaultsConversionsAndTypes() throws Exception {
    String xml = rulesToXml();
    // The whole RED row is checked attribute by attribute, in template order.
    assertTrue(xml.contains("<Row CODE=\"RED\" MAPPED=\"R\" AMOUNT=\"-12.50\" COUNT=\"1234\" START=\"2026-01-15\" NOTE=\"first\" "
        + "FILE=\"rules.csv\" PLUS=\"5\" LABEL=\"RED/ledger\"/>"), xml);
    // BLUE's MAPPED value is OTHER, where RED's is R.
    assertTrue(xml.contains("<Row CODE=\"BLUE\" MAPPED=\"OTHER\""), xml);
  }

  @Test
  void lineMatchFindsRowByColumnText() throws Exception {
    // The Blue element is indented three spaces, like the Row elements.
    assertTrue(rulesToXml().contains("   <Blue AMOUNT=\"3.5\"/>"));
  }

  @Test
  void bulkRowsGroupRowsIntoOneObject() throws Exception {
    // BulkRows 2 puts two rows in each object, so three rows give two objects.
    run(config(dir, "json", "BulkRows", "2"), "examples/template.json", "examples/lookup.csv");
    String json = Files.readString(dir.resolve("lookup.json"));
    assertEquals(2, new ObjectMapper().readTree(json).size(), json);
    // BLUE must come before the second tableName, i.e. in the same object as RED; starting the
    // search at index 10 skips the first tableName.
    assertTrue(json.contains("\"CODE\" : \"RED\"") && json.indexOf("\"CODE\" : \"BLUE\"") < json.indexOf("\"tableName\"", 10), json);
  }

  @Test
  void readerGivesInputHeaderLine() throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    DataProcessReaderBase reader = new DataProcessReaderBase();
    // The reader needs its file set, then openInput with config and template, then loadDataFile,
    // before getHeader gives the raw header line.
    reader.setFileData(null, "examples/lookup.csv");
    reader.openInput(mapper.readValue(new File("examples/config-json.json"), DataProcessConfig.class),
        mapper.readValue(new File("examples/template.json"), DataProcessTemplate.class), null);
    reader.loadDataFile();
    assertEquals("GROUP,CODE,DESCRIPTION,AMOUNT,START DATE", reader.getHeader());
  }

  @Test
  void savedTemplateLoadsBackToSameOutput() throws Exception {
    DataProcessTemplate template = new ObjectMapper().readValue(new File(RULES + ".json"), DataProcessTemplate.class);
    template.saveTemplate(dir.resolve("saved.json").toString());
    // The loaded template's output is taken first; the run with the saved copy then overwrites
    // rules.xml, and the two texts must be equal.
    String original = rulesToXml();
    run(config(dir, "json", "WriterClass", XML_WRITER, "OutputFileName", "rules"), dir.resolve("saved.json").toString(), RULES + ".csv");
    assertEquals(original, Files.readString(dir.resolve("rules.xml")));
  }

  /**
   * Each run writes input.csv from the lines and must end within 10 seconds, so a hang fails the
   * test instead of stalling it; the output is read from lookup.json.
   */
  private String runToJson(String aTemplate, String... aLines) throws Exception {
    Path csv = write(dir, "input.csv", aLines);
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> run(config(dir, "json"), aTemplate, csv));
    return Files.readString(dir.resolve("lookup.json"));
  }

  @Test
  void blocksWithoutParentGoUnderRootAndMatchesFindOnlyEqualValuesAndDropRejectedOrPastEndLines() throws Exception {
    // Only the amounts of the first RED and of BLUE appear; the line with an empty code, the
    // second RED and SIZE leave no data.
    String json = runToJson(RES + "blocks.json", "Code,Amount", "RED,1", ",9", "RED,2", "BLUE,3", "SIZE,4");
    assertEquals("[\n {\"tableName\" : \"reds\",\n   \"dataList\" : [{\"AMOUNT\" : \"1\"}      ]}\n"
        + ", {\"tableName\" : \"blue\",\n   \"dataList\" : [{\"AMOUNT\" : \"3\"}      ]}\n]\n", json);
    // A header with no data rows gives no dataList at all.
    json = runToJson("examples/template.json", "Group,Code,Description,Amount,Start Date");
    assertFalse(json.contains("dataList"), json);
  }

  @Test
  void fieldsCutFixedColumnsSubstituteSplitQuotesAndDropNullConversions() throws Exception {
    String json = runToJson(RES + "fields.json", "Group,Code,Note", "COLOR,RED,plain", "BLUE,3,\", dark\"");
    // LABEL puts a fixed text before the group, and the quoted note keeps its leading comma.
    assertTrue(json.contains("{\"GROUP\" : \"COLOR\", \"LABEL\" : \"ACME/COLOR\", \"NOTE\" : \"plain\", \"GONE\" : \"\"}"), json);
    assertTrue(json.contains("{\"GROUP\" : \"BLUE\", \"LABEL\" : \"ACME/BLUE\", \"NOTE\" : \", dark\", \"GONE\" : \"\"}"), json);
    // REST is the line from the second field on, and PAST, which lies beyond the line's end, is
    // empty.
    assertTrue(json.contains("{\"REST\" : \"RED,plain\", \"PAST\" : \"\"}"), json);
  }

  @Test
  void eachSqlOfAFieldRunsOnItsOwn() throws Exception {
    DataStoreUtil dataStore = TestSupport.connect();
    // The group is deleted and saved again so the lookups find exactly one ENG_SQL row with
    // description Alpha, whatever earlier runs left behind.
    dataStore.doSql("DELETE FROM cs_setup_lookupgroup WHERE GROUPNAME = ?", List.of("ENG_SQL"));
    dataStore.SaveData("cs_setup_lookupgroup", new HashMap<>(Map.of("GROUPNAME", "ENG_SQL", "DESCRIPTION", "Alpha")), 1L);
    Path csv = write(dir, "input.csv", "Group", "ENG_SQL");
    run(config(dir, "database", "WriterClass", "com.cs.software.engine.dataprocess.writer.DataProcessJSON", "OutputFileName", "sql"),
        RES + "sql.json", csv);
    String json = Files.readString(dir.resolve("sql.json"));
    // DESC and CHECK come from their own SQL lookups on the same group, and CHECK's validation
    // failure shows up in ERRORMSG.
    assertTrue(json.contains("{\"GROUP\" : \"ENG_SQL\", \"DESC\" : \"Alpha\", \"CHECK\" : \"ENG_SQL\", \"ERRORMSG\" : \" CHECK=Validation failure\""), json);
  }
}
