package se.obmevo.corbit.common;

/**
 * A shared resource of the server, such as a server connection that several workflows use.
 */
public interface ICorbitCommonResource
{
   /**
    * Get the kind of the resource, shown to a user, e.g. "Cargo Server".
    *
    * @return The resource type.
    */
   public String getResourceType();
}
