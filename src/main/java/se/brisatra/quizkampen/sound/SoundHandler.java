package se.brisatra.quizkampen.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import java.util.HashSet;
import java.util.Set;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/*
 * Plays the app's short sounds (res/raw) by index, when the sound setting is on. A sound is loaded on first use
 * (the lifeline sounds ahead of time by initLifelineSounds) and played as soon as it is loaded.
 */
public class SoundHandler implements SoundPool.OnLoadCompleteListener
{
	/* raw resource per sound index; 0 where no sound has that index */
	private static final int[] SOUNDS = {
			R.raw.category_chosen,	// 0 category or game mode chosen
			R.raw.cake_piece,		// 1 cake piece / start-up
			R.raw.click,			// 2 button click
			R.raw.card_swoosh,		// 3 card flips or flies out
			R.raw.correct_1,		// 4 correct answer, 1st in a row
			R.raw.correct_2,		// 5 correct answer, 2nd in a row (also a notification)
			R.raw.correct_3,		// 6 correct answer, 3rd in a row
			0,
			R.raw.wrong_1,			// 8 wrong answer
			R.raw.wrong_2,			// 9 wrong answer (other take)
			R.raw.timer_reset,		// 10 timer reset
			R.raw.lifeline_5050,	// 11
			R.raw.guard_hit_1,		// 12 first guarded pick
			R.raw.guard_hit_2,		// 13 second guarded pick
			R.raw.lifeline_guard,	// 14
			R.raw.lifeline_stats,	// 15
			R.raw.stats_percent_1,	// 16..19 a percentage shown per alternative
			R.raw.stats_percent_2,
			R.raw.stats_percent_3,
			R.raw.stats_percent_4,
			R.raw.not_affordable,	// 20
			R.raw.lifeline_confirm,	// 21
			R.raw.free_lifeline_1,	// 22..24 a free lifeline, per type
			R.raw.free_lifeline_2,
			R.raw.free_lifeline_3,
			R.raw.coin_razzle,		// 25 coins counted up
	};
	private static final int FIRST_LIFELINE_SOUND = 11;

	private static SoundHandler instance;

	private final Context context;
	private final SoundPool soundPool;
	private final SparseIntArray loaded = new SparseIntArray();
	private final Set<Integer> ready = new HashSet<>();
	private final Set<Integer> playWhenLoaded = new HashSet<>();

	@SuppressWarnings("deprecation")
	private SoundHandler(Context context)
	{
		this.context = context.getApplicationContext();
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(this);
	}

	public static synchronized SoundHandler getInstance(Context context)
	{
		if (instance == null)
			instance = new SoundHandler(context);
		return instance;
	}

	/* the pool's sample id of the sound index, loading it if needed; 0 for no sound */
	private int load(int index)
	{
		if (index < 0 || index >= SOUNDS.length || SOUNDS[index] == 0)
			return 0;
		int sampleId = loaded.get(index);
		if (sampleId == 0)
		{
			sampleId = soundPool.load(context, SOUNDS[index], 1);
			loaded.put(index, sampleId);
		}
		return sampleId;
	}

	public void initLifelineSounds()
	{
		for (int i = FIRST_LIFELINE_SOUND; i < SOUNDS.length; i++)
			load(i);
	}

	public void playSound(Context context, int index)
	{
		if (!QkSettingsHelper.isUsingSound(context))
			return;
		int sampleId = load(index);
		if (sampleId == 0)
			return;
		synchronized (ready)
		{
			if (!ready.contains(sampleId))
			{
				playWhenLoaded.add(sampleId);
				return;
			}
		}
		soundPool.play(sampleId, 1f, 1f, 1, 0, 1f);
	}

	@Override
	public void onLoadComplete(SoundPool pool, int sampleId, int status)
	{
		if (status != 0)
			return;
		boolean play;
		synchronized (ready)
		{
			ready.add(sampleId);
			play = playWhenLoaded.remove(sampleId);
		}
		if (play)
			pool.play(sampleId, 1f, 1f, 1, 0, 1f);
	}
}
