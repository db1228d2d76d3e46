package com.cs.software.engine.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.cs.software.api.FileUtilIntf;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

  @TempDir
  Path dir;

  @Test
  void xmlEscapesAttributeCharactersAndHexesNonAscii() {
    assertEquals("a&amp;b&lt;c&gt;&quot;d&apos;e", XMLUtil.convertToXml("a&b<c>\"d'e"));
    assertEquals("", XMLUtil.convertToXml(null));
    String sql = "SELECT * FROM t WHERE a = 'x' AND b <> ?\n";
    assertEquals(sql, XMLUtil.convertCharToHex(sql));
    assertEquals("caf&#xE9; &#x1;", XMLUtil.convertCharToHex("caf\u00e9 \u0001"));
  }

  @Test
  void jsonEscapesStringValues() {
    assertEquals("say \\\"hi\\\" \\\\ a\\nb\\tc\\u0001", JSONUtil.convertToJSON("say \"hi\" \\ a\nb\tc\u0001"));
    assertEquals("", JSONUtil.convertToJSON(null));
  }

  @Test
  void fileServiceWritesStreamToItsTargetFile() throws Exception {
    CloudFactory factory = CloudFactory.getInstance();
    FileUtilIntf fileUtil = (FileUtilIntf) factory.getCloudService(CloudFactory.getCloudTag(""), "FileService");
    assertNotSame(fileUtil, factory.getCloudService("FileService"));
    Path target = dir.resolve("out.txt");
    fileUtil.setFileName(target.toString());
    fileUtil.initFileStream("test", ".tmp", true);
    fileUtil.writeFileStream("first\n");
    fileUtil.writeFileStream("second\n");
    fileUtil.closeFileStream();
    assertEquals("first\nsecond\n", Files.readString(target));
  }

  @Test
  void fileUtilCopiesReadsAndMeasuresAFile() throws Exception {
    Path source = Files.writeString(dir.resolve("data.csv"), "a,b\n1,2\n");
    FileUtil fileUtil = new FileUtil();
    fileUtil.setFileName(source.toString());
    fileUtil.copyFile(null, dir.resolve("copy.csv").toString());
    assertEquals("a,b\n1,2\n", Files.readString(dir.resolve("copy.csv")));
    assertEquals(8, fileUtil.getFileSize());
    byte[] raw = {'a', '\r', '\n', '\n', 'b', (byte) 0xE9};
    fileUtil.setFileName(Files.write(dir.resolve("raw.bin"), raw).toString());
    assertArrayEquals(raw, fileUtil.getFileBytes());
    fileUtil.setFileName(source.toString());
    assertEquals("csv", fileUtil.getFileExt());
    fileUtil.setFileName(dir.resolve("noext").toString());
    assertEquals("", fileUtil.getFileExt());
  }
}
