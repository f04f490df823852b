package se.obmevo.corbit.common.example;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.IWComponentUtil;
import se.obmevo.corbit.common.WComponentManagerListener;
import se.obmevo.corbit.common.util.CorbitWorkflowComponentUtil;

/**
 * What a caller of the library writes to create and keep workflow components: an in-memory
 * {@link IWComponentUtil}. Component classes are registered under the class IDs they support
 * ({@link IWComponentModel#getSupportedClassIDs()}, e.g. <code>"system.source.folder"</code>, the
 * <code>CorbitConstants.WCMP_*</code> values); components are kept by their VCID. Listeners hear
 * of every class and component added, changed or removed.
 *
 * <pre>
 * ExampleComponentUtil util = ExampleComponentUtil.install();   // all system components
 * AWComponentModel mod = util.createWComponent( "system.action.copy" );
 * util.addWComponent( mod );
 * </pre>
 */
public class ExampleComponentUtil implements IWComponentUtil
{
   /** The packages of the system components. */
   public static final String[] SYSTEM_COMPONENT_PACKAGES = {
      "se.obmevo.corbit.common.wcomponent.source",
      "se.obmevo.corbit.common.wcomponent.filter",
      "se.obmevo.corbit.common.wcomponent.action" };

   /* Local data members */
   private final Map<String, Class<? extends AWComponentModel>> mmapClass = new ConcurrentHashMap<>();
   private final Map<String, IWComponentModel> mmapModel = new ConcurrentHashMap<>();
   private final List<WComponentManagerListener> mlstListener = new CopyOnWriteArrayList<>();

   /**
    * Create a util with all concrete system components registered and hand it to the library
    * ({@link CorbitWorkflowComponentUtil#setWorkflowComponentUtil}).
    *
    * @return The util that was set.
    * @throws IOException If the component packages cannot be read.
    */
   public static ExampleComponentUtil install() throws IOException
   {
      ExampleComponentUtil util = new ExampleComponentUtil();
      // set first: components that hold a workflow map need the util while they are made
      CorbitWorkflowComponentUtil.setWorkflowComponentUtil( util );
      util.registerSystemComponents();
      return util;
   }

   @Override
   public void addWComponentManagerListener( WComponentManagerListener listener )
   {
      mlstListener.add( listener );
   }

   /**
    * Keep a component under its VCID, replacing one with the same VCID. Listeners hear that it was
    * added, or changed when it replaces one.
    *
    * @param mod The component.
    */
   public void addWComponent( IWComponentModel mod )
   {
      IWComponentModel modOld = mmapModel.put( mod.getVCID(), mod );
      for ( WComponentManagerListener listener : mlstListener )
      {
         if ( modOld == null )
         {
            listener.workflowComponentAdded( mod );
         }
         else
         {
            listener.workflowComponentChanged( mod );
         }
      }
   }

   /**
    * Create a new component of the class registered for the class ID.
    *
    * @return The component, or <code>null</code> if no class is registered for the ID.
    */
   @Override
   public AWComponentModel createWComponent( String strClassID ) throws IllegalArgumentException, SecurityException,
         InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
   {
      Class<? extends AWComponentModel> cls = strClassID == null ? null : mmapClass.get( strClassID );
      return cls == null ? null : cls.getDeclaredConstructor().newInstance();
   }

   /**
    * Get the class IDs that can be created.
    *
    * @return The class IDs, sorted.
    */
   public List<String> getClassIDs()
   {
      return new ArrayList<>( new TreeSet<>( mmapClass.keySet() ) );
   }

   /**
    * Get the class registered for a class ID.
    *
    * @param strClassID The class ID.
    * @return The class, or <code>null</code>.
    */
   public Class<? extends AWComponentModel> getComponentClass( String strClassID )
   {
      return mmapClass.get( strClassID );
   }

   @Override
   public IWComponentModel getModelWithVCID( String strVCID )
   {
      return strVCID == null ? null : mmapModel.get( strVCID );
   }

   /**
    * Register a component class under every class ID an instance of it supports. Listeners hear of
    * each class ID added.
    *
    * @param cls A concrete component class with a public no-argument constructor.
    * @return The class IDs registered.
    * @throws ReflectiveOperationException If the class cannot be instantiated.
    */
   public List<String> registerComponentClass( Class<? extends AWComponentModel> cls ) throws ReflectiveOperationException
   {
      List<String> lstClassID = new ArrayList<>( cls.getDeclaredConstructor().newInstance().getSupportedClassIDs() );
      for ( String strClassID : lstClassID )
      {
         mmapClass.put( strClassID, cls );
         for ( WComponentManagerListener listener : mlstListener )
         {
            listener.workflowComponentClassAdded( strClassID );
         }
      }
      return lstClassID;
   }

   /**
    * Register every concrete component class found in {@link #SYSTEM_COMPONENT_PACKAGES} (in class
    * folders or jars of this class's loader). Abstract components, which a caller subclasses, are
    * left out.
    *
    * @return The number of classes registered.
    * @throws IOException If a package cannot be read.
    */
   public int registerSystemComponents() throws IOException
   {
      int iCount = 0;
      for ( String strPackage : SYSTEM_COMPONENT_PACKAGES )
      {
         for ( String strClassName : listClassNames( strPackage ) )
         {
            Class<?> cls = null;
            try
            {
               cls = Class.forName( strClassName, true, getClass().getClassLoader() );
            }
            catch ( ClassNotFoundException | LinkageError e )
            {
               continue;
            }
            if ( AWComponentModel.class.isAssignableFrom( cls ) && !Modifier.isAbstract( cls.getModifiers() )
                  && Modifier.isPublic( cls.getModifiers() ) )
            {
               try
               {
                  registerComponentClass( cls.asSubclass( AWComponentModel.class ) );
                  iCount++;
               }
               catch ( ReflectiveOperationException | RuntimeException | LinkageError e )
               {
                  // A class that cannot be made is not offered.
               }
            }
         }
      }
      return iCount;
   }

   @Override
   public void removeWComponentManagerListener( WComponentManagerListener listener )
   {
      mlstListener.remove( listener );
   }

   /**
    * Drop the component with the VCID; listeners hear that it was removed.
    *
    * @param strVCID The VCID.
    * @return The component dropped, or <code>null</code> if none was kept.
    */
   public IWComponentModel removeWComponent( String strVCID )
   {
      IWComponentModel mod = strVCID == null ? null : mmapModel.remove( strVCID );
      if ( mod != null )
      {
         for ( WComponentManagerListener listener : mlstListener )
         {
            listener.workflowComponentRemoved( mod );
         }
      }
      return mod;
   }

   /**
    * Stop offering a class ID; listeners hear that it was removed.
    *
    * @param strClassID The class ID.
    */
   public void unregisterComponentClass( String strClassID )
   {
      if ( mmapClass.remove( strClassID ) != null )
      {
         for ( WComponentManagerListener listener : mlstListener )
         {
            listener.workflowComponentClassRemoved( strClassID );
         }
      }
   }

   /**
    * List the top-level classes of a package, from class folders and jars.
    */
   private List<String> listClassNames( String strPackage ) throws IOException
   {
      List<String> lstResult = new ArrayList<>();
      String strPath = strPackage.replace( '.', '/' );
      Enumeration<URL> enm = getClass().getClassLoader().getResources( strPath );
      while ( enm.hasMoreElements() )
      {
         URL url = enm.nextElement();
         if ( "file".equals( url.getProtocol() ) )
         {
            File[] rgFile;
            try
            {
               rgFile = new File( url.toURI() ).listFiles();
            }
            catch ( URISyntaxException e )
            {
               throw new IOException( e );
            }
            for ( File file : rgFile == null ? new File[0] : rgFile )
            {
               addClassName( lstResult, strPackage, file.getName() );
            }
         }
         else
         {
            URLConnection conn = url.openConnection();
            if ( conn instanceof JarURLConnection )
            {
               JarFile jar = ( (JarURLConnection) conn ).getJarFile();
               for ( Enumeration<JarEntry> enmEntry = jar.entries(); enmEntry.hasMoreElements(); )
               {
                  String strName = enmEntry.nextElement().getName();
                  if ( strName.startsWith( strPath + "/" ) && strName.indexOf( '/', strPath.length() + 1 ) < 0 )
                  {
                     addClassName( lstResult, strPackage, strName.substring( strPath.length() + 1 ) );
                  }
               }
            }
         }
      }
      return lstResult;
   }

   private static void addClassName( List<String> lst, String strPackage, String strFileName )
   {
      if ( strFileName.endsWith( ".class" ) && strFileName.indexOf( '$' ) < 0 )
      {
         String strName = strPackage + "." + strFileName.substring( 0, strFileName.length() - 6 );
         if ( !lst.contains( strName ) )
         {
            lst.add( strName );
         }
      }
   }
}
