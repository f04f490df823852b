package se.obmevo;

/**
 * Marks a user account model.
 */
public interface IUserModel
{
}
