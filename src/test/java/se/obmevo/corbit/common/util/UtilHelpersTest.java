/*
 * Calls four small helpers with chosen inputs and checks their exact outputs: FTUtil's path
 * conversion and XML source list, the component/error split of ErrorOutputParser UIDs, the length
 * cap of MaxLengthStringBuffer, and CorbitUtil.checkDeadlocks reporting. The deadlock test builds
 * two real deadlocks. The first uses ReentrantLocks, which it can break by interrupting. The
 * second uses monitors, whose daemon threads stay blocked. A capturing log manager is installed
 * for it and reset to null in a finally block.
 */
package se.obmevo.corbit.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import javax.xml.xpath.XPathConstants;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import se.obmevo.core.LUtil;
import se.obmevo.corbit.common.ErrorOutputParser;
import se.obmevo.log.ALogManager;

/**
 * The small helpers of the first commit: FTUtil's path and source list, ErrorOutputParser,
 * MaxLengthStringBuffer and CorbitUtil.checkDeadlocks.
 */
class UtilHelpersTest
{
   @Test
   void ftUtilPathAndSourceList() throws Exception
   {
      // Backslashes become forward slashes, while the existing slash and the space are kept.
      assertEquals( "Server/Volume/in/a b.pdf", FTUtil.win2macPath( "Server\\Volume\\in/a b.pdf" ) );
      assertEquals( "", FTUtil.win2macPath( "" ) );

      // The second item holds each character XML must escape, and the Integer 7 checks that
      // non-String items are written as text; reading the XML back proves both survive unchanged.
      String strXML = FTUtil.formatSourceList( Arrays.<Object>asList( "/in/a.pdf", "<b> & \"c\"", 7 ) );
      Document doc = LUtil.getXMLDocument( strXML );
      assertEquals( "sourceList", doc.getDocumentElement().getNodeName() );
      NodeList nl = (NodeList) LUtil.getXPathResult( doc.getDocumentElement(), "sourceItem", null, XPathConstants.NODESET );
      assertEquals( 3, nl.getLength() );
      assertEquals( "/in/a.pdf", LUtil.getNodeValue( nl.item( 0 ) ) );
      assertEquals( "<b> & \"c\"", LUtil.getNodeValue( nl.item( 1 ) ) );
      assertEquals( "7", LUtil.getNodeValue( nl.item( 2 ) ) );
      // An empty list still gives a parseable document, only with no sourceItem elements.
      assertEquals( 0, ( (NodeList) LUtil.getXPathResult( LUtil.getXMLDocument( FTUtil.formatSourceList( new ArrayList<Object>() ) )
         .getDocumentElement(), "sourceItem", null, XPathConstants.NODESET ) ).getLength() );
   }

   @Test
   void errorOutputParserSplitsItsUID()
   {
      // The UID joins the two parts with '#' and is split again at the first '#', so an error ID
      // that itself holds '#' ("e#7") comes back whole.
      String strUID = ErrorOutputParser.createUID( "c1", "e#7" );
      assertEquals( "c1#e#7", strUID );
      assertEquals( "c1", ErrorOutputParser.getComponentVIID( strUID ) );
      assertEquals( "e#7", ErrorOutputParser.getErrorID( strUID ) );
      // With no '#', the whole string is taken as the error ID and the component part is empty.
      assertEquals( "", ErrorOutputParser.getComponentVIID( "plain" ) );
      assertEquals( "plain", ErrorOutputParser.getErrorID( "plain" ) );
      // Null parts are written as the text "null" rather than refused.
      assertEquals( "null#null", ErrorOutputParser.createUID( null, null ) );
   }

   @Test
   void maxLengthStringBufferDropsWhatWouldPassTheLimit()
   {
      // Limit of 10: an append or insert that would pass it is dropped whole, never cut.
      MaxLengthStringBuffer buf = new MaxLengthStringBuffer( 10 );
      assertEquals( 0, buf.length() );
      buf.append( "abcdef" );
      // 6 + 5 = 11 passes the limit, so "ghijk" is not added at all.
      buf.append( "ghijk" );
      assertEquals( "abcdef", buf.getBuffer().toString() );
      // 4 + 6 = 10 exactly reaches the limit, so this insert is kept.
      buf.insert( 0, "1234" );
      assertEquals( "1234abcdef", buf.getBuffer().toString() );
      // At 10 characters, even one more character, at the end or inside, is dropped.
      buf.append( "x" );
      buf.insert( 2, "y" );
      assertEquals( 10, buf.length() );
      assertEquals( "1234abcdef", buf.getBuffer().toString() );
   }

   @Test
   void checkDeadlocksReportsDeadlockedThreads() throws Exception
   {
      List<String> lstLog = new ArrayList<String>();
      LUtil.setLogManager( new ALogManager( Level.ALL, "test" )
      {
         @Override
         public void log( Level level, String strMessage, Throwable t )
         {
            lstLog.add( level + " " + strMessage );
         }
      } );
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      PrintStream out = new PrintStream( bytes, true, StandardCharsets.UTF_8 );
      ReentrantLock lockA = new ReentrantLock();
      ReentrantLock lockB = new ReentrantLock();
      // Each thread counts down while holding its first lock and waits for the other, so both hold
      // one lock before either asks for its second.
      CountDownLatch latch = new CountDownLatch( 2 );
      Thread thrA = deadlocker( "dl-first", lockA, lockB, latch );
      // Opposite lock order from dl-first, so each thread waits for the lock the other holds.
      Thread thrB = deadlocker( "dl-second", lockB, lockA, latch );
      try
      {
         // nothing to report yet
         CorbitUtil.checkDeadlocks( out );
         assertEquals( "", bytes.toString( StandardCharsets.UTF_8 ) );
         assertTrue( lstLog.isEmpty() );

         thrA.start();
         thrB.start();
         long lEnd = System.currentTimeMillis() + 10000;
         // Polls for up to 10 seconds until both locks have a waiting thread, that is, until both
         // threads are stuck on their second lock.
         while ( !( lockA.hasQueuedThreads() && lockB.hasQueuedThreads() ) && System.currentTimeMillis() < lEnd )
         {
            Thread.sleep( 10 );
         }
         CorbitUtil.checkDeadlocks( out );
         String strOut = bytes.toString( StandardCharsets.UTF_8 );
         assertTrue( strOut.startsWith( "----- Deadlock detected ------" ), strOut );
         assertTrue( strOut.contains( "dl-first #" + thrA.getId() ) && strOut.contains( "dl-second #" + thrB.getId() ), strOut );
         // dl-first waits on the lock dl-second holds, so dl-second is named as owner.
         assertTrue( strOut.contains( "Owner thread: dl-second" ) && strOut.contains( "Thread history" ) );
         // The deadlock is logged once, at SEVERE, as HTML with each thread under an h3 heading.
         assertEquals( 1, lstLog.size() );
         assertTrue( lstLog.get( 0 ).startsWith( "SEVERE " ) && lstLog.get( 0 ).contains( "Deadlock detected" )
            && lstLog.get( 0 ).contains( "<h3>dl-first #" ), lstLog.get( 0 ) );
      }
      finally
      {
         // lockInterruptibly lets the interrupts end both waits, so the locks are released and the
         // threads finish; each join waits at most 5 seconds.
         thrA.interrupt();
         thrB.interrupt();
         thrA.join( 5000 );
         thrB.join( 5000 );
         LUtil.setLogManager( null );
      }

      // a monitor deadlock is found by both lookups and reported once; its daemon threads stay blocked
      CountDownLatch latchMonitor = new CountDownLatch( 2 );
      Object objA = new Object();
      Object objB = new Object();
      for ( Object[] rgLock : new Object[][] { { objA, objB }, { objB, objA } } )
      {
         Thread thr = new Thread( () -> {
            synchronized ( rgLock[0] )
            {
               latchMonitor.countDown();
               while ( latchMonitor.getCount() > 0 )
               {
                  Thread.onSpinWait();
               }
               // Blocks for good, because a monitor wait can't be interrupted; this is why the
               // threads are daemons and are never joined.
               synchronized ( rgLock[1] )
               {
               }
            }
         }, "dl-monitor" );
         thr.setDaemon( true );
         thr.start();
      }
      long lEnd = System.currentTimeMillis() + 10000;
      while ( ManagementFactory.getThreadMXBean().findMonitorDeadlockedThreads() == null && System.currentTimeMillis() < lEnd )
      {
         Thread.sleep( 10 );
      }
      // Drops the earlier lock report so only the monitor output is counted.
      bytes.reset();
      CorbitUtil.checkDeadlocks( out );
      // split with limit -1 keeps trailing empty parts, so the count is exact: two owner lines,
      // one per thread, show the deadlock is reported once although both lookups find it.
      assertEquals( 2, bytes.toString( StandardCharsets.UTF_8 ).split( "Owner thread: dl-monitor", -1 ).length - 1 );
   }

   /**
    * Builds a daemon thread without starting it: it locks lockFirst, meets its partner at the
    * latch, then tries lockSecond.
    */
   private static Thread deadlocker( String strName, ReentrantLock lockFirst, ReentrantLock lockSecond, CountDownLatch latch )
   {
      Thread thr = new Thread( () -> {
         try
         {
            lockFirst.lockInterruptibly();
            try
            {
               latch.countDown();
               // Capped at 5 seconds, so a thread whose partner never arrives still goes on.
               latch.await( 5, TimeUnit.SECONDS );
               lockSecond.lockInterruptibly();
               lockSecond.unlock();
            }
            finally
            {
               // Runs on both a normal end and an interrupt, so lockFirst is released whenever it
               // was taken.
               lockFirst.unlock();
            }
         }
         catch ( InterruptedException e )
         {
            // ends the deadlock
         }
      }, strName );
      thr.setDaemon( true );
      return thr;
   }
}
