package se.obmevo.corbit.common;

import java.io.Serializable;

import se.obmevo.bucket.IBucketItem;
import se.obmevo.core.IVersionModel;
import se.obmevo.core.ReadonlyList;

/**
 * The suspension timeout is set in milliseconds. The failure count sets how many failures are
 * allowed before suspension.
 */
public interface IWorkflowSetupModel extends IDatabaseModel, TransferContainer, IVersionModel, WorkflowMapHolder,
        Serializable {

    /** Get description. */
    public String getDescription();

    /** Get max in parallell handling limit. */
    public int getMaxConcurrentHandling();

    /** Get suspension after count failure. */
    public int getSuspensionCountBeforeFailure();

    /** Get suspension timeout. */
    public long getSuspensionTimeout();

    /**
     * Get the workflow bucket item.
     * 
     * @param strKey The key for the bucket item.
     * @return The bucket item or <code>null</code> if not found.
     */
    public IBucketItem getWorkflowBucket(final String strKey);

    /**
     * Get the workflow buckets.
     * 
     * @return A readonly list with all available workflow bucket models.
     */
    public ReadonlyList<WorkflowBucketModel> getWorkflowBuckets();

    /** Get the workflow map model. */
    @Override
    public WorkflowMapModel getWorkflowMap();

    /** Indicates if a component exists with with the given VCID. */
    public boolean hasComponentWithVCID(String vcid);

    /** Checks if is auto activate. */
    public boolean isAutoActivate();

    /** Are all components tracking internal state? */
    public boolean isTrackingInternalState();

    /** Indicates if the workflow is using caches. */
    public boolean isUsingCache();

    /** Set auto activate. */
    public void setAutoActivate(final boolean fAutoActivate);

    /** Set description. */
    public void setDescription(final String strDescription);

    /** Set max in parallell handling limit. */
    public void setMaxConcurrentHandling(final int iCount);

    /** Set suspension after count failure. */
    public void setSuspensionCountBeforeFailure(final int iCount);

    /** Set suspension timeout. */
    public void setSuspensionTimeout(final long lMilliseconds);

    /** Set tracking internal state for components. */
    public void setTrackingInternalState(final boolean fTracking);

    /** Set using caches. */
    public void setUsingCache(final boolean fUsingCache);

    /**
     * Set the workflow bucket item.
     * 
     * @param strKey The key for the bucket item.
     * @param item The bucket item to set.
     */
    public void setWorkflowBucket(final String strKey, final IBucketItem item);

}
