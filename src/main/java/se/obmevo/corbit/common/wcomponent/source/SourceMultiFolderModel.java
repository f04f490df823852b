/*
 * Configures a workflow source that watches a list of hot-folder paths, keeping every setting as a
 * string model property. The constructor installs an automated schedule with a safety margin of
 * 2000 and sets the three boolean flags. checkModelPropertiesImpl calls the base check first and
 * then moves older property keys onto the current ones. The hot-folder paths sit in a property
 * list of plain strings, which createListItem, getListItemIdentifier and getPropertyListClass
 * describe to the base list handling. File queries go straight to the local file system.
 */
package se.obmevo.corbit.common.wcomponent.source;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import se.obmevo.FileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.IStationComponentConfigurationNote;
import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.core.LUtil;
import se.obmevo.core.ReadonlyList;

/**
 * The multi-hot-folder source
 */
public class SourceMultiFolderModel extends AWorkflowSourceModel {

  private static final long serialVersionUID = 1L;

  public static final String P_IGNORE_INVISIBLE = "ignoreInvisibleObjects";
  /**
   * Key for the zero-sized flag read by isIgnoringZeroSized, despite its text.
   */
  public static final String P_IGNORE_ZERO_SIZED = "ignoreInvisibleZeroSized";
  public static final String P_HOTFOLDER_LIST = "hotfolderPathList";
  public static final String P_SCAN_SUBFOLDERS = "scanSubfolders";

  public SourceMultiFolderModel() {
    setSchedule(new ScheduleModel(
        ScheduleTask.AUTOMATED).setSafetyMargin(2000L));
    // These defaults match the fallbacks the getters use when a property is absent, so a new model
    // and an unconfigured one read the same.
    setScanSubfolders(false);
    setIgnoreInvisible(true);
    setIgnoreZeroSized(true);
  }

  @Override
  public List<IStationComponentConfigurationNote> checkConfiguration(Map<String, String> mapProp) {
    List<IStationComponentConfigurationNote> lst = new ArrayList<>();
    return lst;
  }

  /**
   * Each old key holding a non-empty value is converted to its current key and then removed, so a
   * second run finds nothing to move.
   */
  @Override
  protected void checkModelPropertiesImpl() {
    String strOld = null;

    super.checkModelPropertiesImpl();

    // here we switch from hotFolderList to hotfolderPathList
    strOld = getModelProperty("hotFolderList", "");
    // The old list is one string joined with '&': "a&b" becomes the paths a and b, and
    // StringTokenizer skips empty tokens, so "a&&b" gives the same two.
    if (strOld.length() > 0) {
      StringTokenizer token = new StringTokenizer(strOld, "&");
      List<String> lst = new ArrayList<>();
      while (token.hasMoreTokens()) {
        lst.add(token.nextToken());
      }

      // Dropping the old key stops a later check from appending the same paths again.
      removeModelProperty("hotFolderList");

      // now we have a list of all hot-folders that where old-style
      // configured

      for (String str : lst) {
        // Paths are appended after any already in the new list, with no check for duplicates.
        addToList(P_HOTFOLDER_LIST, str);
      }
    }

    strOld = getModelProperty(".scanSubFolders", "");
    if (strOld.length() > 0) {
      // Only the exact text "true" turns the flag on; any other non-empty value, such as "TRUE" or
      // "yes", turns it off.
      setScanSubfolders("true".equals(strOld));
      removeModelProperty(".scanSubFolders");
    }

    strOld = getModelProperty(".ignoreInvisibleZeroSized", "");
    if (strOld.length() > 0) {
      setIgnoreZeroSized("true".equals(strOld));
      removeModelProperty(".ignoreInvisibleZeroSized");
    }

    strOld = getModelProperty(".ignoreInvisibleObjects", "");
    if (strOld.length() > 0) {
      setIgnoreInvisible("true".equals(strOld));
      removeModelProperty(".ignoreInvisibleObjects");
    }
  }

  /**
   * For the hot-folder list, a new empty string is the blank item; other keys fall through to the
   * base class.
   */
  @Override
  protected Object createListItem(String strKey, String strIdentifier) {
    if (P_HOTFOLDER_LIST.equals(strKey)) {
      return new String();
    }

    return super.createListItem(strKey, strIdentifier);
  }

  @Override
  public void createPossibleErrors(List<WorkflowRuntimeError> lst) {
    lst.add(WorkflowRuntimeError.ALL);
    lst.add(WorkflowRuntimeError.FIRST_ERROR);
    lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
    lst.add(WorkflowRuntimeError.SOURCE_NOT_FOUND);
    lst.add(WorkflowRuntimeError.SOURCE_NOT_ACCESSIBLE);
    lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
  }

  @Override
  public String getClassID() {
    return "system.source.multifolder";
  }

  /**
   * Casts the first element of the array computed for the folder to int.
   */
  @Override
  public int getFolderFileCount(String strPath) throws IOException {
    return (int)LUtil.calculateFolderSizes(new FileItem(strPath))[0];
  }

  /**
   * The unchecked cast relies on the hot-folder list holding strings, as getPropertyListClass
   * declares.
   */
  @SuppressWarnings("unchecked")
  public ReadonlyList<String> getHotfolderPaths() {
    return (ReadonlyList<String>) getList(P_HOTFOLDER_LIST);
  }

  @Override
  protected String getListItemIdentifier(String strKey, Object item) {
    // Every hot-folder path gets the same empty identifier.
    if (P_HOTFOLDER_LIST.equals(strKey)) {
      return "";
    }

    return super.getListItemIdentifier(strKey, item);
  }

  @Override
  protected Class<?> getPropertyListClass(String strKey) {
    if (P_HOTFOLDER_LIST.equals(strKey)) {
      return String.class;
    }

    return super.getPropertyListClass(strKey);
  }

  @Override
  public boolean hasFile(String strPath) {
    return new File(strPath).exists();
  }

  public boolean isIgnoringInvisible() {
    return "true".equals(getModelProperty(P_IGNORE_INVISIBLE, "true"));
  }

  public boolean isIgnoringZeroSized() {
    return "true".equals(getModelProperty(P_IGNORE_ZERO_SIZED, "true"));
  }

  public boolean isScanSubfolders() {
    return "true".equals(getModelProperty(P_SCAN_SUBFOLDERS, "false"));
  }

  public void setIgnoreInvisible(boolean f) {
    setModelProperty(P_IGNORE_INVISIBLE, f ? "true" : "false", false);
  }

  public void setIgnoreZeroSized(boolean f) {
    setModelProperty(P_IGNORE_ZERO_SIZED, f ? "true" : "false", false);
  }

  public void setScanSubfolders(boolean f) {
    setModelProperty(P_SCAN_SUBFOLDERS, f ? "true" : "false", false);
  }

  /**
   * Only FTFile items are checked on disk; null or any other wrapper type gives false.
   */
  @Override
  public boolean sourceItemExists(IItemWrapper sourceItem){
    if(sourceItem != null && sourceItem instanceof FTFile){
      return ((FTFile) sourceItem).fileExists();
    }
    return false;
  }
}
