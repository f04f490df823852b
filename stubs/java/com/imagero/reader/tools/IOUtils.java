/*
 * Stand-in for com.imagero.reader.tools.IOUtils of the Imagero reader (closed, commercial, served by no
 * registry). Only the members the project calls.
 */
package com.imagero.reader.tools;

import java.io.IOException;

import com.imagero.reader.IOParameterBlock;

/**
 * Stream helpers.
 */
public class IOUtils
{
   /** Closes the streams opened on a parameter block. */
   public static void closeStream( IOParameterBlock iopb ) throws IOException
   {
      iopb.close();
   }
}
