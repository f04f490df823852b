/*
 * Checks that filter models keep their restriction list and their two switches through a
 * toXML/setXML round trip. It also checks that loading converts legacy properties (.andor,
 * .ignoreInvisible, .data and an older list key) into the current form. Each case builds a source
 * model, serializes it and reads the result into a fresh model, so the conversion has to happen
 * inside setXML. The second test replaces the global log manager through LUtil and sets it back to
 * null in a finally block, so no recording logger is left behind for other tests.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

import se.obmevo.corbit.common.wcomponent.filter.FilterFileModel;
import se.obmevo.corbit.common.wcomponent.filter.FilterFolderModel;
import se.obmevo.core.LUtil;
import se.obmevo.log.ALogManager;
import se.obmevo.util.StringUtil;

/**
 * The settings of a filter (restrictions, all-must-match, invisible files) and
 * the conversion of legacy filter data.
 */
public class OwnFilterSettingsTest
{
   @Test
   void restrictionsAndSwitchesAreSavedAndLoaded() throws Exception
   {
      // The source filter gets two restrictions: one with an XML value and invert set, and a bare
      // one left at its defaults, so both a full and an empty entry go through the round trip.
      FilterFileModel filter = new FilterFileModel();
      FilterRestrictionModel restriction = new FilterRestrictionModel();
      restriction.setRestrictionID( "fileName" );
      restriction.setValue( StringUtil.getXMLRootElement( "<fileName match=\"*.pdf\"/>" ) );
      restriction.setInvert( true );
      filter.addToList( AWorkflowFilterModel.P_RESTRICTION_LIST, restriction );
      FilterRestrictionModel second = new FilterRestrictionModel();
      second.setRestrictionID( "size" );
      filter.addToList( AWorkflowFilterModel.P_RESTRICTION_LIST, second );
      // Both switches are asserted after loading, so toXML has to write each of them and setXML
      // has to read each back.
      filter.setAllRestrictionsMustMatch( false );
      filter.setHandleInvisible( true );

      FilterFileModel loaded = new FilterFileModel();
      // A fresh model is loaded, so nothing carries over from the source except what toXML wrote.
      loaded.setXML( filter.toXML() );
      assertFalse( loaded.isAllRestrictionsMustMatch() );
      assertTrue( loaded.isHandlingInvisible() );
      // The restrictions come back in the order they were added, with the file-name restriction at
      // index 0 and the size restriction at index 1.
      assertEquals( 2, loaded.getRestrictions().size() );
      FilterRestrictionModel first = loaded.getRestrictions().get( 0 );
      assertEquals( "fileName", first.getRestrictionID() );
      assertTrue( first.isInvert() );
      assertEquals( "*.pdf", first.getValue().getAttribute( "match" ) );
      assertEquals( "size", loaded.getRestrictions().get( 1 ).getRestrictionID() );
      // The second restriction never had invert set, so it reads back as false.
      assertFalse( loaded.getRestrictions().get( 1 ).isInvert() );
   }

   @Test
   void legacyFilterDataIsConverted() throws Exception
   {
      FilterFolderModel legacy = new FilterFolderModel();
      // The legacy keys are written straight into the model's properties, the form old saved data
      // holds them in, instead of through the current setters.
      legacy.setModelProperty( ".andor", "true", false );
      legacy.setModelProperty( ".ignoreInvisible", "false", false );
      // The .data block holds three restriction elements side by side with no root: one with an ID
      // and invert, one with invert but no ID, and one with an ID but no invert attribute.
      legacy.setModelProperty( ".data", "<restriction id=\"fileName\" invert=\"true\"><value><fileName match=\"a*\"/></value></restriction>"
            + "<restriction invert=\"true\"><value><x/></value></restriction>"
            + "<restriction id=\"modTime\"><value><modTime older=\"5\"/></value></restriction>", false );
      FilterFolderModel loaded = new FilterFolderModel();
      loaded.setXML( legacy.toXML() );
      // An andor value of "true" becomes all-must-match, and ignoreInvisible "false" becomes
      // handling invisible files, so the invisible flag is inverted by the conversion.
      assertTrue( loaded.isAllRestrictionsMustMatch() );
      assertTrue( loaded.isHandlingInvisible() );
      // After conversion the legacy keys read as empty, so the model never holds both the old and
      // the new form.
      assertEquals( "", loaded.getModelProperty( ".data", "" ) );
      assertEquals( "", loaded.getModelProperty( ".andor", "" ) );
      // the entry without an ID is dropped
      assertEquals( 2, loaded.getRestrictions().size() );
      assertEquals( "fileName", loaded.getRestrictions().get( 0 ).getRestrictionID() );
      assertTrue( loaded.getRestrictions().get( 0 ).isInvert() );
      assertEquals( "a*", loaded.getRestrictions().get( 0 ).getValue().getAttribute( "match" ) );
      assertEquals( "modTime", loaded.getRestrictions().get( 1 ).getRestrictionID() );
      assertFalse( loaded.getRestrictions().get( 1 ).isInvert() );

      // the old flags the other way round; the converted data is not converted again
      legacy = new FilterFolderModel();
      // This XML is loaded into the model converted above, and the flags come from the new XML:
      // "or" means any restriction may match, and ignoring invisible files turns handling off.
      legacy.setModelProperty( ".andor", "or", false );
      legacy.setModelProperty( ".ignoreInvisible", "true", false );
      loaded.setXML( legacy.toXML() );
      assertFalse( loaded.isAllRestrictionsMustMatch() );
      assertFalse( loaded.isHandlingInvisible() );

      // the list stored under the older list key is moved to the current one
      FilterFileModel old = new FilterFileModel();
      FilterFileModel withList = new FilterFileModel();
      FilterRestrictionModel restriction = new FilterRestrictionModel();
      restriction.setRestrictionID( "size" );
      withList.addToList( AWorkflowFilterModel.P_RESTRICTION_LIST, restriction );
      // The list XML is taken from a model filled the current way, read under its "xmllist-" key,
      // and stored under the older key so that the move on load can be checked.
      old.setModelProperty( "xml-list.restrictionList",
            withList.getModelProperty( "xmllist-" + AWorkflowFilterModel.P_RESTRICTION_LIST, "" ), false );
      FilterFileModel loadedOld = new FilterFileModel();
      loadedOld.setXML( old.toXML() );
      assertEquals( 1, loadedOld.getRestrictions().size() );
      assertEquals( "size", loadedOld.getRestrictions().get( 0 ).getRestrictionID() );

      // a block that does not parse is logged once and leaves no restrictions
      List<String> lstLog = new ArrayList<>();
      // A log manager at Level.ALL records each message as its level followed by the text, so
      // WARNING entries can be counted by prefix.
      LUtil.setLogManager( new ALogManager( Level.ALL, "test" )
      {
         @Override
         public void log( Level level, String strMessage, Throwable t )
         {
            lstLog.add( level + " " + strMessage );
         }
      } );
      try
      {
         legacy = new FilterFolderModel();
         // The unclosed tag makes the .data block impossible to parse.
         legacy.setModelProperty( ".data", "<restriction", false );
         loaded = new FilterFolderModel();
         loaded.setXML( legacy.toXML() );
         // The failed conversion leaves the name empty as well as the restriction list.
         assertTrue( loaded.getName().isEmpty() && loaded.getRestrictions().isEmpty() );
         // Exactly one WARNING is expected; if the assertion fails, its message shows the whole
         // captured log.
         assertEquals( 1, lstLog.stream().filter( str -> str.startsWith( "WARNING" ) ).count(), lstLog.toString() );
      }
      finally
      {
         // Resetting to null in finally keeps the recording manager from reaching later tests,
         // even when an assertion above fails.
         LUtil.setLogManager( null );
      }
   }
}
