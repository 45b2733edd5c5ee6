/*
 * Relays system bond-state broadcasts as an app-local "bluetooth_bond_change" intent. The relayed
 * intent carries the device and its new bond state for receivers registered with
 * LocalBroadcastManager.
 */
package au.com.daldarex.solar.android;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

public class BluetoothBroadcastReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) 
		{
			final Intent bondChanged = new Intent("bluetooth_bond_change");
			bondChanged.putExtra(BluetoothDevice.EXTRA_DEVICE, (Parcelable) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
			// If the bond-state extra is absent, -1 is passed on in its place.
			bondChanged.putExtra(BluetoothDevice.EXTRA_BOND_STATE, intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1));

			LocalBroadcastManager.getInstance(context).sendBroadcast(bondChanged);
		}
	}
}
