/*
 * Turns an HttpCookie into a lowercase hex string of Java-serialized fields, and turns such a
 * string back into a cookie. encode writes the name, value, comment, comment URL, domain, path and
 * port list as objects, then an absolute expiry time, the version, the secure and discard flags,
 * and the HttpOnly flag if this instance was built to include it. decode reads the same fields
 * back in the same order. Both methods log any failure they catch and return null.
 */
package se.brisatra.quizkampen.connection.cookie;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpCookie;

/**
 * Encodes an HttpCookie to a hex string (and back) for storing it in preferences
 * or handing it to another app.
 */
public class SerializableHttpCookie {
    private static final String TAG = SerializableHttpCookie.class.getSimpleName();

    /**
     * Decides whether one extra boolean ends the stream. Reading data written without it, with
     * this set, runs past the end and gives null. Reading data written with it, with this unset,
     * leaves that byte unread.
     */
    private final boolean mWithHttpOnly;

    /**
     * @param withHttpOnly whether the cookie's HttpOnly flag is part of the encoded form
     *                     (both sides must use the same value)
     */
    public SerializableHttpCookie(boolean withHttpOnly) {
        mWithHttpOnly = withHttpOnly;
    }

    public String encode(HttpCookie cookie) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(os);
            out.writeObject(cookie.getName());
            out.writeObject(cookie.getValue());
            out.writeObject(cookie.getComment());
            out.writeObject(cookie.getCommentURL());
            out.writeObject(cookie.getDomain());
            out.writeObject(cookie.getPath());
            out.writeObject(cookie.getPortlist());
            // when it expires (ms since 1970; -1 at the session's end), so that its age goes on while it is kept
            out.writeLong(cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
            out.writeInt(cookie.getVersion());
            out.writeBoolean(cookie.getSecure());
            out.writeBoolean(cookie.getDiscard());
            if (mWithHttpOnly) {
                out.writeBoolean(cookie.isHttpOnly());
            }
            out.close();
        } catch (IOException e) {
            Log.w(TAG, "Cannot encode cookie", e);
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : os.toByteArray()) {
            // Each byte becomes two hex digits, high nibble first. The mask after the shift drops
            // sign extension, so the byte -1 gives "ff".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    public HttpCookie decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        // Two characters make one byte, so an odd-length string loses its last character.
        byte[] bytes = new byte[encoded.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(encoded.substring(2 * i, 2 * i + 2), 16);
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            // The reads must follow the write order exactly. Java evaluates constructor arguments
            // left to right, so the name is read before the value.
            HttpCookie cookie = new HttpCookie((String) in.readObject(), (String) in.readObject());
            cookie.setComment((String) in.readObject());
            cookie.setCommentURL((String) in.readObject());
            cookie.setDomain((String) in.readObject());
            cookie.setPath((String) in.readObject());
            cookie.setPortlist((String) in.readObject());
            long expires = in.readLong();
            // Turns the stored expiry back into seconds left. Written with max-age 60 and read 20
            // s later, it gives 40. Read after expiry, it clamps to 0, and -1 stays a session
            // cookie.
            cookie.setMaxAge(expires < 0 ? -1 : Math.max(0, (expires - System.currentTimeMillis()) / 1000));
            cookie.setVersion(in.readInt());
            cookie.setSecure(in.readBoolean());
            cookie.setDiscard(in.readBoolean());
            if (mWithHttpOnly) {
                cookie.setHttpOnly(in.readBoolean());
            }
            return cookie;
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            Log.w(TAG, "Cannot decode cookie", e);
            return null;
        }
    }
}
