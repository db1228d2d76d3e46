package com.cs.software.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// The sole purpose of this class is to create a convertible function

public class ConvertibleOutputStream extends ByteArrayOutputStream
{	 
	
  
  public InputStream toInputStream()
  {
    // Hands out the live buffer with no copy, so writes made to this stream after the call can
    // change bytes the reader has not yet consumed.
    return new ByteArrayInputStream(super.buf, 0, super.count);
  }
  

	
}
