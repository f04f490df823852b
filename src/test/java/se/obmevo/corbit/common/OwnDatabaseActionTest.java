/*
 * Tests the database action model and the FTUtil helpers that bind its parameters to JDBC. One
 * test saves and loads parameter lists, call type and login type through XML and checks that
 * legacy keys are converted. The other opens an in-memory H2 database and maps three static
 * methods of this class to SQL aliases. It then binds parameters to CallableStatements the way a
 * caller does, turning each parameter model into the map that FTUtil.setParameter reads.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionDatabaseModel;

/**
 * The settings of a database action, and its parameters applied to a real JDBC
 * call (in-memory H2) the way a caller applies them.
 */
public class OwnDatabaseActionTest
{
   /** Java functions the in-memory database calls. */
   public static int twice( int i )
   {
      return 2 * i;
   }

   /**
    * Set by remember when the REMEMBER alias runs; it is static because H2 calls the static
    * method, and the test reads it after the call.
    */
   static String mstrRemembered;

   public static void remember( String str )
   {
      mstrRemembered = str;
   }

   public static String describe( String str, java.sql.Date date )
   {
      // A SQL NULL argument arrives as Java null and prints as "none", which shows whether the
      // text "null" was bound as NULL.
      return ( str == null ? "none" : str ) + "@" + date;
   }

   /** What a caller hands to FTUtil.setParameter for a function parameter. */
   private static Map<String, Object> data( DatabaseParameterValueType type, DatabaseParameterPlacementType placement,
         String strPlacement, String strValue, String strDateFormat )
   {
      // The keys are the ones FTUtil.setParameter reads: "type", "recognition" for the placement,
      // "recognitionValue", "value" and "dateFormat".
      Map<String, Object> map = new HashMap<>();
      map.put( "type", type.getValue() );
      map.put( "recognition", placement.getValue() );
      map.put( "recognitionValue", strPlacement );
      map.put( "value", strValue );
      map.put( "dateFormat", strDateFormat );
      return map;
   }

   @Test
   void parameterListsAndCallTypeAreSavedLoadedAndConverted() throws Exception
   {
      ActionDatabaseModel mod = new ActionDatabaseModel();
      mod.setFunctionName( "TWICE" );
      mod.setCallType( DatabaseCallType.FUNCTION );
      // The bucket placeholder is stored unresolved as the parameter value and must come back
      // unchanged after loading.
      mod.addToList( ActionDatabaseModel.P_FUNCTION_PARAMETER_LIST, new DatabaseFunctionParameterModel(
            DatabaseParameterValueType.INT, DatabaseParameterPlacementType.INDEX, "1", "%BUCKET[n]%", null ) );
      mod.addToList( ActionDatabaseModel.P_PROCEDURE_PARAMETER_LIST, new DatabaseProcedureParameterModel(
            DatabaseParameterType.INOUT, DatabaseParameterValueType.STRING, DatabaseParameterPlacementType.KEY, "name",
            "in", "outKey", null ) );

      ActionDatabaseModel loaded = new ActionDatabaseModel();
      loaded.setXML( mod.toXML() );
      assertEquals( DatabaseCallType.FUNCTION, loaded.getDatabaseCallType() );
      DatabaseFunctionParameterModel function = loaded.getDatabaseFunctionParameters().get( 0 );
      assertEquals( DatabaseParameterValueType.INT, function.getValueType() );
      assertEquals( "%BUCKET[n]%", function.getValue() );
      DatabaseProcedureParameterModel procedure = loaded.getDatabaseProcedureParameters().get( 0 );
      assertEquals( DatabaseParameterType.INOUT, procedure.getParameterType() );
      assertEquals( "outKey", procedure.getOutputValue() );

      // a chosen query stays a query when loaded, even with a procedure name left in the settings
      mod.setProcedureName( "LEFT_OVER" );
      mod.setCallType( DatabaseCallType.QUERY );
      mod.setLoginType( DatabaseLoginType.REGULAR );
      mod.setWindowsDomain( "DOMAIN" );
      loaded.setXML( mod.toXML() );
      assertEquals( DatabaseCallType.QUERY, loaded.getDatabaseCallType() );
      assertEquals( DatabaseLoginType.REGULAR, loaded.getDatabaseLoginType() );

      // legacy settings become the current ones
      ActionDatabaseModel legacy = new ActionDatabaseModel();
      // The legacy keys ".proc", "windowsDomain", ".procParam" and "functionParamIn" are written
      // directly, bypassing the setters.
      legacy.setModelProperty( ".proc", "UPDATE_NAME", false );
      legacy.setModelProperty( "windowsDomain", "CORP", false );
      legacy.setModelProperty( "password", "secret", false );
      legacy.setModelProperty( ".procParam", "<databaseParameter parameterType=\"in\" type=\"string\" recognition=\"index\">"
            + "<recognitionValue>2</recognitionValue><value>abc</value><key>k</key></databaseParameter>", false );
      legacy.setModelProperty( "functionParamIn", "<databaseParameter type=\"91\" recognition=\"key\" dateFormat=\"yyyy-MM-dd\">"
            + "<recognitionValue>day</recognitionValue><value>2026-03-10</value></databaseParameter>", false );
      // (a model saved before call and login types existed)
      legacy.removeModelProperty( ActionDatabaseModel.P_CALL_TYPE );
      legacy.removeModelProperty( ActionDatabaseModel.P_LOGIN_TYPE );
      ActionDatabaseModel converted = new ActionDatabaseModel();
      converted.setXML( legacy.toXML() );
      assertEquals( "UPDATE_NAME", converted.getDatabaseProcedureName() );
      assertEquals( DatabaseCallType.PROCEDURE, converted.getDatabaseCallType() );
      assertEquals( DatabaseLoginType.IWA, converted.getDatabaseLoginType() );
      assertEquals( "secret", converted.getDatabasePassword() );
      procedure = converted.getDatabaseProcedureParameters().get( 0 );
      assertEquals( DatabaseParameterType.IN, procedure.getParameterType() );
      // The legacy index placement keeps its value "2", the old value becomes the input value, and
      // the key becomes the output value.
      assertEquals( "2", procedure.getPlacementValue() );
      assertEquals( "abc", procedure.getInputValue() );
      assertEquals( "k", procedure.getOutputValue() );
      function = converted.getDatabaseFunctionParameters().get( 0 );
      assertEquals( DatabaseParameterValueType.DATE, function.getValueType() );
      assertEquals( "yyyy-MM-dd", function.getDateFormat() );
      // The old key is expected to be removed once it has been converted.
      assertEquals( "", converted.getModelProperty( ".procParam", "" ) );
   }

   @Test
   void parametersAreAppliedToACallableStatement() throws Exception
   {
      // The named in-memory database exists only while this connection is open, so it is gone when
      // the try block closes the connection.
      try ( Connection conn = DriverManager.getConnection( "jdbc:h2:mem:own-database-action" ) )
      {
         // Each alias binds an SQL function name to a public static method of this class, named by
         // its full class name.
         conn.createStatement().execute( "CREATE ALIAS TWICE FOR \"" + getClass().getName() + ".twice\"" );
         conn.createStatement().execute( "CREATE ALIAS DESCRIBE FOR \"" + getClass().getName() + ".describe\"" );
         conn.createStatement().execute( "CREATE ALIAS REMEMBER FOR \"" + getClass().getName() + ".remember\"" );

         // a function: its result is parameter 1, so the parameters move one place
         ActionDatabaseModel mod = new ActionDatabaseModel();
         mod.addToList( ActionDatabaseModel.P_FUNCTION_PARAMETER_LIST, new DatabaseFunctionParameterModel(
               DatabaseParameterValueType.INT, DatabaseParameterPlacementType.INDEX, "1", "21", null ) );
         // The leading "? =" makes the result parameter 1, and the offset 1 passed to setParameter
         // moves placement index "1" to position 2.
         try ( CallableStatement stmt = conn.prepareCall( "{? = call TWICE(?)}" ) )
         {
            FTUtil.registerOutParameter( stmt, DatabaseParameterValueType.INT.getValue(),
                  DatabaseParameterPlacementType.INDEX.getValue(), "1" );
            for ( DatabaseFunctionParameterModel p : mod.getDatabaseFunctionParameters() )
            {
               FTUtil.setParameter( stmt, data( p.getValueType(), p.getPlacementType(), p.getPlacementValue(), p.getValue(),
                     p.getDateFormat() ), 1 );
            }
            stmt.execute();
            // 21 is bound as parameter 2, twice doubles it, and the result is read from parameter
            // 1: 42.
            assertEquals( 42, stmt.getInt( 1 ) );
         }

         // "null" is sent as SQL NULL, and a date type is read with its date format
         try ( CallableStatement stmt = conn.prepareCall( "{? = call DESCRIBE(?, ?)}" ) )
         {
            FTUtil.registerOutParameter( stmt, "string", "index", "1" );
            // The text "null" is bound as SQL NULL, so describe receives null and writes "none".
            FTUtil.setParameter( stmt, data( DatabaseParameterValueType.STRING, DatabaseParameterPlacementType.INDEX, "1",
                  "null", null ), 1 );
            // The date text is parsed with the pattern dd.MM.yyyy, and java.sql.Date then prints
            // it in year-month-day form, which is what the expected string contains.
            FTUtil.setParameter( stmt, data( DatabaseParameterValueType.DATE, DatabaseParameterPlacementType.INDEX, "2",
                  "10.03.2026", "dd.MM.yyyy" ), 1 );
            stmt.execute();
            assertEquals( "none@2026-03-10", stmt.getString( 1 ) );
         }

         // a procedure call with an input parameter, placed by index
         try ( CallableStatement stmt = conn.prepareCall( "{call REMEMBER(?)}" ) )
         {
            // The overload without an offset is used because there is no result parameter, so
            // index "1" binds the only placeholder.
            FTUtil.setParameter( stmt, data( DatabaseParameterValueType.CHAR, DatabaseParameterPlacementType.INDEX, "1", "x",
                  null ) );
            stmt.execute();
         }
         assertEquals( "x", mstrRemembered );
      }
   }
}
