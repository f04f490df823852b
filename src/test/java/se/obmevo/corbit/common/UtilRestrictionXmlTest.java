/*
 * Checks the XML handling that the filter and schedule models rely on. A FilterFileModel given a
 * legacy '.data' property turns the restriction entries embedded in it into FilterRestrictionModel
 * objects. The SchedulePartModel parse helpers and SchedulePartWhenRestrictionModel must cope with
 * missing attributes and broken XML. Each restriction's value is turned back into text with
 * StringUtil.formatXML before a parse helper reads it, so conversion in both directions is
 * exercised.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.core.LUtil;
import se.obmevo.corbit.common.wcomponent.filter.FilterFileModel;
import se.obmevo.util.StringUtil;

/**
 * The XML rules the models rest on, through their callers: restriction data read from legacy
 * filter properties, attributes that are missing, and stored XML that is empty.
 */
class UtilRestrictionXmlTest
{
   @Test
   void legacyFilterRestrictionsAreConverted() throws Exception
   {
      Document doc = LUtil.getEmptyDocument( "propertyModel" );
      Element elProp = doc.createElement( "property" );
      elProp.setAttribute( "key", ".data" );
      // The entries give their id in two ways, as an attribute and as an id child element, and the
      // last entry has none. All three sit as plain text inside one property.
      elProp.setTextContent( "<restriction id=\"hourOfDay\" invert=\"true\"><value><hourOfDay from=\"08:00\" to=\"10:30\"/></value></restriction>"
         + "<restriction><id>dayOfWeek</id><value><dayOfWeek day1=\"true\"/></value></restriction>"
         + "<restriction invert=\"true\"/>" );
      doc.getDocumentElement().appendChild( elProp );

      FilterFileModel filter = new FilterFileModel();
      // Conversion happens while the XML is read, so the restrictions are only checked after this
      // call.
      filter.setXML( doc.getDocumentElement() );

      // the entry without an id is dropped; the others keep their order
      assertEquals( 2, filter.getRestrictions().size() );
      FilterRestrictionModel mod = filter.getRestrictions().get( 0 );
      assertEquals( "hourOfDay", mod.getRestrictionID() );
      assertTrue( mod.isInvert() );
      Map<String, String> map = SchedulePartModel.parseHourOfDaySetup( StringUtil.formatXML( mod.getValue() ) );
      assertEquals( "08:00", map.get( "from" ) );
      assertEquals( "10:30", map.get( "to" ) );
      mod = filter.getRestrictions().get( 1 );
      assertEquals( "dayOfWeek", mod.getRestrictionID() );
      // The second entry has no invert attribute, so invert defaults to false.
      assertFalse( mod.isInvert() );
      assertEquals( "true", SchedulePartModel.parseDayOfWeekSetup( StringUtil.formatXML( mod.getValue() ) ).get( "day1" ) );
      // Once its entries are converted, the legacy property reads as empty.
      assertEquals( "", filter.getModelProperty( ".data", "" ) );
   }

   @Test
   void missingAttributesAndEmptyXml()
   {
      // an absent attribute reads as null, not ""
      Map<String, String> map = SchedulePartModel.parseDayOfMonthSetup( "<dayOfMonth date1=\"true\" date3=\"\"/>" );
      assertEquals( "true", map.get( "date1" ) );
      // The result holds a key for every date even when the attribute is absent, so containsKey
      // alone cannot tell a set date from an unset one.
      assertTrue( map.containsKey( "date2" ) );
      assertNull( map.get( "date2" ) );
      assertEquals( "", map.get( "date3" ) );
      // unparsable setups leave the map empty
      assertTrue( SchedulePartModel.parseHourOfDaySetup( "<hourOfDay" ).isEmpty() );

      // unset or broken stored XML gives no element
      SchedulePartWhenRestrictionModel when = new SchedulePartWhenRestrictionModel();
      assertNull( when.getValue() );
      when.setModelProperty( SchedulePartWhenRestrictionModel.P_VALUE_XML, "<a><b></a>", false );
      assertNull( when.getValue() );
   }
}
