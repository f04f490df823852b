package se.obmevo.corbit.common;

import se.obmevo.core.AVersionModel;

/**
 * {@code DatabaseProcedureParameterModel} defines a model used to communicate information between client and server
 * about a database procedure parameter.
 * 
 * <p>Property description is outlined below:
 * <pre>{@code databaseID}      - Identification number of the database in which the parameter occur.</pre>
 * <pre>{@code dateFormat}      - Format of the date (valid if the valueType is a Date type). </pre>
 * <pre>{@code inputValue}      - Value from which the output value is evaluated.</pre>
 * <pre>{@code outputValue}     - Value evaluated from the input value.</pre>
 * <pre>{@code parameterType}   - Value from {@link DatabaseParameterType}.</pre>
 * <pre>{@code placementType}   - Value from {@link DatabaseParameterPlacementType}.</pre>
 * <pre>{@code placementValue}   - Value representing the position of the parameter.</pre>
 * <pre>{@code valueType}       - Value from {@link DatabaseParameterValueType}.</pre>
 */
public class DatabaseProcedureParameterModel extends AVersionModel implements IDatabaseModel
{
   /**
    * Serial version UID.
    */
   private static final long serialVersionUID = 1L;
   
   /* Database behavior defining to which database the parameter shall be used with. */
   public static final String P_DATABASE_DELETED = "databaseDeleted";
   public static final String P_DATABASE_ID = "databaseID";
   
   
   /* Property defining the date format of the specified parameter. */
   public static final String P_DATE_FORMAT = "dateFormat";
   
   
   /* Properties defining the input and output values of the parameter. */
   public static final String P_INPUT_VALUE = "inputValue";
   public static final String P_OUTPUT_VALUE = "outputValue";
   
   /* Properties defining the parameter, placement and value types. */
   public static final String P_PARAMETER_TYPE = "parameterType";
   public static final String P_PLACEMENT_TYPE = "placementType";
   public static final String P_VALUE_TYPE = "valueType";
   
   
   /* Property defining the position of the parameter. */
   public static final String P_PLACEMENT_VALUE = "placementValue";
   
   
   /**
    * Basic constructor used to create a new instance of the model.
    */
   public DatabaseProcedureParameterModel()
   {
	   super();
   }
   
   
   /**
    * Create a new instance of the model with the given model properties.
    * 
    * @param type                Type of parameter.
    * @param valueType           Type of value to expect.
    * @param placementType       Type of placement.
    * @param strPlacementValue   Identifying positioning value for the placement.
    * @param strInputValue       Value of the received input value.
    * @param strOutputValue      Value of the corrected to the received input value.
    * @param strDateFormat       Format of a date value.
    */
   public DatabaseProcedureParameterModel(DatabaseParameterType type,
                              DatabaseParameterValueType valueType,
                              DatabaseParameterPlacementType placementType,
                              String strPlacementValue,
                              String strInputValue,
                              String strOutputValue,
                              String strDateFormat)
   {
      // Runs the no-argument constructor, and through it the base constructor, before any property
      // is written.
      this();
      
      // Set parameter values.
      setParameterType( type );
      // The setters write independent properties, so their order does not matter. Database id and
      // deleted state are not set here and read as -1 and false until set.
      setValueType( valueType );
      setPlacementType( placementType );
      setPlacementValue( strPlacementValue );
      setInputValue( strInputValue );
      setOutputValue( strOutputValue );
      setDateFormat( strDateFormat );
   }
   

   /**
    * Method is used to return the database identification number for which this parameter belongs.
    *
    * @return Identification number of the database in which this model is linked with
    */
   @Override
   public int getDatabaseID()
   {
      // Reads back -1 when no database id is stored. Integer.parseInt throws NumberFormatException
      // if the stored text is not a plain integer, so this property must only be written as
      // digits, as setDatabaseID does.
      return Integer.parseInt( getModelProperty(P_DATABASE_ID, "-1") );
   }
   
   
   /**
    * Method is used to return the date format used to parse the input value with.
    * 
    * @return String representing the date format.
    */
   public String getDateFormat()
   {
      // Falls back to an empty string, not null, when no date format is stored.
      return getModelProperty( P_DATE_FORMAT, "" );
   }
   
   
   /**
    * Method is used to return the value set as the input value, i.e. value received by the database adapter.
    * 
    * @return String representing the input value.
    */
   public String getInputValue()
   {
      return getModelProperty( P_INPUT_VALUE, "" );
   }
   
   
   /**
    * Method is used to return the value set as the output value, i.e. value evaluated by this model.
    * 
    * @return String representing the output value.
    */
   public String getOutputValue()
   {
      return getModelProperty( P_OUTPUT_VALUE, "" );
   }
   
   
   /**
    * Method is used to return the parameter type used to describe the direction of the parameter.
    * 
    * @return Parameter type used to describe this model.
    */
   public DatabaseParameterType getParameterType()
   {
      // When no parameter type is stored, the text of NONE is parsed, so the result always comes
      // from parse.
      return DatabaseParameterType.parse( getModelProperty( P_PARAMETER_TYPE,
                                                      DatabaseParameterType.NONE.getValue() ) );
   }
   
   
   /**
    * Method is used to return the placement type used to describe how to find this particular parameter in the
    * statement.
    * 
    * @return Placement type used to parameter.
    */
   public DatabaseParameterPlacementType getPlacementType()
   {
      // Falls back to the text of NONE when no placement type is stored.
      return DatabaseParameterPlacementType.parse( getModelProperty( P_PLACEMENT_TYPE,
                                                               DatabaseParameterPlacementType.NONE.getValue() ) );
   }
   
   
   /**
    * Method is used to return the value set describing the location of the parameter in the statement.
    * 
    * @return String representing the location of the parameter.
    */
   public String getPlacementValue()
   {
      return getModelProperty( P_PLACEMENT_VALUE, "" );
   }
   
   
   /**
    * Method is used to return the value type used on this parameter.
    * 
    * @return Value type of this parameter.
    */
   public DatabaseParameterValueType getValueType()
   {
      // Falls back to the text of NONE when no value type is stored.
      return DatabaseParameterValueType.parse( getModelProperty( P_VALUE_TYPE,
                                                           DatabaseParameterValueType.NONE.getValue() ) );
   }
   
   
   /**
    * Method is used to return the current delete state of the specified model.
    *
    * @return True, model is set to be deleted; otherwise false
    */
   @Override
   public boolean isDatabaseDeleted()
   {
      // Only the exact lowercase text "true" counts as deleted; "TRUE", "1" or any other value
      // reads as false, and so does an unset property.
      return "true".equals( getModelProperty( P_DATABASE_DELETED, "false" ) );
   }
   
   
   /**
    * Method is used to set the current delete state of the specified model.
    *
    * @param fDeleted     Delete state, i.e. if model should be deleted from the database
    */
   @Override
   public void setDatabaseDeleted( boolean fDeleted )
   {
      // Writes lowercase "true" or "false" so the exact match in isDatabaseDeleted sees the same
      // text.
      setModelProperty( P_DATABASE_DELETED, fDeleted ? "true" : "false", false );
   }
   
   
   /**
    * Method is used to set the database identification value to which this model is linked to.
    *
    * @param iID   Identification number of the database to which this model belongs
    */
   @Override
   public void setDatabaseID( int iID )
   {
      // Negative ids are handed on as null rather than as their digits; other ids become decimal
      // text, e.g. 42 is stored as "42", which getDatabaseID parses back to 42.
      setModelProperty( P_DATABASE_ID, iID < 0 ? null : "" + iID, false );
   }
   
   
   /**
    * Method is used to set the format used to parse the value with if the valueType of the parameter is set as a date.
    * 
    * @param strDateFormat   String representing the format of the date.
    */
   public void setDateFormat( String strDateFormat )
   {
      setModelProperty( P_DATE_FORMAT, strDateFormat, false );
   }
   
   
   /**
    * Method is used to set the value to be used as the input value for this model.
    * 
    * @param strInputValue   String representing the input value.
    */
   public void setInputValue( String strInputValue )
   {
      setModelProperty( P_INPUT_VALUE, strInputValue, false );
   }
   
   
   /**
    * Method is used to set the value to be used as the output value for this model.
    * 
    * @param strOutputValue   String representing the output value.
    */
   public void setOutputValue( String strOutputValue )
   {
      setModelProperty( P_OUTPUT_VALUE, strOutputValue, false );
   }
   
   
   /**
    * Method is used to set the parameter type of this model.
    * 
    * @param type   Type of parameter.
    */
   public void setParameterType( DatabaseParameterType type )
   {
      // A null type is passed on as null; otherwise the stored text is the type's getValue(),
      // which getParameterType hands back to parse.
      setModelProperty( P_PARAMETER_TYPE, type == null ? null : type.getValue(), false );
   }
   
   
   /**
    * Method is used to set the placement type
    * 
    * @param type   The type of placement value.
    */
   public void setPlacementType( DatabaseParameterPlacementType type )
   {
      // Stored as getValue() text so getPlacementType can parse it back; null passes through as
      // null.
      setModelProperty( P_PLACEMENT_TYPE, type == null ? null : type.getValue(), false );
   }
   
   
   /**
    * Method is used to set the placement value.
    * 
    * @param strPlacementValue   String representing the placement value.
    */
   public void setPlacementValue( String strPlacementValue )
   {
      setModelProperty( P_PLACEMENT_VALUE, strPlacementValue, false );
   }
   
   
   /**
    * Method is used to set the value type used for this parameter.
    * 
    * @param type Value type used for this parameter.
    */
   public void setValueType( DatabaseParameterValueType type )
   {
      // Stored as getValue() text so getValueType can parse it back; null passes through as null.
      setModelProperty( P_VALUE_TYPE, type == null ? null : type.getValue(), false );
   }
}
