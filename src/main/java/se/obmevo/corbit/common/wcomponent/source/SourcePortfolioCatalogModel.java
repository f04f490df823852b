/*
 * Describes an abstract workflow source fed by a portfolio server, identified by a server id and a
 * task setup stored as XML text in model properties. The constructor sets a SECONDLY schedule with
 * interval 60 while silent mode is on. The portfolio accessors convert between a DOM Element and
 * that stored text. There are no files behind this source, so the file count is 0 and hasFile is
 * false.
 */
package se.obmevo.corbit.common.wcomponent.source;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.IStationComponentConfigurationNote;
import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.portfolio.IPortfolioServerDataSource;
import se.obmevo.util.StringUtil;

public abstract class SourcePortfolioCatalogModel extends AWorkflowSourceModel
implements IPortfolioServerDataSource {

  private static final long serialVersionUID = 1L;

  public static final String P_SERVER_VCID = "serverVCID";
  public static final String P_TASK_SETUP_XML = "xml-taskSetup";

  public SourcePortfolioCatalogModel() {
    // The schedule is set between setSilent(true) and setSilent(false), leaving silent mode off
    // once construction ends.
    setSilent(true);
    setSchedule(new ScheduleModel(ScheduleTask.SECONDLY).setInterval(60));
    setSilent(false);
  }

  @Override
  public List<IStationComponentConfigurationNote> checkConfiguration(Map<String, String> mapProp) {
    List<IStationComponentConfigurationNote> lst = new ArrayList<>();
    return lst;
  }

  @Override
  public void createPossibleErrors(List<WorkflowRuntimeError> lst) {
    lst.add(WorkflowRuntimeError.ALL);
    lst.add(WorkflowRuntimeError.FIRST_ERROR);
    lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
    lst.add(WorkflowRuntimeError.CONNECTION_FAILED);
    lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
  }

  @Override
  public String getClassID() {
    return "system.source.portfolioCatalogs";
  }

  @Override
  public int getFolderFileCount(String strPath) {
    return 0;
  }

  @Override
  public String getPortfolioServerVCID() {
    return getModelProperty(P_SERVER_VCID, "");
  }

  /**
   * Parses the stored text into its root element; if parsing throws IOException the result is
   * null, which callers must handle.
   */
  @Override
  public Element getPortfolioTaskSetup() {
    try {
      return StringUtil.getXMLRootElement(getModelProperty(P_TASK_SETUP_XML, ""));
    } catch (IOException e) { }
    return null;
  }

  @Override
  public boolean hasFile(String strPath) {
    return false;
  }

  @Override
  public void setPortfolioServerVCID(String str) {
    setModelProperty(P_SERVER_VCID, str, false);
  }

  /**
   * The element is written into the property as text; a TransformerException is swallowed, so the
   * caller gets no sign of failure.
   */
  @Override
  public void setPortfolioTaskSetup(Element el) {
    try {
      setModelProperty(P_TASK_SETUP_XML, el, false);
    } catch (TransformerException e) { }
  }
}
