/*
 * Checks that ActionIPTCModel and ActionXMPModel rebuild their edit lists from legacy properties.
 * An old-style model is written with toXML and read into a fresh model with setXML. Afterwards the
 * edits must match and the legacy keys must be gone. The XMP test installs the fixture XMPManager
 * in FTUtil before any model is loaded.
 */
package se.obmevo.corbit.common.wcomponent.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.imagero.reader.iptc.IPTC;
import com.imagero.reader.iptc.IPTC_Record;

import se.obmevo.corbit.common.IPTCEditOption;
import se.obmevo.corbit.common.MediaFixtures;
import se.obmevo.corbit.common.IPTCInsertModel;
import se.obmevo.corbit.common.XMPEditOption;
import se.obmevo.corbit.common.XMPInsertModel;
import se.obmevo.corbit.common.util.FTUtil;

/**
 * IPTC and XMP edit settings, with their legacy forms migrated when a saved model is loaded.
 */
public class MediaActionModelTest
{
   @Test
   public void iptcLegacyFormsMigrated() throws Exception
   {
      ActionIPTCModel modOld = new ActionIPTCModel();
      // Two legacy items: addOption "1" is expected to become ADD, and an empty addOption to fall
      // back to REPLACE.
      modOld.setModelProperty( ".conversionMap-v2", "<m><IPTCConversionItem field=\"25\" addOption=\"1\"><value>sea</value>"
            + "</IPTCConversionItem><IPTCConversionItem field=\"5\" addOption=\"\"><value>Harbour</value></IPTCConversionItem></m>", false );
      modOld.setModelProperty( ".encoding", "ISO-8859-1", false );
      ActionIPTCModel mod = new ActionIPTCModel();
      // The legacy properties are only migrated when XML is loaded, so the old model is
      // round-tripped through toXML and setXML.
      mod.setXML( modOld.toXML() );
      assertEquals( 2, mod.getEdits().size() );
      IPTCInsertModel edit = mod.getEdits().get( 0 );
      assertEquals( "25|sea|" + IPTCEditOption.ADD, edit.getIPTCField() + "|" + edit.getValue() + "|" + edit.getEditOption() );
      assertEquals( IPTCEditOption.REPLACE, mod.getEdits().get( 1 ).getEditOption() );
      assertEquals( "ISO-8859-1", mod.getEncoding() );
      // Joining the two reads checks in one assertion that neither legacy key survived the load.
      assertEquals( "", mod.getModelProperty( ".conversionMap-v2", "" ) + mod.getModelProperty( ".encoding", "" ) );
      // A model with no encoding setting reports UTF-8.
      assertEquals( "UTF-8", new ActionIPTCModel().getEncoding() );
      // dates of 8 characters (CCYYMMDD) are converted, times are not
      assertTrue( ActionIPTCModel.isDateConversionNeeded( IPTC.getEntryMeta( IPTC_Record.APPLICATION, 55 ) ) );
      assertFalse( ActionIPTCModel.isDateConversionNeeded( IPTC.getEntryMeta( IPTC_Record.APPLICATION, 60 ) ) );
   }

   @Test
   public void xmpLegacyFormMigrated() throws Exception
   {
      FTUtil.setXMPManager( new MediaFixtures.XMPManager() );
      ActionXMPModel modOld = new ActionXMPModel();
      // The prefixed name "dc:title" is expected to be split into the Dublin Core namespace URI
      // and the local name "title", and addOption "2" to map to REMOVE.
      modOld.setModelProperty( "editMap", "<m><xmpEditItem xmpProperty=\"dc:title\" addOption=\"2\"><value>Harbour</value></xmpEditItem></m>", false );
      ActionXMPModel mod = new ActionXMPModel();
      mod.setXML( modOld.toXML() );
      assertEquals( 1, mod.getEdits().size() );
      XMPInsertModel edit = mod.getEdits().get( 0 );
      assertEquals( "http://purl.org/dc/elements/1.1/|title|Harbour|" + XMPEditOption.REMOVE,
            edit.getXMPNamespace() + "|" + edit.getXMPProperty() + "|" + edit.getValue() + "|" + edit.getEditOption() );
      assertEquals( "", mod.getModelProperty( "editMap", "" ) );
   }
}
