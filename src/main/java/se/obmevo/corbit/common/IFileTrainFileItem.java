package se.obmevo.corbit.common;

import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;

/**
 * A file item that a handler can carry as its source object ({@link FTFile}).
 */
public interface IFileTrainFileItem extends IFileItem, IItemWrapper {
}
