/*
 * Immutable, serializable pair of a type and a text, both set by the constructor; toString joins
 * them as "type: text" and prints "null" for a missing part.
 */
package se.obmevo.core;

import java.io.Serializable;

/**
 * A notification held by a {@link NotificationHolder}: a type and a text.
 */
public class NotificationData implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final String mstrType;
   private final String mstrText;

   public NotificationData( String strType, String strText )
   {
      mstrType = strType;
      mstrText = strText;
   }

   @Override
   public String toString()
   {
      return mstrType + ": " + mstrText;
   }
}
