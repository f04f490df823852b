/*
 * Holds the settings of the command-line action: a command string and an ordered list of parameter
 * strings, both kept as model properties by the base class. When the properties are checked,
 * legacy data is migrated. A parameter list under an old key moves to the new key, and an old
 * command key is copied to the current one. An old single comma-separated parameter string is
 * split into list entries, but commas inside a macro do not split, so that macro stays whole
 * within one parameter. The list hooks make entries of the parameter list plain strings and leave
 * other keys to the base class.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.core.ReadonlyList;
import se.obmevo.macro.MacroItem;
import se.obmevo.macro.MacroUtil;
import se.obmevo.util.StringUtil;

/**
 * Data model for {@link se.obmevo.corbit.common.wcomponent.action.ActionCLIModel}
 */
public class ActionCLIModel extends AWorkflowActionModel {

  /**
   * {@link ActionCLIModel} implements {@link Serializable} through {@link AWorkflowActionModel}
   */
  private static final long serialVersionUID = 1L;
  
  /**
   * Property key for accessing the command this action uses
   */
  public static final String P_COMMAND = "command";
  
  /**
   * Property key for accessing the parameter list
   */
  public static final String P_PARAMETER_LIST = "parameter-list";

  /**
   * {@inheritDoc}
   */
  @Override
  protected void checkModelPropertiesImpl() {
    super.checkModelPropertiesImpl();
    
    String strOld = null;
    boolean fCommaInMacro = false;
    int iLastCommaIndex = -1;
    
    // Move xml-list to xmllist
    strOld = this.getModelProperty("xml-list.parameter-list", "");
    // The legacy list is copied only when the new key is empty, and the legacy key is then removed
    // either way.
    if (strOld.length() > 0) {
      if (this.getModelProperty("xmllist-parameter-list", "").isEmpty()) {
        this.setModelProperty("xmllist-parameter-list", strOld, false);
      }
      this.removeModelProperty("xml-list.parameter-list");
    }
    
    // Convert old command if any
    strOld = this.getModelProperty(".command", "");
    // A non-empty old command replaces whatever is stored under the current command key.
    if (strOld.length() > 0) {
      this.setCommand(strOld);
      this.removeModelProperty(".command");
    }
    
    // Convert old parameters if any
    strOld = this.getModelProperty(".parameters", "");
    if (strOld.length() > 0) {
      this.log(Level.FINER, "Converting old parameters to new list: ", StringUtil.htmlEscape(strOld));
      try {
        final List<Integer> lstIndex = new ArrayList<Integer>();
        // The first-level macros provide the start and end positions used below to skip commas
        // that lie inside a macro.
        final List<MacroItem> lstCurrent = MacroUtil.parseAndGetFirstLevelMacro(strOld, CorbitMacroUtil.getMacroHelperListFull());
        int iIndexStart = 0;
        // Collects the index of every comma in ascending order. The loop stops once indexOf
        // returns -1.
        do {
          iIndexStart = strOld.indexOf(",", iIndexStart);
          if (iIndexStart != -1) {
            lstIndex.add(iIndexStart);
            iIndexStart++;
          }
        } while (iIndexStart > 0);
        // Walking the commas from last to first and inserting each piece at position 0 keeps the
        // parameters in their original order; iLastCommaIndex marks where the next piece ends. For
        // "a,b,c" the commas at 1 and 3 first add "c", then insert "b" in front, and the final
        // step adds "a", giving [a, b, c].
        for (int i = lstIndex.size() - 1; i >= 0; i--) {
          fCommaInMacro = false;
          for (final MacroItem macro : lstCurrent) {
            // A comma is inside a macro only when it lies strictly between the macro's start and
            // end locations. Such a comma is skipped, so its piece extends to the next comma
            // outside a macro.
            if (lstIndex.get(i) > macro.getStartLocation() && lstIndex.get(i) < macro.getEndLocation()) {
              fCommaInMacro = true;
              break;
            }
          }
          if (!fCommaInMacro) {
            this.log(Level.FINER, "Adding parameter: ", StringUtil.htmlEscape(strOld.substring(lstIndex.get(i) + 1, iLastCommaIndex == -1 ? strOld.length() : iLastCommaIndex)));
            this.addToList(ActionCLIModel.P_PARAMETER_LIST, 0, strOld.substring(lstIndex.get(i) + 1, iLastCommaIndex == -1 ? strOld.length() : iLastCommaIndex));
            iLastCommaIndex = lstIndex.get(i);
          }
        }
        // The text before the first splitting comma becomes the first parameter, or the whole
        // string if no comma split it.
        this.addToList(ActionCLIModel.P_PARAMETER_LIST, 0, strOld.substring(0, iLastCommaIndex == -1 ? strOld.length() : iLastCommaIndex));
        // The old property is removed only on success. If an exception occurs it stays, and
        // parameters already added are not removed here.
        this.removeModelProperty(".parameters");
      }
      catch (Exception e) {
        this.log(Level.SEVERE, "Could not convert old parameters to new list", e);
      }
    }
    strOld = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Object createListItem(final String strKey, final String strIdentifier) {
    if (ActionCLIModel.P_PARAMETER_LIST.equals(strKey)) {
      // Entries of the parameter list start as empty strings.
      return new String();
    }
    return super.createListItem(strKey, strIdentifier);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void createPossibleErrors(final List<WorkflowRuntimeError> lst) {
    lst.add(WorkflowRuntimeError.ALL);
    lst.add(WorkflowRuntimeError.FIRST_ERROR);
    lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
    lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getClassID() {
    return "system.action.cli";
  }

  /**
   * Gets the command this action uses
   * 
   * @return The command assigned to this action
   */
  public String getCommand() {
    return this.getModelProperty(ActionCLIModel.P_COMMAND, "");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getListItemIdentifier(final String strKey, final Object item) {
    if (ActionCLIModel.P_PARAMETER_LIST.equals(strKey)) {
      // Every parameter entry gets the same empty identifier.
      return "";
    }
    return super.getListItemIdentifier(strKey, item);
  }

  /**
   * Gets a list of parameters for the input of this action
   * 
   * @return a list of parameters for this action
   */
  public ReadonlyList<String> getParameters() {
    // The cast depends on getPropertyListClass mapping this key to String.
    return (ReadonlyList<String>) this.getList(ActionCLIModel.P_PARAMETER_LIST);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Class<?> getPropertyListClass(final String strKey) {
    if (ActionCLIModel.P_PARAMETER_LIST.equals(strKey)) {
      return String.class;
    }
    return super.getPropertyListClass(strKey);
  }
  
  /**
   * Sets the command this action should use
   * 
   * @param command the command
   */
  public void setCommand(final String command) {
    this.setModelProperty(ActionCLIModel.P_COMMAND, command, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean willRemoveOriginalItem() {
    return false;
  }
}
