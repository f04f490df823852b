/*
 * Drives a CargoServerModel subclass the way a settings form would, feeding layout input models
 * one at a time through applyTransferChange. It then checks the scheme, address, port and path the
 * model parsed from them. The subclass's connection check logs in to a CargoStandInServer that is
 * started before each test and stopped after it. The test polls the model's status until the check
 * has reported.
 */
package se.obmevo.corbit.common.cargo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.LayoutTextAreaModel;
import se.obmevo.core.layout.LayoutTextFieldModel;

/**
 * CargoServerModel settings from layout inputs, and a connection check against the stand-in.
 */
public class CargoServerModelTest
{
   /**
    * Started fresh for each test with one user, so no session or user carries over between tests.
    */
   private CargoStandInServer mserver;

   /**
    * A Cargo server resource as a caller writes one: its connection check logs in with CargoUtil.
    */
   public static class TestCargoServerModel extends CargoServerModel
   {
      private static final long serialVersionUID = 1L;

      @Override
      protected void checkConnectionImpl()
      {
         // The check logs in with the model's current settings. A successful login is logged out
         // again, so the check leaves no session open on the server.
         CargoUtil util = new CargoUtil( null, null, 50 );
         util.setData( getCargoScheme(), getCargoServerAddress(), getCargoPath(), getCargoServerPort() );
         try
         {
            boolean fOK = util.doLogin( getCargoUser(), getCargoPassword() );
            if ( fOK )
            {
               util.doLogout();
            }
            // A refused login and an exception both give error; the second argument holds the
            // readable reason.
            setConnectionStatus( fOK ? "open" : "error", fOK ? "Connected" : "Login refused", "" );
         }
         catch ( Exception e )
         {
            setConnectionStatus( "error", e.toString(), "" );
         }
      }
   }

   @BeforeEach
   public void start() throws Exception
   {
      mserver = new CargoStandInServer();
      mserver.addUser( "anna", "secret" );
   }

   @AfterEach
   public void stop()
   {
      mserver.stop();
   }

   private static <M extends ILayoutComponentModel> ILayoutComponent<M> input( M model )
   {
      // The lambda implements ILayoutComponent by returning the given model, so a bare model can
      // be passed where a component is expected.
      return () -> model;
   }

   private static String awaitStatus( CargoServerModel mod, String strOld ) throws InterruptedException
   {
      // Polls every 100 ms for up to 100 rounds, about ten seconds, while the status still equals
      // the old value. It then returns whatever the status is, so a timeout shows up as a failed
      // assertion on the old value.
      for ( int i = 0; i < 100 && strOld.equals( mod.getConnectionStatus() ); i++ )
      {
         Thread.sleep( 100 );
      }
      return mod.getConnectionStatus();
   }

   @Test
   public void settingsFromLayoutInputsAndConnectionCheck() throws Exception
   {
      TestCargoServerModel mod = new TestCargoServerModel();
      mod.applyTransferChange( input( new LayoutTextFieldModel( CargoServerModel.INPUT_KEY_HOST, "http://127.0.0.1" ) ) );
      mod.applyTransferChange( input( new LayoutTextAreaModel( CargoServerModel.INPUT_KEY_PORT, "" + mserver.getPort() ) ) );
      mod.applyTransferChange( input( new LayoutTextFieldModel( CargoServerModel.INPUT_KEY_PATH, CargoStandInServer.SERVLET_PATH ) ) );
      mod.applyTransferChange( input( new LayoutTextFieldModel( CargoServerModel.INPUT_KEY_USER, "anna" ) ) );
      mod.applyTransferChange( input( new LayoutTextFieldModel( CargoServerModel.INPUT_KEY_PASSWORD, "secret" ) ) );
      assertEquals( "http", mod.getCargoScheme() );
      assertEquals( "127.0.0.1", mod.getCargoServerAddress() );
      assertEquals( mserver.getPort(), mod.getCargoServerPort() );
      assertEquals( CargoStandInServer.SERVLET_PATH, mod.getCargoPath() );
      // The status starts as closed and turns open once the check succeeds; the status text serves
      // as the failure message.
      assertEquals( "open", awaitStatus( mod, "closed" ), mod.getConnectionStatusText() );

      // A changed password is checked again
      mod.applyTransferChange( input( new LayoutTextFieldModel( CargoServerModel.INPUT_KEY_PASSWORD, "wrong" ) ) );
      assertEquals( "error", awaitStatus( mod, "open" ) );
   }
}
