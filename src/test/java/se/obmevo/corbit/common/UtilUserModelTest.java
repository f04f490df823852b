package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import se.obmevo.util.StringUtil;

/**
 * The user models: FTUserModel keeps its password encoded, CorbitUserModel its role, and both
 * compare and survive their XML as text.
 */
class UtilUserModelTest
{
   @Test
   void ftUserModelStoresThePasswordEncodedAndGivesItBack() throws Exception
   {
      FTUserModel user = new FTUserModel( 42, "uid-42" );
      assertEquals( "", user.getPassword() );
      user.setName( "Admin" );
      user.setPassword( "s3cret åäö" );
      String strStored = user.getModelProperty( FTUserModel.PROP_PASSWORD, "" );
      assertFalse( strStored.isEmpty() );
      assertFalse( strStored.contains( "s3cret" ) );
      assertEquals( "s3cret åäö", user.getPassword() );

      // stored as XML text and read back, as settings are
      String strXML = StringUtil.formatXML( user.toXML() );
      Element el = StringUtil.getXMLRootElement( strXML );
      FTUserModel userRead = new FTUserModel( 0, "other" );
      userRead.setXML( el );
      assertEquals( "s3cret åäö", userRead.getPassword() );
      assertEquals( 42, userRead.getID() );
      assertEquals( "Admin (42)", userRead.toLogString() );

      // a new password replaces the old one; an empty one reads as empty
      user.setPassword( "other" );
      assertEquals( "other", user.getPassword() );
      user.setPassword( "" );
      assertEquals( "", user.getPassword() );

      // with the server's own key set, passwords are kept under it, and one kept under another key
      // does not read
      System.setProperty( StringUtil.P_PASSWORD_KEY, "key of this server" );
      try
      {
         user.setPassword( "mine" );
         assertEquals( "mine", user.getPassword() );
         assertEquals( "", userRead.getPassword() );
      }
      finally
      {
         System.clearProperty( StringUtil.P_PASSWORD_KEY );
      }
      assertEquals( "s3cret åäö", userRead.getPassword() );
   }

   @Test
   void corbitUserModelRoleAndCompare() throws Exception
   {
      CorbitUserModel userA = new CorbitUserModel();
      CorbitUserModel userB = new CorbitUserModel();
      assertSame( CorbitUserRole.READ, userA.getRole() );
      userA.setRole( CorbitUserRole.ADMIN );
      userB.setRole( CorbitUserRole.WRITE );
      userA.setName( "Anna" );
      userB.setName( "Bert" );
      userA.setEmail( "anna@example.org" );
      userB.setEmail( "anna@example.org" );

      // each case compares the given model's value with this one's
      assertTrue( userA.compare( CorbitUserModel.COMPARE_USER_ROLE, userB ) > 0 );
      assertTrue( userA.compare( CorbitUserModel.COMPARE_NAME, userB ) > 0 );
      assertTrue( userB.compare( CorbitUserModel.COMPARE_NAME, userA ) < 0 );
      assertEquals( 0, userA.compare( CorbitUserModel.COMPARE_EMAIL, userB ) );
      assertEquals( -1, userA.compare( CorbitUserModel.COMPARE_USER_ROLE, null ) );
      // unknown ids compare the property itself
      assertNotEquals( 0, userA.compare( CorbitUserModel.P_ROLE, userB ) );

      userA.setDatabaseID( -5 );
      assertEquals( -1, userA.getDatabaseID() );
      userA.setDatabaseID( 7 );
      CorbitUserModel userRead = new CorbitUserModel();
      userRead.setXML( StringUtil.getXMLRootElement( StringUtil.formatXML( userA.toXML() ) ) );
      assertSame( CorbitUserRole.ADMIN, userRead.getRole() );
      assertEquals( 7, userRead.getDatabaseID() );
      assertEquals( "Anna", userRead.getName() );
   }
}
