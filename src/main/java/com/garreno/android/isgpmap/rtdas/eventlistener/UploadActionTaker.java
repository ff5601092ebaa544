package com.garreno.android.isgpmap.rtdas.eventlistener;

/**
 * Action taker for an upload action.
 */
public interface UploadActionTaker {

  public void uploadCompleted(String fileName);

  public void uploadInterrupted();
  
  public void testData();
}
