package se.obmevo.corbit.common;

/**
 * Interface for filter models: an item leaves a filter through the pass, no-pass or pass-on
 * connector.
 */
public interface IWorkflowFilterModel extends IWComponentModel
{
   /**
    * Get the UID of the connector for items that do not pass.
    *
    * @return The connector UID.
    */
   public String getConnectorNoPassUID();

   /**
    * Get the UID of the connector for items that pass on.
    *
    * @return The connector UID.
    */
   public String getConnectorPassonUID();

   /**
    * Get the UID of the connector for items that pass.
    *
    * @return The connector UID.
    */
   public String getConnectorPassUID();
}
