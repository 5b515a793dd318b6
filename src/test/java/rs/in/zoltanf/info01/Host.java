package rs.in.zoltanf.info01;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import portal.StandInPortal;

/**
 * Plays Android's part where Robolectric leaves it to the caller: runs the service that the app
 * started and waits for the broadcast that it sends when its work is done.
 */
final class Host {

	/** Serves the accounts of the data file. */
	static void portal(String data) throws Exception {
		StandInPortal.serve(new File(data));
		installed();
	}

	/** Gives the app's package the signature that an installed package has (a debug key's here). */
	static void installed() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0123456789abcdef") };
	}

	static Intent runStartedService(String action) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final List<Intent> received = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		};
		// The receiver is registered before any service runs, so a reply sent during startCommand
		// is not missed.
		app.registerReceiver(receiver, new IntentFilter(action));
		// every start made so far reaches one running service, with the next start id each
		Intent started = shadowOf(app).getNextStartedService();
		// The class comes from the first started intent. Every later start goes to this same
		// instance, so all queued starts must target one service.
		ServiceController<? extends Service> service = Robolectric.buildService(
				Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create();
		for (int startId = 1; started != null; started = shadowOf(app).getNextStartedService())
			service.withIntent(started).startCommand(0, startId++);
		// Waits at most 500 x 20 ms = 10 s. Each pass idles the main looper so posted broadcasts
		// are delivered.
		for (int i = 0; i < 500 && received.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		app.unregisterReceiver(receiver);
		// Only the first reply is returned. Null means none came within the wait.
		return received.isEmpty() ? null : received.get(0);
	}
}
