package com.fennolor.logic.sbxapplogic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.ParcelUuid;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

/**
 * Singleton holding at most one connection thread. state codes: 0 no adapter, 1 adapter disabled,
 * 2 adapter on and not connected, 3 connecting, 4 connected.
 */
public class BtConnection {
	// service record UUID of the speaker
	static final UUID sppUuid = UUID.fromString("C1ABBDD7-6B68-4b3e-846C-98987A4CA639");
	
	BluetoothAdapter      adapter = null;
	
	Handler handler = null;
	
	private BtConnectThread       connectThread = null;
	
	int state;
	
	/**
	 * Runs once, when the class loads, so state reflects the adapter as it was at that moment.
	 */
	private BtConnection() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		
		if (adapter == null) {
			state = 0;
		} else if (adapter.isEnabled() == false) {
			state = 1;
		} else {
			state = 2;
		}
	}

	/**
	 * Gets the only instance of BtConnection. 
	 * BtConnection is a singleton, meaning there is only
	 * one instance of this class in the system.
	 * 
	 * @return  The sole instance of BtConnection.
	 */
	public static BtConnection getInstance() {
		return instance;
	}

	private static final BtConnection instance = new BtConnection();
	
	/**
	 * Builds an RFCOMM socket through the non-public BluetoothSocket constructor. The second slot
	 * is fixed at -1, and port and uuid fill the last two slots; a null uuid is passed as null.
	 * Reflection failures become RuntimeException, while an IOException from the constructor
	 * itself is rethrown unchanged.
	 */
	static BluetoothSocket createSocket(BluetoothDevice bluetoothDevice,
			int port, UUID uuid, boolean auth, boolean encrypt) throws IOException {
		try {
			Constructor<BluetoothSocket> constructor = BluetoothSocket.class
					.getDeclaredConstructor(new Class[] { Integer.TYPE,
							Integer.TYPE, Boolean.TYPE, Boolean.TYPE,
							BluetoothDevice.class, Integer.TYPE,
							ParcelUuid.class });

			if (constructor == null) {
				throw new RuntimeException("can't find the constructor for socket");
			} else {
				constructor.setAccessible(true);

				Field field = BluetoothSocket.class.getDeclaredField("TYPE_RFCOMM");
				field.setAccessible(true);
				
				int type = field.getInt(null);
				
				return constructor.newInstance(new Object[] {type, -1, auth, encrypt, bluetoothDevice, port, uuid != null ? new ParcelUuid(uuid) : null});
			}
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e1) {
			throw new RuntimeException(e1);
		} catch (InstantiationException e2) {
			throw new RuntimeException(e2);
		} catch (InvocationTargetException e3) {
			if (e3.getCause() instanceof IOException) {
				throw (IOException)e3.getCause();
			} else {
				throw new RuntimeException(e3.getCause());
			}
		}
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public synchronized void connect(String address) {
		BluetoothDevice bluetoothDevice = null;
		
		// Only an address that fails validation is upper-cased. A null address throws
		// NullPointerException here, and an address that is still invalid makes getRemoteDevice
		// throw, which is only logged.
		if (BluetoothAdapter.checkBluetoothAddress(address) == false) {
			address = address.toUpperCase();
		}
		
		try {
			bluetoothDevice = adapter.getRemoteDevice(address);
			
			// Closing the old thread first keeps a single socket per BtConnection.
			if (connectThread != null) {
				connectThread.close();
				
				connectThread = null;
			}
			
			// Set before the thread starts, so isConnecting() is true as soon as connect returns.
			state = 3;
			
			connectThread = new BtConnectThread(this, bluetoothDevice);
			
			connectThread.start();
			
		} catch (IllegalArgumentException e) {
			SbxLog.logInfo(TAG, "Invalid MAC address");
		}
	}
	
	/**
	 * Dropped silently when there is no connection thread. The thread also drops it unless state
	 * is 4.
	 */
	public synchronized void write(byte[] bytes) {
		if (connectThread != null) {
			connectThread.write2(bytes, 0, bytes.length);
		}
	}
	
	public synchronized void write(byte[] bytes, int offset, int length) {
		if (connectThread != null) {
			connectThread.write2(bytes, offset, length);
		}
	}
	
	public void send(byte[] bytes) {
		write(bytes);
	}

	public void send(byte[] bytes, int offset, int length) {
		write(bytes, offset, length);
	}

	public synchronized boolean isConnecting() {
		return (state == 3);
	}

	public synchronized boolean isConnected() {
		return (state == 4);
	}

	/**
	 * close() resets state to 2 only if a socket was open.
	 */
	public synchronized void disconnect() {
		if (connectThread != null) {
			connectThread.close();
			connectThread = null;
		}
	}
	
	private static final String TAG = "SbxAppLogic.BtCxn";
}
