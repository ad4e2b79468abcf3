/*
 * Sends account, deletion and reset requests to SyncClientService as Messenger messages with what
 * codes 1, 3 and 2. While no Messenger is held, each request is stored in a field and
 * bindSyncService is called. onServiceConnected then replays what was stored.
 */
package app.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zalvevik.gba.sync.SyncClientService;

import java.util.ArrayList;

public class SyncClient implements ServiceConnection {

	private final Context context;
	private Messenger service;
	private boolean bound;
	/**
	 * Queued deletions are sent in order once connected; only the latest pending account is kept.
	 */
	private ArrayList<String> pendingDeletions;
	private boolean pendingReset;
	private String pendingAccount;

	public SyncClient(Context context) {
		this.context = context;
	}

	private void bindSyncService() {
		Intent intent = new Intent(context, SyncClientService.class);
		context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		// bound is set whatever bindService returns.
		bound = true;
	}

	public void unbindSyncService() {
		// Only a bound client unbinds; later calls queue again and rebind.
		if (bound) {
			context.unbindService(this);
			bound = false;
		}
		service = null;
	}

	public void recordDeletion(String name) {
		if (service == null) {
			if (pendingDeletions == null) {
				pendingDeletions = new ArrayList<>();
			}
			pendingDeletions.add(name);
			bindSyncService();
		} else {
			Message msg = Message.obtain(null, 3);
			Bundle data = new Bundle();
			data.putString("name", name);
			msg.setData(data);
			try {
				// A failed send is logged and dropped, not queued again.
				service.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}

	public void resetSync() {
		if (service == null) {
			// Only a flag is kept, so several resets before connecting become one message.
			pendingReset = true;
			bindSyncService();
		} else {
			Message msg = Message.obtain(null, 2);
			try {
				service.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void sendAccount(String accountName) {
		if (service == null) {
			pendingAccount = accountName;
			bindSyncService();
		} else {
			Message msg = Message.obtain(null, 1);
			Bundle data = new Bundle();
			data.putString("account", accountName);
			msg.setData(data);
			try {
				service.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		this.service = new Messenger(service);
		// Replays the queue in a fixed order: account, then deletions, then reset. Because service is
		// set first, each replayed call sends immediately instead of re-queuing.
		if (pendingAccount != null) {
			sendAccount(pendingAccount);
			pendingAccount = null;
		}
		if (pendingDeletions != null) {
			for (String pendingName : pendingDeletions) {
				recordDeletion(pendingName);
			}
			pendingDeletions = null;
		}
		if (pendingReset) {
			resetSync();
			pendingReset = false;
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Later requests queue and bind again; bound stays true, so unbindSyncService still
		// unbinds.
		service = null;
	}
}
