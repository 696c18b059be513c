package se.brisatra.quizkampen;

import android.net.Uri;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import se.brisatra.quizkampen.base.R;

/** Another player, outside the app, acting on the stand-in server with its own session (the app has one cookie jar). */
public class QkRemotePlayer
{
	public final String name;
	public final long id;
	private String mCookie;

	public QkRemotePlayer(String prefix)
	{
		name = QkTestHost.uniqueName(prefix);
		// The account uses the same password, secret1, that loginOnGameTable types in.
		id = call("users/create", "name", name, "pwd", "secret1").optJSONObject("user").optLong("user_id");
	}

	/** Challenges the player id and plays the first round, so that the challenge reaches them as an invitation. */
	public long inviteAndPlayFirstRound(long opponentId)
	{
		long game = call("games/create_game", "opponent_id", String.valueOf(opponentId), "mode", "1")
				.optJSONObject("game").optLong("game_id");
		call("games/upload_round_answers", "game_id", String.valueOf(game), "answers", "[0,1,0]",
				"question_types", "[0,0,0]", "cat_choice", "0");
		return game;
	}

	/** Joins every random game still waiting on the server (left by earlier tests), so that the next ones pair as meant. */
	public static void drainRandomGames()
	{
		QkRemotePlayer sweeper = new QkRemotePlayer("sw");
		while (true)
		{
			JSONObject g = sweeper.call("games/start_random_game", "mode", "1").optJSONObject("game");
			// A game with opponent user_id -1 has no opponent yet, so no earlier waiting game was
			// left to join. Giving up the sweeper's own game keeps the next test's player from
			// pairing with it.
			if (g.optJSONObject("opponent").optLong("user_id") == -1)
			{
				sweeper.giveUp(g.optLong("game_id"));
				return;
			}
		}
	}

	/** The session cookie the server set for this player (name=value). */
	public String cookie()
	{
		return mCookie;
	}

	public void giveUp(long game)
	{
		call("games/give_up", "game_id", String.valueOf(game));
	}

	public JSONObject call(String path, String... params)
	{
		try
		{
			String base = RuntimeEnvironment.getApplication().getString(R.string.quiz_server_url);
			Uri u = Uri.parse(base);
			// Only the port of the configured URL is used; the request always goes to 127.0.0.1.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + u.getPort() + "/" + path).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			if (mCookie != null)
				c.setRequestProperty("Cookie", mCookie);
			StringBuilder body = new StringBuilder();
			// params are name/value pairs; only the values are URL-encoded, and an odd count fails
			// on params[i + 1].
			for (int i = 0; i < params.length; i += 2)
				body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			try (OutputStream os = c.getOutputStream())
			{
				os.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Reading a header sends the request, so the body must be written before this line.
			String set = c.getHeaderField("Set-Cookie");
			if (set != null)
				mCookie = set.split(";")[0];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream())
			{
				in.transferTo(out);
			}
			JSONObject reply = new JSONObject(out.toString("UTF-8"));
			if (reply.optBoolean("skip")) // a refusal, as the app reads it (a popup alone may say thank you)
				throw new AssertionError(path + ": " + reply);
			return reply;
		}
		catch (Exception e)
		{
			// Every failure, including an HTTP error status that makes getInputStream throw,
			// becomes an AssertionError naming the path.
			throw new AssertionError(path, e);
		}
	}
}
