package se.obmevo;

/**
 * A user account.
 */
public interface IUserModel
{
   public int getID();

   public String getName();

   public String getEmail();

   public String getLogin();

   public String toLogString();
}
