/*
 * Opens an RFCOMM connection to one Bluetooth device by trying each candidate UUID in turn and, if
 * allowed, retrying each failure through sockets made by reflection for fixed channel numbers.
 * Each attempt is wrapped in a BluetoothSession. After every connect attempt, connectSocket reads
 * the socket's private descriptor field to watch descriptor numbers, and it can move that
 * descriptor into the wrapper so closeSocket closes it too. connect() returns the first session
 * that connects, or throws an IOException holding every error message it collected. uuidIndex is
 * never reset, so a second connect() on the same instance carries on from the next unused
 * candidate.
 */
package au.com.daldarex.solar.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothSocketConnector {
	/**
	 * Wraps any reflection failure from building a FallbackSocket, so the connect loop can tell it
	 * apart from an IOException raised while connecting.
	 */
	public static class FallbackInitException extends Exception {
		public FallbackInitException(Exception e) {
			super(e);
		}
	}
	
	/**
	 * Passes the original UUID socket to the superclass, so the inherited getSocket() still
	 * returns it. Streams, connect, close and isConnected all go to the channel socket built here
	 * instead.
	 */
	public class FallbackSocket extends NativeSocketWrapper {
		private BluetoothSocket fallbackSocket;
		public FallbackSocket(BluetoothSocket bluetoothSocket, int channel) throws FallbackInitException {
			super(bluetoothSocket);
			Class<? extends BluetoothDevice> fallbackClass;
			// The outer secure flag picks the method name, so fallback sockets match the security
			// mode of the UUID sockets.
			String fallbackName = (secure ? "createRfcommSocket" : "createInsecureRfcommSocket");
			try {
				fallbackClass = bluetoothSocket.getRemoteDevice().getClass();
				Class<?>[] paramTypes = new Class<?>[] { Integer.TYPE};
				
				// Looks up a public method that takes one int on the remote device's runtime
				// class. A missing method, denied access or a failed invoke all end up as
				// FallbackInitException.
				Method fallbackMethod = fallbackClass.getMethod(fallbackName, paramTypes);
				Object[] params = new Object[] {channel};
				fallbackSocket = (BluetoothSocket) fallbackMethod.invoke(bluetoothSocket.getRemoteDevice(), params);
			} catch (Exception e) {
				throw new FallbackInitException(e);
			}
		}
		
		@Override
		public InputStream getInputStream() throws IOException {
			return fallbackSocket.getInputStream();
		}
		
		@Override
		public OutputStream getOutputStream() throws IOException {
			return fallbackSocket.getOutputStream();
		}
		
		@Override
		public void connect() throws IOException
		{
			connectSocket(fallbackSocket);
		}
		
		@Override
		public void close() throws IOException {
			closeSocket(fallbackSocket);
		}

		@Override
		public boolean isConnected() {
			return fallbackSocket.isConnected();
		}

		
		
	}
	
	public class NativeSocketWrapper implements BluetoothSession {
		private BluetoothSocket socket;
		/**
		 * Set only when releaseFdOnConnect detaches the descriptor from the socket. closeSocket
		 * then closes it after the socket.
		 */
		private ParcelFileDescriptor pfd;
		
		public NativeSocketWrapper(BluetoothSocket bluetoothSocket) {
			this.socket = bluetoothSocket;
		}
		/**
		 * The finally block runs whether connect succeeds or throws, so descriptor checks and
		 * detaching also follow a failed attempt. Any reflection error there is ignored.
		 */
		protected void connectSocket(BluetoothSocket s) throws IOException {
			try {
				s.connect();			
			} finally {
				if (s != null) {
					try {
						Class<?> bsClass = s.getClass();
						Field pfdField = bsClass.getDeclaredField("mPfd");
						pfdField.setAccessible(true);
						ParcelFileDescriptor pfdValue = (ParcelFileDescriptor) pfdField.get(s);
						if (pfdValue != null) {
							int fd = pfdValue.getFd();
							// The limit rises by 100 each time it is passed. For example, fd 550
							// against limit 500 raises fdLeakCount to 1, so the next check uses
							// 600. The count is static and shared by every connector.
							if (fd > (500 + 100 * fdLeakCount)) {
								new com.workplacesystems.utilsj.UtilsjException("FD leak detected: " + pfdValue.toString());
								fdLeakCount++;
							}
							if (releaseFdOnConnect) {
								// Detach the descriptor from the socket so it can be closed manually
								pfdField.set(s, null);
								this.setPfd(pfdValue);
							}
						}
					} catch (Exception e) {
						// Reading the socket internals is best effort
					}
				}
			}
		}
		
		public void setPfd(ParcelFileDescriptor pfd) {
			this.pfd = pfd;
		}
		
		/**
		 * The descriptor is closed even if s.close() throws. Failures while closing it are only
		 * logged.
		 */
		protected void closeSocket(BluetoothSocket s) throws IOException {
			try {
				s.close();
			} finally {
				if (pfd != null) {
					try {
						Log.i("BT", "Manually closing FileDescriptor: " + pfd);
						pfd.close();
					} catch (Exception e) {
						Log.w("BT", "Couldn't manually close FileDescriptor.");
					}
				}
			}			
		}
		
		@Override
		public InputStream getInputStream() throws IOException {
			return socket.getInputStream();
		}
		
		@Override
		public OutputStream getOutputStream() throws IOException {
			return socket.getOutputStream();
		}
		
		@Override
		public void connect() throws IOException
		{
			connectSocket(socket);		
		}
		
		@Override
		public void close() throws IOException {
			closeSocket(socket);
		}
		
		@Override
		public boolean isConnected() {
			return socket.isConnected();
		}
		
		@Override
		public BluetoothSocket getSocket() {
			return socket;
		}
	}
	
	private static final UUID serialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	private final boolean secure;
	
	private final BluetoothDevice device;
	private final BluetoothAdapter adapter;
	private final List<UUID> uuidCandidates;
	private final boolean fallbackEnabled;
	private final boolean channelLoop;
	private final boolean releaseFdOnConnect;
	/**
	 * Static, so the rising descriptor limit is shared by every instance in the process.
	 */
	private static int fdLeakCount = 0;
	/**
	 * The session from the latest attempt. connect() returns it on success.
	 */
	private BluetoothSession currentSocket;
	/**
	 * Index of the next candidate UUID to try.
	 */
	private int uuidIndex;

	public BluetoothSocketConnector(BluetoothDevice device,
			boolean secureSocket, BluetoothAdapter adapter,
			List<UUID> uuidCandidates, boolean fallbackEnabled,
			boolean channelLoop, boolean releaseFdOnConnect) {
		this.device = device;
		this.secure = secureSocket;
		this.adapter = adapter;
		this.fallbackEnabled = fallbackEnabled;
		this.channelLoop = channelLoop;
		this.releaseFdOnConnect = releaseFdOnConnect;
		// A null or empty list becomes a one-entry list with the default UUID. A non-empty list is
		// kept as the same reference.
		if (uuidCandidates == null || uuidCandidates.isEmpty()) {
			uuidCandidates = new ArrayList<>();
			uuidCandidates.add(serialPortUuid);
		}
		this.uuidCandidates = uuidCandidates;
	}

	/**
	 * Tries each candidate UUID in order. A failed UUID session is closed, then the fallback
	 * channels are tried before moving to the next UUID. On success the open session is returned.
	 * Otherwise every collected message is thrown, for example "Could not connect to device", then
	 * a separator, then each error.
	 */
	public BluetoothSession connect() throws IOException {
		boolean success = false;
		int count = 0;
		int fallbackCount = 0;
		String message = "Could not connect to device";
		Log.i("BT", "Starting Blueooth connect. uuidCandidates=" + uuidCandidates.size() + ", fallback=" + fallbackEnabled + ", channelLoop=" + channelLoop);
		uuidLoop:
		while (tryNextUuid()) {
			count++;
			// Discovery is cancelled before each attempt, because an ongoing scan slows down or
			// disrupts RFCOMM connects.
			adapter.cancelDiscovery();

			try {
				currentSocket.connect();
				success = true;
				break;

			} catch (IOException e) {
				message += LINE_SEPARATOR + e.getMessage(); 
			} catch (Throwable e) {
				try {
					currentSocket.close();
				} catch (Exception closeError) {
					message += LINE_SEPARATOR + closeError.getMessage(); 
				}
				throw e;
			}
			// A session that failed to connect is closed before the fallback or the next UUID.
			try {
				currentSocket.close();
			} catch (Exception e) {
				message += LINE_SEPARATOR + e.getMessage(); 
			}

			if (fallbackEnabled) {
				// Fallback Method
				for (int channel = 1; channel < 4; channel++) {
					try {
						++fallbackCount;
						currentSocket = new FallbackSocket(currentSocket.getSocket(), channel);
						Thread.sleep(100);
						currentSocket.connect();
						success = true;
						// Leaves both loops and keeps the connected fallback session as the
						// result.
						break uuidLoop;
					} catch (FallbackInitException e) {
						Log.w("BT", "Could not initialize FallbackBluetoothSocket classes.", e);
						message += LINE_SEPARATOR + e.getMessage(); 
					} catch (InterruptedException e) {
						Log.w("BT", e.getMessage(), e);
						message += LINE_SEPARATOR + e.getMessage(); 
					} catch (IOException e) {
						Log.w("BT", "Fallback failed. Cancelling.", e);
						message += LINE_SEPARATOR + e.getMessage(); 
					} catch (Throwable e) {
						try {
							if (currentSocket != null) {
								currentSocket.close();
							}
						} catch (Exception closeError) {
							message += LINE_SEPARATOR + closeError.getMessage(); 
						}
						throw e;
					}
					try {
						if (currentSocket != null) {
							currentSocket.close();
						}
					} catch (Exception e) {
						message += LINE_SEPARATOR + e.getMessage(); 
					}
					
					// Without channelLoop, only channel 1 is tried for each UUID.
					if (!channelLoop) {
						break;
					}
				}
			}
		}
		
		Log.i("BT", "Finished Blueooth connect. uuidLoops=" + count + ", channelLoops=" + fallbackCount);
		if (!success) {
			throw new IOException(message);
		}
		return currentSocket;
	}

	/**
	 * Creates an unconnected socket for the next UUID and makes it currentSocket. Returns false
	 * once every candidate has been used. An IOException from socket creation propagates out of
	 * connect().
	 */
	private boolean tryNextUuid() throws IOException {
		BluetoothSocket socket;
		if (uuidIndex >= uuidCandidates.size()) {
			return false;
		}
		
		UUID uuid = uuidCandidates.get(uuidIndex++);
		Log.i("BT", "Attempting to connect to Protocol: " + uuid);
		if (secure) {
			socket = device.createRfcommSocketToServiceRecord(uuid);
		} else {
			socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
		}
		
		currentSocket = new NativeSocketWrapper(socket);
		
		return true;
	} 

	
	/**
	 * Common interface for native and fallback sessions. getSocket() always exposes the socket
	 * created for the UUID.
	 */
	public static interface BluetoothSession {
		InputStream getInputStream() throws IOException;
		OutputStream getOutputStream() throws IOException;
		void connect() throws IOException;
		void close() throws IOException;
		boolean isConnected();
		BluetoothSocket getSocket();
	}
}
