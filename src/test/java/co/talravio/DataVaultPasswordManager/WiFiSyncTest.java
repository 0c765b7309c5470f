package co.talravio.DataVaultPasswordManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.talravio.DataVaultPasswordManager.host.WiFiSyncServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class WiFiSyncTest extends AppTestCase {
	private WiFiSyncServer server;

	@Before
	public void wifiConnected() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Registers a connected Wi-Fi network with Robolectric's ConnectivityManager shadow before
		// the server starts, for every test here.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		server = WiFiSyncServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Sync options > Wi-Fi sync from the main menu, pointed at 127.0.0.1:port, synced. */
	private static void sync(MainTabletActivity main, int port, int message) throws Exception {
		menu(main, MainTabletActivity.SYNC_ID);
		SyncOptionsActivity options = follow(main, SyncOptionsActivity.class);
		// Clicks the second row (position 1, id 1) of the options list, which the next line
		// expects to open SyncWiFiActivity.
		options.getListView().performItemClick(null, 1, 1);
		SyncWiFiActivity wifi = follow(options, SyncWiFiActivity.class);
		type(wifi, R.id.address, "127.0.0.1");
		type(wifi, R.id.port, "" + port);
		wifi.findViewById(R.id.sync_button).performClick();
		DropboxTest.assertAlert(message);
		// This check also runs after failed syncs, so the typed address and port must be stored as
		// the Addr and Port options whatever the alert.
		assertEquals("127.0.0.1:" + port, DataController.getInstance().getOption("Addr") + ":" + DataController.getInstance().getOption("Port"));
	}

	private static int items() {
		return DataController.getInstance().getItemList().size();
	}

	@Test
	public void itemsOfTheDesktopArriveAndItKeepsTheAppsXml() throws Exception {
		MainTabletActivity main = setupVault();
		DataController dc = DataController.getInstance();
		int count = items();
		// a name of 3-byte characters, some of them split between the app's 512-byte reads
		String euros = "\u20ac".repeat(600);
		// 600 euro signs make 1800 bytes in UTF-8, so the name spans several of the app's reads.
		dc.addTemplate(new Template(new ID(93), euros, new String[] {"", "", "", "", "", "", "", "", "", ""}, 9));
		server.setVaultXml(dc.toSyncXml());
		emptyVault();
		// Taken after emptying, so this is the XML of the empty local vault, which the server must
		// receive unchanged.
		String sent = dc.toSyncXml();
		sync(main, server.getPort(), R.string.sync_completed);
		assertEquals(count, items());
		assertEquals(euros, dc.getTemplate(new ID(93)).name);
		assertEquals(sent, server.getReceived());
	}

	@Test
	public void aServerAnsweringAnErrorIsNoSync() throws Exception {
		MainTabletActivity main = setupVault();
		// An HttpServer with no contexts answers 404 to every path, so it is reachable but is no
		// sync service.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.start();
		try {
			sync(main, other.getAddress().getPort(), R.string.incorrect_sync_service);
		} finally {
			other.stop(0);
		}
	}

	@Test
	public void answerOfAnotherPasswordChangesNothing() throws Exception {
		MainTabletActivity main = setupVault("0");
		DataController dc = DataController.getInstance();
		// The server's vault is built under other123, then the local password goes back to PWD, so
		// the two differ.
		dc.setPwd("other123", null, null);
		server.setVaultXml(dc.toSyncXml());
		dc.setPwd(PWD, null, null);
		emptyVault();
		sync(main, server.getPort(), R.string.sync_password_mismatch);
		assertEquals(0, items());
	}

	@Test
	public void noServerListeningIsUnableToConnect() throws Exception {
		MainTabletActivity main = setupVault();
		// A port that was bound and closed at once has nothing listening on it, so the connection
		// is refused.
		ServerSocket free = new ServerSocket(0);
		free.close();
		sync(main, free.getLocalPort(), R.string.unable_to_connection);
	}
}
