/*
 * Configures a local hot folder source: the folder path plus flags for invisible files, zero-sized
 * files, subfolder scanning and handling files in modification-time order, all kept as string
 * model properties. Layout controls feed values in through applyTransferChange, where the "handle"
 * toggles become the stored "ignore" flags. checkConfiguration warns when no folder is set. Unlike
 * the FTP and email sources, it answers file queries from the local file system through File,
 * LUtil and FTFile.
 */
package se.obmevo.corbit.common.wcomponent.source;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.obmevo.FileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.IStationComponentConfigurationNote;
import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.corbit.common.StationComponentConfigurationWarning;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.core.LUtil;
import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.LayoutTextFieldModel;
import se.obmevo.core.layout.LayoutToggleSwitchModel;

public class SourceFolderModel extends AWorkflowSourceModel {
	
	// input keys
	public static final String INPUT_KEY_FOLDER = "source.folder.path";
	public static final String INPUT_KEY_HANDLE_INVISIBLE = "source.folder.handleInvisible";
	public static final String INPUT_KEY_HANDLE_FILES_IN_MOD_TIME_ORDER = "source.folder.handleModTimeOrder";
	public static final String INPUT_KEY_HANDLE_ZERO_SIZED = "source.folder.handleZeroSized";
	public static final String INPUT_KEY_SCAN_SUBFOLDERS = "source.folder.scanSubfolders";

	public static final String P_HANDLE_FILES_IN_MOD_TIME_ORDER = "handleFilesInModTimeOrder";
	public static final String P_HOTFOLDER = "hotFolder";
	public static final String P_IGNORE_INVISIBLE = "ignoreInvisibleObjects";
	public static final String P_IGNORE_ZERO_SIZED = "ignoreInvisibleZeroSized";
	public static final String P_SCAN_SUBFOLDERS = "scanSubfolders";

	private static final long serialVersionUID = 1L;

	public SourceFolderModel() {
		super();
	
		// The defaults are written between setSilent(true) and setSilent(false), so silent mode is
		// on only while they are set and is off once construction ends. The AUTOMATED schedule
		// gets a 2000L safety margin.
		setSilent(true);
		setSchedule(new ScheduleModel(ScheduleTask.AUTOMATED).setSafetyMargin(2000L));
		setScanSubfolders(false);
		setIgnoreInvisible(true);
		setIgnoreZeroSized(true);
		setHandleInModTimeOrder(false);
		setSilent(false);
	}
	
	@Override
	public void applyTransferChange(ILayoutComponent<? extends ILayoutComponentModel> cmp)
	{
		// The parent handles the component first; a UID that matches none of the cases below gets
		// only that handling.
		super.applyTransferChange(cmp);
		// the "handle" toggles are the inverse of the stored "ignore" properties
		switch(cmp.getLayoutModel().getInputReferenceUID())
		{
			case INPUT_KEY_FOLDER:
				// The casts assume the component's model type matches its input key: a text field
				// for the folder and a toggle switch for the others. A mismatch throws
				// ClassCastException.
				setHotfolder(((LayoutTextFieldModel) cmp.getLayoutModel()).getText());
				break;
			case INPUT_KEY_HANDLE_FILES_IN_MOD_TIME_ORDER:
				setHandleInModTimeOrder(((LayoutToggleSwitchModel) cmp.getLayoutModel()).isSelected());
				break;
			case INPUT_KEY_HANDLE_INVISIBLE:
				// Inverted: switching "handle invisible" on stores ignoreInvisibleObjects as
				// "false".
				setIgnoreInvisible(!((LayoutToggleSwitchModel) cmp.getLayoutModel()).isSelected());
				break;
			case INPUT_KEY_HANDLE_ZERO_SIZED:
				setIgnoreZeroSized(!((LayoutToggleSwitchModel) cmp.getLayoutModel()).isSelected());
				break;
			case INPUT_KEY_SCAN_SUBFOLDERS:
				setScanSubfolders(((LayoutToggleSwitchModel) cmp.getLayoutModel()).isSelected());
				break;
		}
	}
	
	@Override
	public List<IStationComponentConfigurationNote> checkConfiguration(Map<String, String> mapProp)
	{
		List<IStationComponentConfigurationNote> lst = new ArrayList<>();
		// Only a truly empty path warns; a path made of spaces passes.
		if (getHotfolder().length() == 0)
			lst.add(new StationComponentConfigurationWarning());
		return lst;
	}

	@Override
	protected void checkModelPropertiesImpl()
	{
		super.checkModelPropertiesImpl();
		
		// migrate legacy property keys
		String strOld = null;
		strOld = (String) getModelProperty(".hotFolder", "");
		if (strOld.length() > 0)
		{
			setHotfolder(strOld);
			removeModelProperty(".hotFolder");
		}
		// The legacy key spells "SubFolders" with a capital F, unlike the current
		// "scanSubfolders".
		strOld = (String) getModelProperty(".scanSubFolders", "");
		if (strOld.length() > 0)
		{
			setScanSubfolders("true".equals(strOld));
			removeModelProperty(".scanSubFolders");
		}
		// The dotted legacy key maps to P_IGNORE_ZERO_SIZED, whose current key is the same name
		// without the dot.
		strOld = (String) getModelProperty(".ignoreInvisibleZeroSized", "");
		if (strOld.length() > 0)
		{
			setIgnoreZeroSized("true".equals(strOld));
			removeModelProperty(".ignoreInvisibleZeroSized");
		}
		strOld = (String) getModelProperty(".ignoreInvisibleObjects", "");
		if (strOld.length() > 0)
		{
			setIgnoreInvisible("true".equals(strOld));
			removeModelProperty(".ignoreInvisibleObjects");
		}
	}
	
	@Override
	public void createPossibleErrors(List<WorkflowRuntimeError> lst)
	{
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.SOURCE_NOT_FOUND);
		lst.add(WorkflowRuntimeError.SOURCE_NOT_ACCESSIBLE);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}

	@Override
	public String getClassID()
	{
		return "system.source.folder";
	}

	@Override
	public int getFolderFileCount(String strPath) throws IOException
	{
		// Passes the path to LUtil.calculateFolderSizes and returns the first element of its
		// result, narrowed to int by the cast; IOException is declared for the caller to handle.
		return (int) LUtil.calculateFolderSizes(new FileItem(strPath))[0];
	}

	/**
	 * @return (empty when none specified)
	 */
	public String getHotfolder()
	{
		return getModelProperty(P_HOTFOLDER, "");
	}

	@Override
	public boolean hasFile(String strPath)
	{
		// File.exists also returns true when the path names a directory.
		return new File(strPath).exists();
	}

	public boolean isHandlingInModTimeOrder()
	{
		return "true".equals(getModelProperty(P_HANDLE_FILES_IN_MOD_TIME_ORDER, "false"));
	}

	public boolean isIgnoringInvisible()
	{
		// A missing key counts as ignoring, matching the constructor's default.
		return "true".equals(getModelProperty(P_IGNORE_INVISIBLE, "true"));
	}

	public boolean isIgnoringZeroSized()
	{
		return "true".equals(getModelProperty(P_IGNORE_ZERO_SIZED, "true"));
	}

	public boolean isScanSubfolders()
	{
		return "true".equals(getModelProperty(P_SCAN_SUBFOLDERS, "false"));
	}
	
	/**
	 * @param strFolder - the looked after hotfolder path.
	 */
	public void setHotfolder(String strFolder)
	{
		setModelProperty(P_HOTFOLDER, strFolder, false);
	}

	public void setHandleInModTimeOrder(boolean f)
	{
		setModelProperty(P_HANDLE_FILES_IN_MOD_TIME_ORDER, f ? "true" : "false", false);
	}

	public void setIgnoreInvisible(boolean f)
	{
		setModelProperty(P_IGNORE_INVISIBLE, f ? "true" : "false", false);
	}

	/**
	 * @param f - true if the search will avoid handling zero-sized objects.
	 */
	public void setIgnoreZeroSized(boolean f)
	{
		setModelProperty(P_IGNORE_ZERO_SIZED, f ? "true" : "false", false);
	}
	
	public void setScanSubfolders(boolean f)
	{
		setModelProperty(P_SCAN_SUBFOLDERS, f ? "true" : "false", false);
	}

	@Override
	public boolean sourceItemExists(IItemWrapper sourceItem)
	{
		// Parsed as (non-null and instanceof) ? fileExists : false, so null and any item that is
		// not an FTFile report false; otherwise FTFile.fileExists decides.
		return sourceItem != null && sourceItem instanceof FTFile ? ((FTFile) sourceItem).fileExists() : false;
	}
	
	@Override
	public String toString()
	{
		// Appends the hotfolder, which is empty when unset, to the parent's text.
		return super.toString() + ", hotfolder: " + getHotfolder();
	}
}
