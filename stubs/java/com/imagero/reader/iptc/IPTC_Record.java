/*
 * Stand-in for com.imagero.reader.iptc.IPTC_Record of the Imagero reader (closed, commercial, served by no
 * registry). Only the members the project calls.
 */
package com.imagero.reader.iptc;

/**
 * IPTC IIM record numbers.
 */
public class IPTC_Record
{
   /** The envelope record (1). */
   public static final int ENVELOPE = 1;

   /** The application record (2). */
   public static final int APPLICATION = 2;
}
