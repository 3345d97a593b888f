/*
 * Streams one file at a time, in blocks, for a file transfer over Bluetooth. openFile sizes the
 * block and opens the stream. The caller then loops on hasMoreData and readNextBlock, and each
 * read wraps up to one block through SbxBluetoothManager.getFileDataBlk, with a flag that marks
 * the last block; reset closes the stream. All state is static, so a process can hold only one
 * transfer at a time.
 */
package com.fennolor.logic.sbxapplogic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileSender
{
  public static File currentFile = null;
  
  /**
   * Captured as an int when the file is opened; bytesSent is compared against it to decide when
   * the transfer is done.
   */
  static int fileLength = 0;
  
  private static byte[] blockBuffer = null;
  private static FileInputStream fileStream = null;
  /**
   * openFile overwrites the 16 here before any buffer is allocated.
   */
  private static int blockSize = 16;
  
  /**
   * Bytes read so far in the current transfer; openFile sets it to 0.
   */
  static int bytesSent = 0;
  
  public static void reset()
  {
    try
    {
      currentFile = null;
      fileLength = 0;
      blockBuffer = null;
      
      if (fileStream != null)
      {
        fileStream.close();
        fileStream = null;
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Returns false, without touching the current state, for a null or empty file or when the
   * reported transfer size is -1. Otherwise it closes any open stream first, then opens the new
   * one. A FileNotFoundException from the stream constructor reaches the caller.
   */
  public static boolean openFile(File file) throws FileNotFoundException
  {
    boolean isOpen = false;
    
    if ((file == null) || (file.length() <= 0L))
    {
      return isOpen;
    }
    
    blockSize = SbxBluetoothManager.getFileTransferMaxDataSize();
    SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "[FileSender] getFileTransferMaxDataSize() " + blockSize);
    if (blockSize == -1)
    {
      return isOpen;
    }
    
    // Keep each block two bytes below the maximum payload size
    if (blockSize > SbxBluetoothManager.maxPayloadSize - 2)
    {
      // Example: a reported size of 600 with maxPayloadSize 512 gives 510-byte blocks, while a
      // reported 300 stays 300.
      blockSize = SbxBluetoothManager.maxPayloadSize - 2;
    }
    
    if (fileStream != null)
    {
      reset();
    }
    
    fileStream = new FileInputStream(file);
    currentFile = file;
    fileLength = (int)file.length();
    blockBuffer = new byte[blockSize];
    bytesSent = 0;
    
    return true;
  }
  
  public static boolean hasMoreData()
  {
    return bytesSent < fileLength;
  }
  
  public static byte[] readNextBlock()
    throws IOException
  {
    byte[] blockData = null;
    
    // Returns null when no file is open or every byte has been read, so a send loop can also stop
    // on null.
    if ((currentFile == null) || (fileLength <= 0) || (blockBuffer == null) || (fileStream == null) || (!hasMoreData()))
    {
      return blockData;
    }
    
    // A read may return fewer bytes than the buffer holds; only bytesRead bytes are counted and
    // passed on, and the same buffer is reused on the next call.
    int bytesRead = fileStream.read(blockBuffer);
    
    if (bytesRead != -1)
    {
      bytesSent += bytesRead;
      
      // The last-block flag is computed after bytesSent is updated. Example: a 40-byte file with
      // 16-byte blocks reads 16, 16 and 8 bytes, only the third call passes true, and a fourth
      // call returns null.
      blockData = SbxBluetoothManager.getFileDataBlk(blockBuffer, bytesRead, !hasMoreData());
    }
    
    return blockData;
  }
}
