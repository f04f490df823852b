/*
 * Checks the IPTC field catalogue in FTIPTCManager: a fixed list of 46 default fields and a static
 * registry of custom fields, which allIPTCFields appends after the defaults. The default list is
 * expected to be one shared instance. The custom registry is global state, so the custom-field
 * test always unregisters its number in a finally block, leaving later tests to see only the
 * defaults.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The IPTC field catalogue and the registry of custom IPTC fields.
 */
public class MediaIPTCManagerTest
{
   @Test
   public void defaultCatalogue()
   {
      List<IPTCModel> lst = FTIPTCManager.defaultIPTCFields();
      assertEquals( 46, lst.size() );
      IPTCModel fld = lst.get( 0 );
      // The attributes are joined with "|" so one assertion reports every mismatch at once; the
      // first default should be IPTC_3, sized 3 to 67, with no repeat and not custom.
      assertEquals( "IPTC_3|3|67|0|false", fld.getName() + "|" + fld.getMinSize() + "|" + fld.getMaxSize() + "|"
            + fld.getRepeatCount() + "|" + fld.isCustom() );
      // The keywords field is looked up by its number, not its position, so a reordered catalogue
      // still passes; a repeat count of Integer.MAX_VALUE means keywords may repeat without limit.
      IPTCModel fldKeywords = lst.stream().filter( f -> f.getField() == FTIPTCManager.KEYWORDS ).findFirst().get();
      assertEquals( "IPTC_25|0|64|" + Integer.MAX_VALUE, fldKeywords.getName() + "|" + fldKeywords.getMinSize() + "|"
            + fldKeywords.getMaxSize() + "|" + fldKeywords.getRepeatCount() );
      // assertSame rather than assertEquals: every call must return the same list instance.
      assertSame( lst, FTIPTCManager.defaultIPTCFields() );
   }

   @Test
   public void customFieldsRegisteredAndUnregistered()
   {
      FTIPTCManager.CustomIPTC custom = FTIPTCManager.registerCustomField( 200, "MyField", 64, 1 );
      try
      {
         assertEquals( "200|MyField|64|1", custom.getField() + "|" + custom.getName() + "|" + custom.getMaxSize() + "|" + custom.getRepeat() );
         assertSame( custom, FTIPTCManager.getCustomEntryField( 200 ) );
         assertTrue( FTIPTCManager.isCustomField( 200 ) );
         assertFalse( FTIPTCManager.isCustomField( FTIPTCManager.KEYWORDS ) );
         // the full list holds the registered custom fields after the defaults
         List<IPTCModel> lstAll = FTIPTCManager.allIPTCFields();
         // The 46 defaults plus the one custom field, which sits last at index 46.
         assertEquals( 47, lstAll.size() );
         IPTCModel fld = lstAll.get( 46 );
         assertEquals( "200|MyField|64|1|true", fld.getField() + "|" + fld.getName() + "|" + fld.getMaxSize() + "|"
               + fld.getRepeatCount() + "|" + fld.isCustom() );
         // registering the number again replaces the field
         assertEquals( "Other", FTIPTCManager.registerCustomField( 200, "Other", 32, 0 ).getName() );
         // The size stays 47 because the field number is the registry key, so registering number
         // 200 again replaces the field instead of adding one.
         assertEquals( 47, FTIPTCManager.allIPTCFields().size() );
      }
      finally
      {
         // Runs even after a failed assertion, since a leftover field 200 in the static registry
         // would change the counts that other tests expect.
         FTIPTCManager.unregister( 200 );
      }
      assertNull( FTIPTCManager.getCustomEntryField( 200 ) );
      assertEquals( 46, FTIPTCManager.allIPTCFields().size() );
   }
}
