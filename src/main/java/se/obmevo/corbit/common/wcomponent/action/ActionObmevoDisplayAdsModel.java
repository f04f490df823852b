/*
 * Holds the settings of a display-ad workflow action as string model properties: server URL and
 * token, title, body, image paths, publication start and end, subject details, brand, material and
 * UUID values and their filters. Every getter reads one key with an empty-string fallback, and
 * every setter writes the value back, unchanged except for the category ID. Apart from the two
 * interface setters, the setters return this so calls can be chained. The server URL and token
 * also serve IObmevoDisplayAdsDataSource, whose void setters get chainable wrappers with an R
 * suffix. The model declares its runtime error entries and a constant class ID, and it keeps the
 * original item.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.IObmevoDisplayAdsDataSource;
import se.obmevo.corbit.common.WorkflowRuntimeError;

public class ActionObmevoDisplayAdsModel extends AWorkflowActionModel implements IObmevoDisplayAdsDataSource
{
    /** Serial ID */
    private static final long            serialVersionUID          = 1L;

    /** Input key for the connection */
    public static final String           INPUT_KEY_CONNECTION      = "action.obmevoDisplayAds.connection";

    /**
     * Property keys follow. Each is read by the matching getter and written by the matching
     * setter, e.g. P_ADVERTISER_NAME by getAdvertiserName and setAdvertiserName.
     */
    public static final String           P_ADVERTISER_NAME         = "advertiserName";

    public static final String           P_BODY                    = "body";

    public static final String           P_BRAND_NAMES             = "brandNames";

    public static final String           P_CATEGORY_ID             = "categoryID";

    /**
     * Key of the extra image path, stored separately from P_MAIN_IMAGE_PATH.
     */
    public static final String           P_EXTRA_IMAGE_PATH        = "extraImagePath";

    /**
     * The three filter keys are independent of P_BRAND_NAMES, P_MATERIAL_ID and P_UUID; setting
     * one never changes the other.
     */
    public static final String           P_FILTER_BRAND            = "filterBrand";

    public static final String           P_FILTER_MATERIAL_ID      = "filterMaterialID";

    public static final String           P_FILTER_UUID             = "filterUUID";

    /** Main AD image path */
    public static final String           P_MAIN_IMAGE_PATH         = "mainImagePath";

    public static final String           P_MATERIAL_ID             = "materialID";

    /**
     * Publication end and start are kept as plain strings; this model never parses or checks a
     * date format.
     */
    public static final String           P_PUBLICATION_END         = "publicationEnd";

    public static final String           P_PUBLICATION_START       = "publicationStart";

    /**
     * Key of the server token, accessed through the interface methods getServerToken and
     * setServerToken.
     */
    public static final String           P_SERVER_TOKEN            = "serverToken";

    public static final String           P_SERVER_URL              = "serverURL";

    /**
     * Subject dates are also plain strings with no parsing.
     */
    public static final String           P_SUBJECT_BIRTH_DATE      = "subjectBirthDate";

    public static final String           P_SUBJECT_DECEASE_DATE    = "subjectDeceaseDate";

    public static final String           P_SUBJECT_LOCATION        = "subjectLocation";

    public static final String           P_SUBJECT_NAME            = "subjectName";

    public static final String           P_TITLE                   = "title";

    /**
     * Key for the UUID value, written in upper case unlike the other camel-case keys.
     */
    public static final String           P_UUID                    = "UUID";

    /**
     * @see se.obmevo.corbit.common.AWorkflowActionModel#checkModelPropertiesImpl()
     */
    @Override
    protected void checkModelPropertiesImpl()
    {
        // Runs the base checks first; this model adds no checks or conversions of its own.
        super.checkModelPropertiesImpl();

        // We don't have anything to check here yet
    }

    /**
     * @see se.obmevo.corbit.common.AWorkflowActionModel#createPossibleErrors(java.util.List)
     */
    @Override
    public void createPossibleErrors(final List<WorkflowRuntimeError> lstError)
    {
        // Unlike the file actions, this list adds connection, source-not-found and HTTP 405
        // entries and has no destination entries.
        lstError.add(WorkflowRuntimeError.ALL);
        lstError.add(WorkflowRuntimeError.FIRST_ERROR);
        lstError.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
        lstError.add(WorkflowRuntimeError.CONNECTION_FAILED);
        lstError.add(WorkflowRuntimeError.SOURCE_NOT_FOUND);
        lstError.add(WorkflowRuntimeError.HTTP_405);
        lstError.add(WorkflowRuntimeError.UNKNOWN_ERROR);
    }

    /**
     * Like every getter in this model, returns the stored string with an empty fallback; values
     * are not trimmed or validated.
     */
    public String getAdvertiserName()
    {
        return this.getModelProperty(P_ADVERTISER_NAME, "");
    }

    public String getBody()
    {
        return this.getModelProperty(P_BODY, "");
    }

    public String getBrandNames()
    {
        return this.getModelProperty(P_BRAND_NAMES, "");
    }

    public String getCategoryID()
    {
        return this.getModelProperty(P_CATEGORY_ID, "");
    }

    /**
     * @see se.obmevo.corbit.common.AWorkflowActionModel#getClassID()
     */
    @Override
    public String getClassID()
    {
        // Returns a constant identifier that differs from the class name, so searching by class
        // name will not find it.
        return "system.action.laidbackdisplayAds";
    }

    public String getExtraImagePath()
    {
        return this.getModelProperty(P_EXTRA_IMAGE_PATH, "");
    }

    public String getFilterBrand()
    {
        return this.getModelProperty(P_FILTER_BRAND, "");
    }

    public String getFilterMaterialID()
    {
        return this.getModelProperty(P_FILTER_MATERIAL_ID, "");
    }

    public String getFilterUUID()
    {
        return this.getModelProperty(P_FILTER_UUID, "");
    }

    public String getMainImagePath()
    {
        return this.getModelProperty(P_MAIN_IMAGE_PATH, "");
    }

    public String getMaterialID()
    {
        return this.getModelProperty(P_MATERIAL_ID, "");
    }

    public String getPublicationEnd()
    {
        return this.getModelProperty(P_PUBLICATION_END, "");
    }

    public String getPublicationStart()
    {
        return this.getModelProperty(P_PUBLICATION_START, "");
    }

    /**
     * @see se.obmevo.corbit.common.IObmevoDisplayAdsDataSource#getServerToken()
     */
    @Override
    public String getServerToken()
    {
        // Implements the interface getter by reading P_SERVER_TOKEN with an empty fallback.
        return this.getModelProperty(P_SERVER_TOKEN, "");
    }

    /**
     * @see se.obmevo.corbit.common.IObmevoDisplayAdsDataSource#getServerURL()
     */
    @Override
    public String getServerURL()
    {
        return this.getModelProperty(P_SERVER_URL, "");
    }

    public String getSubjectBirthDate()
    {
        return this.getModelProperty(P_SUBJECT_BIRTH_DATE, "");
    }

    public String getSubjectDeceaseDate()
    {
        return this.getModelProperty(P_SUBJECT_DECEASE_DATE, "");
    }

    public String getSubjectLocation()
    {
        return this.getModelProperty(P_SUBJECT_LOCATION, "");
    }

    public String getSubjectName()
    {
        return this.getModelProperty(P_SUBJECT_NAME, "");
    }

    public String getTitle()
    {
        return this.getModelProperty(P_TITLE, "");
    }

    public String getUUID()
    {
        return this.getModelProperty(P_UUID, "");
    }

    /**
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setAdvertiserName(final String value)
    {
        // Stores the value and returns this, so calls can be chained, e.g.
        // model.setTitle(t).setBody(b).
        this.setModelProperty(P_ADVERTISER_NAME, value, false);
        return this;
    }

    /**
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setBody(final String value)
    {
        this.setModelProperty(P_BODY, value, false);
        return this;
    }

    /**
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setBrandNames(final String value)
    {
        this.setModelProperty(P_BRAND_NAMES, value, false);
        return this;
    }

    /**
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setCategoryID(final String value)
    {
        // The value is concatenated to an empty string, so a null category ID is stored as the
        // text "null". The other setters pass the value unchanged.
        this.setModelProperty(P_CATEGORY_ID, "" + value, false);
        return this;
    }

    /**
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setExtraImagePath(final String value)
    {
        this.setModelProperty(P_EXTRA_IMAGE_PATH, value, false);
        return this;
    }

    /**
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setFilterBrand(final String value)
    {
        this.setModelProperty(P_FILTER_BRAND, value, false);
        return this;
    }

    /**
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setFilterMaterialID(final String value)
    {
        this.setModelProperty(P_FILTER_MATERIAL_ID, value, false);
        return this;
    }

    /**
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setFilterUUID(final String value)
    {
        this.setModelProperty(P_FILTER_UUID, value, false);
        return this;
    }

    /**
     * @param value
     *            The {@link #P_MAIN_IMAGE_PATH}
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setMainImagePath(final String value)
    {
        this.setModelProperty(P_MAIN_IMAGE_PATH, value, false);
        return this;
    }

    /**
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setMaterialID(final String value)
    {
        this.setModelProperty(P_MATERIAL_ID, value, false);
        return this;
    }

    /**
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setPublicationEnd(final String value)
    {
        this.setModelProperty(P_PUBLICATION_END, value, false);
        return this;
    }

    /**
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setPublicationStart(final String value)
    {
        this.setModelProperty(P_PUBLICATION_START, value, false);
        return this;
    }

    /**
     * @see se.obmevo.corbit.common.IObmevoDisplayAdsDataSource#setServerToken(java.lang.String)
     */
    @Override
    public void setServerToken(final String serialToken)
    {
        // This interface setter returns void; setServerTokenR wraps it for chaining.
        this.setModelProperty(P_SERVER_TOKEN, serialToken, false);
    }

    /**
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setServerTokenR(final String value)
    {
        // Delegates to setServerToken, so an override of that method also applies to the chained
        // form.
        this.setServerToken(value);
        return this;
    }

    /**
     * @see se.obmevo.corbit.common.IObmevoDisplayAdsDataSource#setServerURL(java.lang.String)
     */
    @Override
    public void setServerURL(final String serverURL)
    {
        this.setModelProperty(P_SERVER_URL, serverURL, false);
    }

    /**
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setServerURLR(final String value)
    {
        // Delegates to setServerURL in the same way setServerTokenR delegates to setServerToken.
        this.setServerURL(value);
        return this;
    }

    /**
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setSubjectBirthDate(final String value)
    {
        this.setModelProperty(P_SUBJECT_BIRTH_DATE, value, false);
        return this;
    }

    /**
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setSubjectDeceaseDate(final String value)
    {
        this.setModelProperty(P_SUBJECT_DECEASE_DATE, value, false);
        return this;
    }

    /**
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setSubjectLocation(final String value)
    {
        this.setModelProperty(P_SUBJECT_LOCATION, value, false);
        return this;
    }

    /**
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setSubjectName(final String value)
    {
        this.setModelProperty(P_SUBJECT_NAME, value, false);
        return this;
    }

    /**
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setTitle(final String value)
    {
        this.setModelProperty(P_TITLE, value, false);
        return this;
    }

    /**
     * @return A reference to <code>this</code>
     */
    public ActionObmevoDisplayAdsModel setUUID(final String value)
    {
        // Writes only the "UUID" key; P_FILTER_UUID is a separate key and is not touched.
        this.setModelProperty(P_UUID, value, false);
        return this;
    }

    /**
     * @see se.obmevo.corbit.common.AWorkflowActionModel#willRemoveOriginalItem()
     */
    @Override
    public boolean willRemoveOriginalItem()
    {
        // Returns false, so the source item is declared to be kept.
        return false;
    }
}
