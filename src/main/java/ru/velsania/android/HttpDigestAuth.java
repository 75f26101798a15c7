package ru.velsania.android;

import android.net.Network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP digest authentication (RFC 2617 / 7616, MD5, qop "auth" or none) for a request already sent
 * without credentials, as the camera's web interface wants it.
 */
public class HttpDigestAuth {

    // name=value or name="quoted value" pairs of a challenge
    private static final Pattern PARAMETER = Pattern.compile("(\\w+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\\s,]*))");

    /**
     * Reads the 401 digest challenge of the connected connection and returns a new connection to
     * the same URL, not yet connected, that carries the answer. Without a digest challenge the new
     * connection goes without the Authorization header. It is opened through network when one is
     * given.
     */
    public static HttpURLConnection tryDigestAuthentication(HttpURLConnection connection, String username, String password, Network network) throws IOException {
        URL url = connection.getURL();
        // Read before the disconnect, for the repeated request.
        String method = connection.getRequestMethod();

        Map<String, String> challenge = null;
        // Any status other than 401 gives no challenge.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() == null || !header.getKey().equalsIgnoreCase("WWW-Authenticate"))
                    continue;
                for (String value : header.getValue()) {
                    // Only the first Digest challenge is used, and its scheme name matches in any
                    // case. The 7 characters are "Digest " with its space.
                    if (challenge == null && value.regionMatches(true, 0, "Digest ", 0, 7))
                        challenge = parseChallenge(value.substring(7));
                }
            }
        }
        // A connection that has been answered cannot be sent again, so the request goes out on a
        // new one.
        connection.disconnect();

        HttpURLConnection newConnection;
        if (network != null)
            newConnection = (HttpURLConnection) network.openConnection(url);
        else
            newConnection = (HttpURLConnection) url.openConnection();
        newConnection.setRequestMethod(method);

        if (challenge != null) {
            String uri = url.getFile().isEmpty() ? "/" : url.getFile();
            newConnection.setRequestProperty("Authorization", getAuthorization(challenge, username, password, method, uri));
        }
        return newConnection;
    }

    /**
     * Parameter names come out in lower case. A repeated name keeps its last value, and text that
     * doesn't match name=value is skipped.
     */
    static Map<String, String> parseChallenge(String parameters) {
        Map<String, String> challenge = new HashMap<String, String>();
        Matcher matcher = PARAMETER.matcher(parameters);
        while (matcher.find()) {
            // Quoted values lose their backslash escapes, so "a\"b" becomes a"b. Unquoted values
            // are kept as they stand.
            String value = matcher.group(2) != null ? matcher.group(2).replaceAll("\\\\(.)", "$1") : matcher.group(3);
            challenge.put(matcher.group(1).toLowerCase(), value);
        }
        return challenge;
    }

    static String getAuthorization(Map<String, String> challenge, String username, String password, String method, String uri) {
        // A missing realm or nonce is hashed and sent as "".
        String realm = challenge.containsKey("realm") ? challenge.get("realm") : "";
        String nonce = challenge.containsKey("nonce") ? challenge.get("nonce") : "";
        // HA1 is MD5(username:realm:password) and HA2 is MD5(method:uri), both in lower-case hex.
        String ha1 = md5(username + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);

        // qop may list several options, e.g. "auth,auth-int"; only "auth" is answered.
        boolean qopAuth = false;
        if (challenge.containsKey("qop")) {
            for (String qop : challenge.get("qop").split(","))
                if (qop.trim().equals("auth"))
                    qopAuth = true;
        }

        StringBuilder header = new StringBuilder("Digest username=\"" + username + "\", realm=\"" + realm
                + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\"");
        if (challenge.containsKey("algorithm"))
            header.append(", algorithm=").append(challenge.get("algorithm"));
        if (qopAuth) {
            // One request per challenge, so the nonce count is always 1.
            String nc = "00000001";
            byte[] random = new byte[8];
            // 8 random bytes give a cnonce of 16 hex characters.
            new SecureRandom().nextBytes(random);
            String cnonce = toHex(random);
            String response = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
            header.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce)
                    .append("\", response=\"").append(response).append("\"");
        } else {
            // Without qop "auth" the response is MD5(HA1:nonce:HA2), with no nc or cnonce.
            header.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append("\"");
        }
        if (challenge.containsKey("opaque"))
            header.append(", opaque=\"").append(challenge.get("opaque")).append("\"");
        return header.toString();
    }

    static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // ISO-8859-1 turns characters outside Latin-1 into '?' before hashing.
            return toHex(digest.digest(text.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
