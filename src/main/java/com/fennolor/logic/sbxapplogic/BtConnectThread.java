package com.fennolor.logic.sbxapplogic;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;

/**
 * One connection attempt followed by a blocking read loop. socket is guarded by lock because
 * close() and write2() run on other threads.
 */
class BtConnectThread extends Thread {
	// Device to connect to
	private BluetoothDevice device = null;

	// Socket connected to the device
	private BluetoothSocket socket = null;

	// Connection status
	private boolean connected = false;

	private Object lock = new Object();

	final BtConnection owner;

	public BtConnectThread(BtConnection owner, BluetoothDevice device) {
		super();

		this.owner = owner;
		this.device = device;
	}

	/**
	 * Close the bluetooth connection immediately. If a socket is open, it is
	 * closed and the owner is set back to the disconnected state.
	 */
	public void close() {
		// Interrupting before and after the close lets run() stop at its next interrupt check or
		// during its sleep. Closing the socket unblocks a pending connect() or read().
		try {
			interrupt();
			interrupt();
			interrupt();

			synchronized (lock) {
				if (socket != null) {
					socket.close();

					socket = null;

					owner.state = 2;
				}
			}

			interrupt();
			interrupt();
			interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the socket of a failed connect attempt, so that the next attempt does not leave it
	 * open. Unlike close(), the thread is not interrupted and the state is kept.
	 */
	private void discardSocket() {
		synchronized (lock) {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes only when a socket exists and the owner is in state 4. Otherwise the bytes are
	 * dropped. Frames under 100 bytes are logged as hex, and any failure tears the connection
	 * down.
	 */
	public void write2(byte[] bytes, int offset, int length) {
		try {
			synchronized (lock) {
				if (socket != null) {
					if (owner.state == 4) {
						if (length < 100) {
							StringBuilder sb = new StringBuilder();

							for (int i = 0; i < length; i++) {
								sb.append(String.format("%02X ", bytes[offset + i]));
							}

							SbxLog.logDebug(TAG, "write - " + sb);
						}

						socket.getOutputStream().write(bytes, offset, length);
					}
				}
			}
		} catch (Exception e) {
			close();

			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		// Tries channel 1 directly, then the service UUID with up to 3 connect attempts 3 s apart,
		// then channel 1 once more.
		if (device == null) {
			return;
		}
		
		try {
			synchronized (lock) {
				if (socket != null) {
					socket.close();
					
					socket = null;
					
					owner.state = 2;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (owner.adapter != null) {
			// Discovery is cancelled before any connect attempt.
			owner.adapter.cancelDiscovery();
		}
		
		connected = false;
		
		// first try RFCOMM channel 1 directly
		
		if (connected == false) {
			try {
				BluetoothSocket connectingSocket;
				
				synchronized (lock) {
					socket = BtConnection.createSocket(device, 1, null, false, false);
					connectingSocket = socket;
				}
				
				SbxLog.logDebug(TAG, "[CxnThread] bluetooth socket connecting - ch1");
				
				connectingSocket.connect();
				
				SbxLog.logDebug(TAG, "[CxnThread] bluetooth socket connected.");
				
				connected = true;
			} catch (Throwable e) {
				e.printStackTrace();
				
				discardSocket();
			}
		}
		
		// Thread.interrupted() clears the flag. These checks between stages are where close() can
		// abort the attempt.
		if (Thread.interrupted() == true) {
			return;
		}
		
		// then connect by service UUID, retrying the connect up to 3 times
		
		if (connected == false) {
			BluetoothSocket connectingSocket;
			
			synchronized (lock) {
				try {
					socket = BtConnection.createSocket(device, -1, BtConnection.sppUuid, false, false);
				} catch (Throwable e) {
					e.printStackTrace();
					
					// Falls back to the public API when the reflective constructor fails. The
					// insecure variant is used from API 10.
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
							socket = device.createInsecureRfcommSocketToServiceRecord(BtConnection.sppUuid);
						} else {
							socket = device.createRfcommSocketToServiceRecord(BtConnection.sppUuid);
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				
				connectingSocket = socket;
			}
			
			int retries = 0;
			
			while (retries < 3) {
				if (Thread.interrupted() == true) {
					return;
				}
				
				try {
					SbxLog.logDebug(TAG, "[CxnThread] bluetooth socket connecting - " + retries);

					connectingSocket.connect();
					
					SbxLog.logDebug(TAG, "[CxnThread] bluetooth socket connected.");
					
					connected = true;
					
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}

				retries++;

				// After the third failure the socket is closed and channel 1 is tried once more.
				// The worst case waits two 3 s sleeps.
				if (retries >= 3) {
					discardSocket();
					
					break;
				}
				
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					close();
					
					return;
				}
			}
		}
		
		if (Thread.interrupted() == true) {
			return;
		}

		// finally try RFCOMM channel 1 once more
		
		if (connected == false) {
			try {
				BluetoothSocket connectingSocket;
				
				synchronized (lock) {
					socket = BtConnection.createSocket(device, 1, null, false, false);
					connectingSocket = socket;
				}
				
				SbxLog.logDebug(TAG, "[CxnThread] bluetooth socket connecting - ch1");
				
				connectingSocket.connect();
				
				SbxLog.logDebug(TAG, "[CxnThread] bluetooth socket connected.");
				
				connected = true;
			} catch (Throwable e) {
				e.printStackTrace();
				
				close();
			}
		}

		// An interrupt arriving after a successful connect aborts before state becomes 4.
		if (connected == true && Thread.interrupted() == true) {
			return;
		}

		if (connected == true) {
			owner.state = 4;
			
			// Get the input stream to read data from the socket's inputStream 
			InputStream inputStream = null;
			
			try {
				synchronized (lock) {
					inputStream = socket.getInputStream();
				}
			} catch (Exception e) {
				close();
				
				e.printStackTrace();
				
				return;
			}
	
			// read messages from stream, this is blocking
			byte[] buffer = new byte[2048];
			int numBytesRead = 0;
	
			while (true) {
				try {
					numBytesRead = inputStream.read(buffer);
	
					if (numBytesRead == -1) {
						close();
						
						SbxLog.logDebug(TAG, "[CxnThread] input stream ended.");
						
						break;
					}
					
					if (numBytesRead < 100) {
						StringBuilder sb = new StringBuilder();
						
						for (int i = 0; i < numBytesRead; i++) {
							sb.append(String.format("%02X ", buffer[i]));
						}
						
						SbxLog.logDebug(TAG, "read - " + sb);
					}
	
					// buffer is reused by the next read, so the bytes must be consumed within this
					// call. arg1 carries the valid count because the buffer is always 2048 bytes.
					if (owner.handler != null) {
						Message message = Message.obtain(owner.handler, 3);
	
						message.arg1 = numBytesRead;
	
						message.obj = buffer;
	
						SbxBluetoothManager.processIncomingBytes((byte[])message.obj, message.arg1);
					}
				} catch (Exception e) {
					close();
					
					SbxLog.logDebug(TAG, "[CxnThread] input stream socket closed.");
	
					break;
				}
			}
		}
	}

	private static final String TAG = "SbxAppLogic.BtCxn";
}
