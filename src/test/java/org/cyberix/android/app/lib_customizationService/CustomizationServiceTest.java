/*
 * Runs ExampleCustomizationService under Robolectric against a SettingsService peer, and checks
 * the text of each message the peer records. bind() hands the peer's binder to the bind for its
 * component name before the service is built and started, then idles the main looper, so the HELLO
 * is recorded before any test body runs. replies() sends commands in groups of three and returns
 * only the messages added after it started. The tests cover a normal exchange ending in UNBIND,
 * failures for bad names, the binding being released on disconnect or destroy, the empty list and
 * how result codes map to SUCCESS and FAILURE.
 */
package org.cyberix.android.app.lib_customizationService;

import static org.cyberix.appservice.SettingsService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.os.RemoteException;

import org.cyberix.android.app.lib_customizationService.example.ExampleCustomizationService;
import org.cyberix.appservice.SettingsService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomizationServiceTest {
	/**
	 * A new peer comes with each test instance; its received list keeps every message the service
	 * sent, in order, with the HELLO at index 0.
	 */
	private final SettingsService peer = new SettingsService();
	private ExampleCustomizationService service;

	@Before
	public void bind() {
		// Registered before the service is created, so that the service's bind to this component
		// name gets the peer's binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("org.cyberix.appservice", "org.cyberix.appservice.SettingsService"), peer.onBind(null));
		service = Robolectric.buildService(ExampleCustomizationService.class).create().startCommand(0, 1).get();
		// Delivers the queued messages, so the greeting is already in peer.received when a test
		// starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The replies to the commands, as the peer reads them. */
	private List<String> replies(Object... commands) throws RemoteException {
		// The count of messages already recorded: only messages added after this index are
		// returned, e.g. from is 1 right after bind().
		int from = peer.received.size();
		// The arguments are flat triples of code, name and value; a length that is not a multiple
		// of three makes commands[i + 1] or commands[i + 2] throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < commands.length; i += 3)
			peer.send((Integer)commands[i], (String)commands[i + 1], (String)commands[i + 2]);
		// The looper is idled once, after all sends, so the replies to the whole batch are
		// collected together; a command with no reply adds nothing to the list.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> replies = new ArrayList<>();
		for (int i = from; i < peer.received.size(); i++)
			replies.add(describe(peer.received.get(i)));
		return replies;
	}

	@Test
	public void greetsThePeerAndAnswersItsCommandsUntilUnbound() throws RemoteException {
		assertEquals("HELLO", describe(peer.received.get(0)));
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), peer.received.get(0).getData().getString(Setting.PACKAGE_NAME));
		// SET volume=7 succeeds, so the GET and the list that follow both show 7; the list follows
		// the map's order, and UNBIND is answered with BYE.
		assertEquals(List.of("SUCCESS command_code=SETTING_SET \"volume\"",
				"SETTING_INFO \"volume\"=\"7\" (int, read_write)",
				"SETTING_LIST \"volume\"=\"7\" (int, read_write) \"quality\"=\"low\" (string, read_write, [low, high]) \"version\"=\"1.0\" (string, read_only)",
				"BYE"),
				replies(SETTING_SET, "volume", "7", SETTING_GET, "volume", null, SETTING_LIST_GET, null, null, UNBIND, null, null));
		// Exactly one connection was unbound, and the GET sent afterwards gets no reply.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertEquals(List.of(), replies(SETTING_GET, "volume", null));
	}

	@Test
	public void emptyMissingOrUnknownNamesAreFailuresEchoingTheName() throws RemoteException {
		// Every failure echoes the name it was given; a null name shows as "Unknown", and a SET
		// with a null value fails under its name.
		assertEquals(List.of("FAILURE command_code=SETTING_GET \"\"",
				"FAILURE command_code=SETTING_GET \"Unknown\"",
				"FAILURE command_code=SETTING_GET \"brightness\"",
				"FAILURE command_code=DEFAULT_SETTING_GET \"\"",
				"FAILURE command_code=DEFAULT_SETTING_GET \"brightness\"",
				"FAILURE command_code=SETTING_RESET_TO_DEFAULT \"Unknown\"",
				"FAILURE command_code=SETTING_SET \"\"",
				"FAILURE command_code=SETTING_SET \"volume\""),
				replies(SETTING_GET, "", null, SETTING_GET, null, null, SETTING_GET, "brightness", null,
						DEFAULT_SETTING_GET, "", null, DEFAULT_SETTING_GET, "brightness", null,
						SETTING_RESET_TO_DEFAULT, null, null, SETTING_SET, "", "1", SETTING_SET, "volume", null));
	}

	@Test
	public void aLostPeerOrAStopReleasesTheBinding() throws RemoteException {
		service.onServiceDisconnected(null);	// the peer's process died: the service stops itself
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Still one after onDestroy, so destroying the service after a disconnect does not unbind
		// a second time.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertEquals(List.of(), replies(SETTING_GET, "volume", null));	// a request still queued sends nothing
		service.onDestroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void destroyedWhileBoundReleasesTheBinding() {
		service.onDestroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void emptySettingListSendsNothing() throws RemoteException {
		// values is public, so it can be emptied here; an empty list yields no message at all.
		service.values.clear();
		assertEquals(List.of(), replies(SETTING_LIST_GET, null, null));
	}

	@Test
	public void nonZeroResultsAreFailuresAndZeroIsSuccess() throws RemoteException {
		// Trace: SET version returns 1 (read-only), RESET brightness returns 1 (not in values),
		// APPLY with no session returns 1, SESSION_START gets no reply, SET quality=high inside
		// the session returns 0, APPLY returns 0, RESET quality returns 0: seven commands, six
		// replies.
		assertEquals(List.of("FAILURE command_code=SETTING_SET \"version\"",
				"FAILURE command_code=SETTING_RESET_TO_DEFAULT",
				"FAILURE command_code=SESSION_APPLY",
				"SUCCESS command_code=SETTING_SET \"quality\"",
				"SUCCESS command_code=SESSION_APPLY",
				"SUCCESS command_code=SETTING_RESET_TO_DEFAULT"),
				replies(SETTING_SET, "version", "2.0", SETTING_RESET_TO_DEFAULT, "brightness", null, SESSION_APPLY, null, null,
						SESSION_START, null, null, SETTING_SET, "quality", "high", SESSION_APPLY, null, null,
						SETTING_RESET_TO_DEFAULT, "quality", null));
	}
}
