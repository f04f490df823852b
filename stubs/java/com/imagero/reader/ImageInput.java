/*
 * Stand-in for the input type of the Imagero reader (closed, commercial, served by no registry), as returned
 * by ImageFile.getInput(). Only the members the project calls.
 */
package com.imagero.reader;

import java.io.IOException;

/**
 * The input of an image file; closing it closes what was opened through its parameter block.
 */
public class ImageInput
{
   private final IOParameterBlock miopb;

   public ImageInput( IOParameterBlock iopb )
   {
      miopb = iopb;
   }

   public void close() throws IOException
   {
      miopb.close();
   }
}
