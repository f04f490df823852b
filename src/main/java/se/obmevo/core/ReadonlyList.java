/*
 * Wraps an ArrayList so outside code can only read it, while same-package owners reach the backing
 * list through items(). Every public read takes the instance's own monitor, so the owner must hold
 * that lock while changing items() for readers to see whole updates.
 */
package se.obmevo.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A list that its readers cannot change. A property model hands out one instance per list key and
 * changes its content itself (lock on the instance while reading it in steps).
 *
 * @param <E> The item type.
 */
public class ReadonlyList<E> implements Iterable<E>
{
   private final List<E> mlst = new ArrayList<E>();

   ReadonlyList()
   {
   }

   public E get( int iIndex )
   {
      synchronized ( this )
      {
         return mlst.get( iIndex );
      }
   }

   public boolean isEmpty()
   {
      synchronized ( this )
      {
         return mlst.isEmpty();
      }
   }

   /**
    * Iterates over a snapshot, so the owner may change the list meanwhile.
    */
   @Override
   public Iterator<E> iterator()
   {
      synchronized ( this )
      {
         // Copying under the lock fixes the iterator's size and order at the moment of the call;
         // remove() on this iterator throws UnsupportedOperationException.
         return Collections.unmodifiableList( new ArrayList<E>( mlst ) ).iterator();
      }
   }

   public int size()
   {
      synchronized ( this )
      {
         return mlst.size();
      }
   }

   @Override
   public String toString()
   {
      synchronized ( this )
      {
         return mlst.toString();
      }
   }

   /**
    * @return The backing list, for the owning model only.
    */
   List<E> items()
   {
      return mlst;
   }
}
