/*
 * Holds the settings of the bucket action: a list of bucket entries and a bucket type, both stored
 * as model properties by the base class. When the properties are checked, older saved forms are
 * migrated. A list stored under a legacy key moves to the current key, and key/value pairs held in
 * a single XML property become list entries. The list hooks tell the base class to create, type
 * and identify entries of the bucket list as bucket models, and pass every other key on to the
 * base class.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;
import java.util.logging.Level;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.BucketType;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.core.ReadonlyList;
import se.obmevo.util.StringUtil;

/**
 * Data model for {@link se.obmevo.corbit.common.wcomponent.action.ActionBucketModel}
 */
public class ActionBucketModel extends AWorkflowActionModel {

  /**
   * {@link ActionBucketModel} implements {@link Serializable} through {@link AWorkflowActionModel}
   */
  private static final long serialVersionUID = 1L;

  /**
   * Property key for accessing the bucket list
   */
  public static final String P_BUCKET_LIST = "bucketList";
  
  /**
   * Property key for accessing the bucket type
   */
  public static final String P_BUCKET_TYPE = "bucketType";
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void checkModelPropertiesImpl() {
    super.checkModelPropertiesImpl();
    
    String strOld = null;
    
    // Move xml-list to xmllist
    strOld = this.getModelProperty("xml-list.bucketList", "");
    // Only a non-empty legacy value is moved, and it never overwrites a value already stored under
    // the new key. The legacy key is removed in either case.
    if (strOld.length() > 0) {
      if (this.getModelProperty("xmllist-bucketList", "").isEmpty()) {
        this.setModelProperty("xmllist-bucketList", strOld, false);
      }
      this.removeModelProperty("xml-list.bucketList");
    }
    
    // Convert old bucket XML if any
    strOld = this.getModelProperty("bucketXML", "");
    if (strOld.length() > 0) {
      try {
        final Element elRoot = StringUtil.getXMLRootElement(strOld);
        // Every bucketKeyValue element anywhere in the document becomes one entry. A null node set
        // gives zero iterations.
        final NodeList lst = (NodeList) StringUtil.getXPathResult(elRoot, "//bucketKeyValue", null, XPathConstants.NODESET);
        String strKey = null;
        String strValue = null;
        final int iM = lst == null ? 0 : lst.getLength();
        for (int i = 0 ; i < iM ; i++) {
          // Each entry is read from the text of its key and value children. For example,
          // <bucketKeyValue><key>a</key><value>b</value></bucketKeyValue> adds the bucket (a, b).
          strKey = (String) StringUtil.getXPathResult((Element) lst.item(i), "./key", null, XPathConstants.STRING);
          strValue = (String) StringUtil.getXPathResult((Element) lst.item(i), "./value", null, XPathConstants.STRING);
          this.addToList(ActionBucketModel.P_BUCKET_LIST, new BucketModel(strKey, strValue));
        }
        this.log(Level.FINE, new StringBuilder("Has old bucket xml:<br />")
            .append(StringUtil.xmlEscape(strOld))
            .toString());
        StringBuffer bucketsHtml = new StringBuffer();
        for (final BucketModel bucket : getBuckets()) {
          bucketsHtml.append("<li>").append(bucket.toHTMLString()).append("</li>");
        }
        this.log(Level.FINE, new StringBuilder("Converted bucket list:<ul>")
            .append(bucketsHtml.toString())
            .append("</ul>")
            .toString());
        bucketsHtml = null;
        // The legacy property is removed only after all entries have been added and logged. If an
        // exception occurs, this step is skipped, so the old XML stays and is tried again whenever
        // this check runs. Entries added before the failure are not removed here.
        this.removeModelProperty("bucketXML");
      }
      catch (Exception e) {
        this.log(Level.SEVERE, "Could not convert old bucket XML to new list", e);
      }
    }
    strOld = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Object createListItem(final String strKey, final String strIdentifier) {
    // Entries of the bucket list start as empty bucket models; any other key is left to the base
    // class.
    if (ActionBucketModel.P_BUCKET_LIST.equals(strKey)) {
      return new BucketModel();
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
   * Returns the list of {@link BucketModel}s that are defined for this action
   * 
   * @return List of {@link BucketModel}s
   */
  public ReadonlyList<BucketModel> getBuckets() {
    // The cast depends on getPropertyListClass and createListItem mapping this key to BucketModel.
    return (ReadonlyList<BucketModel>) this.getList(ActionBucketModel.P_BUCKET_LIST);
  }
  
  /**
   * Returns the type of this bucket, which can be retrieved from {@link BucketType}
   * 
   * @return the bucket type
   */
  public BucketType getBucketType() {
    // If no type is stored, the object type's value is parsed instead.
    return BucketType.parse(this.getModelProperty(ActionBucketModel.P_BUCKET_TYPE, BucketType.OBJECT.getValue()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getClassID() {
    return "system.action.bucket";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getListItemIdentifier(final String strKey, final Object item) {
    if (ActionBucketModel.P_BUCKET_LIST.equals(strKey)) {
      // Every bucket entry gets the same empty identifier.
      return "";
    }
    return super.getListItemIdentifier(strKey, item);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Class<?> getPropertyListClass(final String strKey) {
    if (ActionBucketModel.P_BUCKET_LIST.equals(strKey)) {
      return BucketModel.class;
    }
    return super.getPropertyListClass(strKey);
  }
  
  /**
   * Sets the bucket type for this action
   * 
   * @param type The type that should be used
   */
  public void setBucketType(final BucketType type) {
    // A null type is stored as the object type, which is the same default getBucketType falls back
    // to.
    this.setModelProperty(ActionBucketModel.P_BUCKET_TYPE, type == null ? BucketType.OBJECT.getValue() : type.getValue(), false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean willRemoveOriginalItem() {
    return false;
  }
}
