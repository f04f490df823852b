/*
 * Callback that provides a GAMUtil and is notified through GAMThreadDone with an integer error
 * code.
 */
package se.obmevo.corbit.common.googleAdManager;

public interface IGAMServerDelegate
{
	public GAMUtil getGAMUtil();
	public void GAMThreadDone(int iErrorCode);
}
