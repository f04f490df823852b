package se.obmevo.corbit.common.macro;

import se.obmevo.bucket.IBucketListItem;

/**
 * This is a hybrid entry to handle list entries that only return tokens as items
 */
public interface IMacroList extends IBucketListItem {
  /**
   * @see se.obmevo.bucket.IBucketListItem#get(int)
   */
  @Override
  public AMacroResult get(int iIndex);  //NOSONAR
  /**
   * @see se.obmevo.bucket.IBucketListItem#size()
   */
  @Override
  public int size();
}
