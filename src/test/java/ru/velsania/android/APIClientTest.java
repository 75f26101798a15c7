package ru.velsania.android;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.junit.Test;

public class APIClientTest extends ServerTestCase {
	@Test
	public void logsInAndReadsCameras() throws Exception {
		login("user1", "pass1");
		assertFalse(APIClient.getSessionID().isEmpty());
		JSONArray cameras = APIClient.getCameras();
		assertEquals(5, cameras.length());
		assertEquals("Вход", cameras.getJSONObject(0).getString("Name"));
	}

	@Test
	public void wrongPasswordGivesServerError() {
		StringBuilder error = new StringBuilder();
		assertFalse(APIClient.login("user1", "wrong", null, error));
		assertEquals("Неверный логин или пароль", error.toString());
	}

	@Test
	public void expiredSessionIsRenewed() {
		login("user1", "pass1");
		String old = APIClient.getSessionID();
		server.expireSessions();
		assertEquals(5, APIClient.getCameras().length());
		assertNotEquals(old, APIClient.getSessionID());
	}

	@Test
	public void unescapeKeepsJsonIntact() throws Exception {
		String json = "{\"a\":\"x\\\"y\\\\z\\u0022\\n\",\"b\":\"\\u0410\\/\"}";
		org.json.JSONObject o = new org.json.JSONObject(UnescapeString.unescape_perl_string(json));
		assertEquals("x\"y\\z\"\n", o.getString("a"));
		assertEquals("А/", o.getString("b"));
	}
}
