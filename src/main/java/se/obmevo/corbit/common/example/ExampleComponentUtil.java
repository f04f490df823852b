/*
 * Keeps two in-memory registries for the workflow library: component classes, keyed by each class
 * ID an instance reports, and component instances, keyed by VCID. install builds the util, hands
 * it to CorbitWorkflowComponentUtil and then registers every system class, instantiating each once
 * to ask for its IDs. createWComponent later turns an ID back into a fresh instance, while
 * addWComponent and removeWComponent maintain the instance map. Every change to either map is
 * reported to the listeners registered at that moment. The maps are concurrent and the listener
 * list is copy-on-write, so calls may come from several threads.
 */
package se.obmevo.corbit.common.example;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.IWComponentUtil;
import se.obmevo.corbit.common.WComponentManagerListener;
import se.obmevo.corbit.common.util.CorbitWorkflowComponentUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionAdPointModel;
import se.obmevo.corbit.common.wcomponent.action.ActionAppleScriptModel;
import se.obmevo.corbit.common.wcomponent.action.ActionBackupModel;
import se.obmevo.corbit.common.wcomponent.action.ActionBucketModel;
import se.obmevo.corbit.common.wcomponent.action.ActionCLIModel;
import se.obmevo.corbit.common.wcomponent.action.ActionCallasPDFToolboxModel;
import se.obmevo.corbit.common.wcomponent.action.ActionCharConverterModel;
import se.obmevo.corbit.common.wcomponent.action.ActionClaroModel;
import se.obmevo.corbit.common.wcomponent.action.ActionCopyModel;
import se.obmevo.corbit.common.wcomponent.action.ActionDatabaseModel;
import se.obmevo.corbit.common.wcomponent.action.ActionDeleteModel;
import se.obmevo.corbit.common.wcomponent.action.ActionEmailCopyModel;
import se.obmevo.corbit.common.wcomponent.action.ActionEmailModel;
import se.obmevo.corbit.common.wcomponent.action.ActionEmailMoveModel;
import se.obmevo.corbit.common.wcomponent.action.ActionFTPModel;
import se.obmevo.corbit.common.wcomponent.action.ActionFacebookModel;
import se.obmevo.corbit.common.wcomponent.action.ActionFeedbackUploadModel;
import se.obmevo.corbit.common.wcomponent.action.ActionIPTCModel;
import se.obmevo.corbit.common.wcomponent.action.ActionImageMagickModel;
import se.obmevo.corbit.common.wcomponent.action.ActionMoveModel;
import se.obmevo.corbit.common.wcomponent.action.ActionObmevoDisplayAdsModel;
import se.obmevo.corbit.common.wcomponent.action.ActionPDFMergeModel;
import se.obmevo.corbit.common.wcomponent.action.ActionPDFSplitModel;
import se.obmevo.corbit.common.wcomponent.action.ActionQXPModel;
import se.obmevo.corbit.common.wcomponent.action.ActionRESTModel;
import se.obmevo.corbit.common.wcomponent.action.ActionRightsChangerModel;
import se.obmevo.corbit.common.wcomponent.action.ActionSoftColorModel;
import se.obmevo.corbit.common.wcomponent.action.ActionStopWorkflowModel;
import se.obmevo.corbit.common.wcomponent.action.ActionStorageModel;
import se.obmevo.corbit.common.wcomponent.action.ActionTextFileModel;
import se.obmevo.corbit.common.wcomponent.action.ActionUnzipModel;
import se.obmevo.corbit.common.wcomponent.action.ActionWaitModel;
import se.obmevo.corbit.common.wcomponent.action.ActionXMPModel;
import se.obmevo.corbit.common.wcomponent.action.ActionZipModel;
import se.obmevo.corbit.common.wcomponent.filter.FilterEmailModel;
import se.obmevo.corbit.common.wcomponent.filter.FilterFileModel;
import se.obmevo.corbit.common.wcomponent.filter.FilterFolderModel;
import se.obmevo.corbit.common.wcomponent.filter.FilterMiscModel;
import se.obmevo.corbit.common.wcomponent.filter.FilterTimerModel;
import se.obmevo.corbit.common.wcomponent.source.SourceFolderModel;
import se.obmevo.corbit.common.wcomponent.source.SourceMultiFolderModel;
import se.obmevo.corbit.common.wcomponent.source.SourceTimerModel;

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
   /** The concrete system components; the abstract ones are subclassed by the caller. */
   private static final List<Class<? extends AWComponentModel>> SYSTEM_COMPONENTS = List.of(
      SourceFolderModel.class,
      SourceMultiFolderModel.class,
      SourceTimerModel.class,
      FilterEmailModel.class,
      FilterFileModel.class,
      FilterFolderModel.class,
      FilterMiscModel.class,
      FilterTimerModel.class,
      ActionAdPointModel.class,
      ActionAppleScriptModel.class,
      ActionBackupModel.class,
      ActionBucketModel.class,
      ActionCLIModel.class,
      ActionCallasPDFToolboxModel.class,
      ActionCharConverterModel.class,
      ActionClaroModel.class,
      ActionCopyModel.class,
      ActionDatabaseModel.class,
      ActionDeleteModel.class,
      ActionEmailCopyModel.class,
      ActionEmailModel.class,
      ActionEmailMoveModel.class,
      ActionFTPModel.class,
      ActionFacebookModel.class,
      ActionFeedbackUploadModel.class,
      ActionIPTCModel.class,
      ActionImageMagickModel.class,
      ActionMoveModel.class,
      ActionObmevoDisplayAdsModel.class,
      ActionPDFMergeModel.class,
      ActionPDFSplitModel.class,
      ActionQXPModel.class,
      ActionRESTModel.class,
      ActionRightsChangerModel.class,
      ActionSoftColorModel.class,
      ActionStopWorkflowModel.class,
      ActionStorageModel.class,
      ActionTextFileModel.class,
      ActionUnzipModel.class,
      ActionWaitModel.class,
      ActionXMPModel.class,
      ActionZipModel.class );

   /* Local data members */
   private final Map<String, Class<? extends AWComponentModel>> mmapClass = new ConcurrentHashMap<>();
   /**
    * Components by VCID; a ConcurrentHashMap takes no null keys, so a component whose VCID is null
    * makes addWComponent throw a NullPointerException.
    */
   private final Map<String, IWComponentModel> mmapModel = new ConcurrentHashMap<>();
   /**
    * Copy-on-write, so each loop over the listeners walks a snapshot and a listener may add or
    * remove listeners from inside a callback without a ConcurrentModificationException; a listener
    * added that way is not called for the event in progress.
    */
   private final List<WComponentManagerListener> mlstListener = new CopyOnWriteArrayList<>();

   /**
    * Create a util with all concrete system components registered and hand it to the library
    * ({@link CorbitWorkflowComponentUtil#setWorkflowComponentUtil}).
    *
    * @return The util that was set.
    * @throws ReflectiveOperationException If a system component cannot be made.
    */
   public static ExampleComponentUtil install() throws ReflectiveOperationException
   {
      // A fresh util has no listener registered yet, so the class registrations below notify no
      // one.
      ExampleComponentUtil util = new ExampleComponentUtil();
      // set first: components that hold a workflow map need the util while they are made
      CorbitWorkflowComponentUtil.setWorkflowComponentUtil( util );
      // Classes are registered in list order; if one fails to instantiate, the exception leaves
      // install with the util already handed to the library and only the earlier classes
      // registered.
      for ( Class<? extends AWComponentModel> cls : SYSTEM_COMPONENTS )
      {
         util.registerComponentClass( cls );
      }
      return util;
   }

   @Override
   public void addWComponentManagerListener( WComponentManagerListener listener )
   {
      // Duplicates are kept, so a listener added twice hears each event twice.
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
      // put returns the component previously kept under the same VCID, or null, and that decides
      // below whether listeners hear added or changed.
      IWComponentModel modOld = mmapModel.put( mod.getVCID(), mod );
      // Listeners are told after the map holds the new component, so one that looks the VCID up
      // already gets it.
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
      // The null check is needed because ConcurrentHashMap.get throws on a null key; an unknown ID
      // yields null too.
      Class<? extends AWComponentModel> cls = strClassID == null ? null : mmapClass.get( strClassID );
      // Every call makes a new instance through the declared no-argument constructor; an exception
      // thrown inside that constructor arrives wrapped in an InvocationTargetException.
      return cls == null ? null : cls.getDeclaredConstructor().newInstance();
   }

   /**
    * Get the class IDs that can be created.
    *
    * @return The class IDs, sorted.
    */
   public List<String> getClassIDs()
   {
      // The TreeSet sorts a snapshot of the keys in natural string order, so
      // "system.source.folder" and "system.action.copy" come back with the action first; the
      // returned list is a copy the caller may change.
      return new ArrayList<>( new TreeSet<>( mmapClass.keySet() ) );
   }

   @Override
   public IWComponentModel getModelWithVCID( String strVCID )
   {
      // Same null guard as createWComponent; an unknown VCID also returns null.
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
      // A throwaway instance is made only to ask which class IDs it supports; the IDs are copied
      // so the result does not depend on the list the instance returned.
      List<String> lstClassID = new ArrayList<>( cls.getDeclaredConstructor().newInstance().getSupportedClassIDs() );
      for ( String strClassID : lstClassID )
      {
         // A later class reporting an ID that is already registered replaces the earlier one, and
         // listeners still hear it as added; if two system components report the same ID, the
         // later one in SYSTEM_COMPONENTS wins.
         mmapClass.put( strClassID, cls );
         // Each ID is announced right after it is stored, so a listener that calls
         // createWComponent with it succeeds.
         for ( WComponentManagerListener listener : mlstListener )
         {
            listener.workflowComponentClassAdded( strClassID );
         }
      }
      return lstClassID;
   }

   @Override
   public void removeWComponentManagerListener( WComponentManagerListener listener )
   {
      // remove drops only the first occurrence of a listener that was added twice.
      mlstListener.remove( listener );
   }

   /**
    * Drop the component with the VCID; listeners hear that it was removed before it is dropped.
    *
    * @param strVCID The VCID.
    * @return The component dropped, or <code>null</code> if none was kept.
    */
   public IWComponentModel removeWComponent( String strVCID )
   {
      // The component is looked up rather than removed first, so the listeners below can still
      // find it through getModelWithVCID while they are told.
      IWComponentModel mod = strVCID == null ? null : mmapModel.get( strVCID );
      if ( mod != null )
      {
         for ( WComponentManagerListener listener : mlstListener )
         {
            listener.workflowComponentRemoved( mod );
         }
         // The component is removed only after every listener has been told; a listener that
         // throws stops the loop and leaves the component kept.
         mmapModel.remove( strVCID );
      }
      return mod;
   }
}
