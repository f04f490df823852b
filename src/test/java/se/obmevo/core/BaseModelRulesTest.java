/*
 * Pins the rules AVersionModel subclasses rely on, using TestModel, whose hooks record what the
 * base class calls. Lists are stored as XML in an "xmllist-" property yet exposed as one live
 * ReadonlyList. Legacy keys are migrated in checkModelPropertiesImpl when XML is loaded. Change
 * events are held while fMoreUpdates is true and sent with one closing "LUT" event. Silent mode
 * sends none. Editable copies merge back under the original UID. The events helper turns each
 * event into "name=value" text, so a whole sequence is compared as one list.
 */
package se.obmevo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The rules the model jobs rest on: list storage, legacy migration, change events and batching, copy identity.
 */
public class BaseModelRulesTest
{
   /** A model with a String list "items", a model list "children" and a legacy key "oldKey". */
   public static class TestModel extends AVersionModel
   {
      private static final long serialVersionUID = 1L;
      /**
       * Keys that reached modelPropertySet, in call order, so tests can see which writes ran the
       * hook.
       */
      final List<String> mlstSet = new ArrayList<String>();
      /**
       * Number of checkModelPropertiesImpl runs; two reads must give exactly one.
       */
      int miChecks;

      @Override
      protected void checkModelPropertiesImpl()
      {
         super.checkModelPropertiesImpl();
         miChecks++;
         String strOld = getModelProperty( "oldKey", "" );
         if ( !strOld.isEmpty() )
         {
            // Moves the old value to newKey and also adds a list item from it, showing that a
            // migration may itself write lists.
            setModelProperty( "newKey", strOld, false );
            removeModelProperty( "oldKey" );
            addToList( "items", "from-" + strOld );
         }
      }

      @Override
      protected void modelPropertySet( String strKey, String strValue, boolean fMoreUpdates )
      {
         super.modelPropertySet( strKey, strValue, fMoreUpdates );
         mlstSet.add( strKey );
      }

      @Override
      protected Class<?> getPropertyListClass( String strKey )
      {
         // Tells the base class how to read items back: Strings for "items", TestModel for every
         // other list key.
         return "items".equals( strKey ) ? String.class : TestModel.class;
      }

      @Override
      protected Object createListItem( String strKey, String strIdentifier )
      {
         // Items of "children" are created as empty TestModels and then filled from their stored
         // XML.
         return "children".equals( strKey ) ? new TestModel() : super.createListItem( strKey, strIdentifier );
      }
   }

   private static List<String> events( APropertyModel mod )
   {
      List<String> lst = new ArrayList<String>();
      // LUT's value is left out because it is a changing timestamp.
      mod.addPropertyChangeListener( e -> lst.add( e.getPropertyName() + ( e.getPropertyName().equals( "LUT" ) ? ""
            : "=" + e.getNewValue() ) ) );
      return lst;
   }

   private static List<Object> items( ReadonlyList<?> lst )
   {
      List<Object> lstRet = new ArrayList<Object>();
      // forEach copies the ReadonlyList into a plain List that assertEquals can compare.
      lst.forEach( lstRet::add );
      return lstRet;
   }

   @Test
   void listsAreStoredAsXmlAndKeptLive() throws Exception
   {
      TestModel mod = new TestModel();
      // Fetched before any write, to prove the same instance sees every later change.
      ReadonlyList<?> lst = mod.getList( "items" );
      List<String> lstEvent = events( mod );
      mod.addToList( "items", "b" );
      mod.addToList( "items", 0, "a <&>" );
      mod.removeFromList( "items", "b" );
      mod.addToList( "items", "c" );
      // Each list change fires its own "-added" or "-removed" event carrying the item, then a LUT,
      // because fMoreUpdates is not set.
      assertEquals( List.of( "items-added=b", "LUT", "items-added=a <&>", "LUT", "items-removed=b", "LUT",
            "items-added=c", "LUT" ), lstEvent );
      assertSame( lst, mod.getList( "items" ) );
      assertEquals( List.of( "a <&>", "c" ), items( lst ) );
      // The list is kept as an XML string under "xmllist-items", and the item "a <&>" must survive
      // the escaping.
      assertTrue( mod.getModelProperty( "xmllist-items", "" ).startsWith( "<" ) );
      assertTrue( mod.mlstSet.contains( "items" ), "the hook hears the bare list key" );

      // Model items: loaded through createListItem, changed in place and written back.
      TestModel child = new TestModel();
      child.setName( "child" );
      mod.addToList( "children", child );
      // Changing the child after adding it doesn't reach the parent; the stored XML keeps "child"
      // until setListItem writes it back.
      child.setName( "renamed" );
      TestModel loaded = new TestModel();
      loaded.setXML( mod.toXML() );
      assertEquals( "child", ( (TestModel) loaded.getList( "children" ).get( 0 ) ).getName() );
      mod.setListItem( "children", 0, child );
      loaded.setXML( mod.toXML() );
      assertEquals( "renamed", ( (TestModel) loaded.getList( "children" ).get( 0 ) ).getName() );
      // The item keeps its UID through the save and load.
      assertEquals( child.getUID(), ( (TestModel) loaded.getList( "children" ).get( 0 ) ).getUID() );
      assertEquals( List.of( "a <&>", "c" ), items( loaded.getList( "items" ) ) );

      // The same list instance follows a write of its property, and loading fires no "-added".
      ReadonlyList<?> lstLoaded = loaded.getList( "items" );
      List<String> lstLoadedEvent = events( loaded );
      TestModel other = new TestModel();
      other.setList( "items", List.of( "x", "y", "z" ) );
      // Writing the raw xmllist property refreshes the existing list instance rather than
      // replacing it.
      loaded.setModelProperty( "xmllist-items", other.getModelProperty( "xmllist-items", "" ), false );
      assertSame( lstLoaded, loaded.getList( "items" ) );
      assertEquals( List.of( "x", "y", "z" ), items( lstLoaded ) );
      loaded.setXML( mod.toXML() );
      assertEquals( List.of( "a <&>", "c" ), items( lstLoaded ) );
      assertFalse( lstLoadedEvent.stream().anyMatch( s -> s.contains( "-added" ) ), lstLoadedEvent.toString() );

      // Removing the last item removes the property.
      other.setList( "items", List.of() );
      // Emptying a list removes its property instead of storing an empty one.
      assertFalse( other.getModelProperties().containsKey( "xmllist-items" ) );
      assertTrue( other.getList( "items" ).isEmpty() );
   }

   @Test
   void legacyKeysAreMigratedOnceAndAfterLoading() throws Exception
   {
      TestModel mod = new TestModel();
      // The check runs lazily on the first read and only once.
      assertEquals( "", mod.getModelProperty( "x", "" ) );
      mod.getModelProperty( "y", "" );
      assertEquals( 1, mod.miChecks );

      // A legacy key set directly is only migrated when XML is loaded; the migration may itself use lists.
      mod.setModelProperty( "oldKey", "v1", false );
      TestModel loaded = new TestModel();
      loaded.setXML( mod.toXML() );
      assertEquals( "v1", loaded.getModelProperty( "newKey", "" ) );
      assertFalse( loaded.getModelProperties().containsKey( "oldKey" ) );
      assertEquals( List.of( "from-v1" ), items( loaded.getList( "items" ) ) );
      // The hook ran for every property loaded, after the migration.
      assertTrue( loaded.mlstSet.containsAll( List.of( "newKey", "uid", "vcid", "viid", "items" ) ), loaded.mlstSet
            .toString() );
      // oldKey never reaches the hook, because the migration removed it before the loaded
      // properties were passed on.
      assertFalse( loaded.mlstSet.contains( "oldKey" ) );

      // null removes a key; removing and unchanged values do not run the hook.
      loaded.mlstSet.clear();
      loaded.setModelProperty( "newKey", (String) null, false );
      assertEquals( "def", loaded.getModelProperty( "newKey", "def" ) );
      loaded.setModelProperty( "k", "v", false );
      loaded.setModelProperty( "k", "v", false );
      loaded.removeModelProperty( "k" );
      // The null write reaches the hook as "newKey", while the repeated "v" and
      // removeModelProperty add nothing.
      assertEquals( List.of( "newKey", "k" ), loaded.mlstSet );
   }

   @Test
   void changesAreSignalledInBatchesAndNotWhenSilent() throws Exception
   {
      TestModel mod = new TestModel();
      mod.getName();
      List<String> lstEvent = events( mod );
      List<String> lstNamed = new ArrayList<String>();
      // A listener for one property receives old and new values; "minute" had none before, so the
      // old value is null.
      mod.addPropertyChangeListener( "minute", e -> lstNamed.add( e.getOldValue() + ">" + e.getNewValue() ) );
      long lBefore = mod.latestChangeTimeProperty().get();

      mod.setModelProperty( "hour", "10", true );
      mod.setModelProperty( "minute", "30", true );
      assertEquals( List.of(), lstEvent );
      mod.setModelProperty( "second", "0", false );
      // The write with fMoreUpdates false sends the whole held batch in call order, then one LUT.
      assertEquals( List.of( "hour=10", "minute=30", "second=0", "LUT" ), lstEvent );
      assertEquals( List.of( "null>30" ), lstNamed );
      assertTrue( mod.latestChangeTimeProperty().get() > lBefore );

      // An unchanged value ends a batch too, but signals nothing by itself.
      lstEvent.clear();
      mod.setModelProperty( "hour", "11", true );
      mod.setModelProperty( "second", "0", false );
      mod.setModelProperty( "second", "0", false );
      // The unchanged "second" still ends the batch, sending hour=11 and LUT, and the repeat after
      // it sends nothing.
      assertEquals( List.of( "hour=11", "LUT" ), lstEvent );

      lstEvent.clear();
      mod.setSilent( true );
      mod.setModelProperty( "hour", "12", false );
      mod.addToList( "items", "quiet" );
      mod.setSilent( false );
      // While silent, values and list items are stored but no events are sent, not even once
      // silence is turned off.
      assertEquals( List.of(), lstEvent );
      assertEquals( "12", mod.getModelProperty( "hour", "" ) );
      assertEquals( 1, mod.getList( "items" ).size() );

      // Loading XML signals one LUT only.
      TestModel other = new TestModel();
      other.setModelProperty( "hour", "1", false );
      mod.setXML( other.toXML() );
      // Loading replaces the properties but sends only a single LUT.
      assertEquals( List.of( "LUT" ), lstEvent );
   }

   @Test
   void editableCopyIsMergedBackUnderTheOldUid() throws Exception
   {
      TestModel mod = new TestModel();
      mod.setName( "model" );
      // A "pw-" key, which the HTML dump must leave out.
      mod.setModelProperty( "pw-secret", "s3cret", false );
      mod.setModelProperty( "size", "b", false );
      Element el = mod.toXML();
      assertEquals( "propertyModel", el.getTagName() );
      assertEquals( TestModel.class.getName(), el.getAttribute( "class" ) );

      // The copy gets its own UID and starts with no edited values; each later write shows in
      // getEditedValues.
      APropertyModel edit = mod.createEditableCopy();
      assertNotEquals( mod.getUID(), edit.getUID() );
      assertTrue( edit.getEditedValues().isEmpty() );
      edit.setModelProperty( "size", "c", false );
      assertEquals( "c", edit.getEditedValues().get( "size" ) );
      // Compares mod's "size" with the copy's: "b" sorts before "c", so the result is negative.
      assertTrue( mod.compare( "size", edit ) < 0 );
      String strUID = mod.getUID();
      // Merging takes over the edited values while mod keeps its own UID.
      mod.mergeEdited( edit );
      assertEquals( "c", mod.getModelProperty( "size", "" ) );
      assertEquals( strUID, mod.getUID() );

      String strHTML = mod.toHTMLString();
      // The HTML starts with the name and class in an h5 heading, then has one table row per
      // property.
      assertTrue( strHTML.startsWith( "<h5>model [" + TestModel.class.getName() + "]</h5>" ), strHTML );
      assertTrue( strHTML.contains( "<tr><th>size</th><td>c</td></tr>" ), strHTML );
      assertFalse( strHTML.contains( "s3cret" ) );
   }
}
