package com.cs.software.engine.util;

import com.cs.software.api.GenPasswordIntf;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Stores a password as its SHA-256 hash in hex, so a saved PASSWORD is never plain text.
 */
public class GenPassword implements GenPasswordIntf {

  public String encryptPassword(String aPassword) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // UTF-8 bytes are hashed, so the same password always gives the same 64 lowercase hex
    // characters.
    return HexFormat.of().formatHex(digest.digest(aPassword.getBytes(StandardCharsets.UTF_8)));
  }
}
