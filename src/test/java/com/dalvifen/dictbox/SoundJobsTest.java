/*
 * Tests pronunciation against an in-process HTTP server on a free port, which answers any path
 * ending in /apple with a fixed byte array and every other path with 404. Each test registers
 * itself on the event bus to collect DictEntry events. The singleton players are cleared by
 * reflection before and after each test, so each test builds them against the current Application.
 * The tests cover playing a word from a list of sound URLs with speech as the fallback, a download
 * run through WorkManager whose output is then played, and the TTS manager's data check and
 * start-up.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.dalvifen.dictbox.model.DictEntry;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** B1-B3: pronunciation with a sound server on 127.0.0.1 that knows only the word "apple". */
@RunWith(RobolectricTestRunner.class)
public class SoundJobsTest {
    /**
     * The bytes the server returns for the known word; saved files are compared against them.
     */
    private static final byte[] SOUND = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};

    private HttpServer server;
    private String base;
    /**
     * Filled from event-bus threads and read by the test thread, hence a copy-on-write list.
     */
    private final List<DictEntry> events = new CopyOnWriteArrayList<>();
    private DictBoxApp app;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port, so the base URL is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean known = exchange.getRequestURI().getPath().endsWith("/apple");
            // A length of -1 sends the 404 with no body, while a known word gets a 200 with the
            // exact byte count.
            exchange.sendResponseHeaders(known ? 200 : 404, known ? SOUND.length : -1);
            if (known) exchange.getResponseBody().write(SOUND);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = DictBoxApp.getInstance();
        // Registered so onEvent receives each DictEntry posted during the test; tearDown
        // unregisters it so later tests are not affected.
        EventBus.getDefault().register(this);
        forgetPlayers();
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        server.stop(0);
        forgetPlayers();
        // Clears the WorkManager instance that a test installs, so the next test does not inherit
        // it.
        WorkManagerImpl.setDelegate(null);
    }

    /** The players are singletons: each test starts them afresh on its own Application. */
    private static void forgetPlayers() throws Exception {
        // TtsSoundPlayer keeps its instance in a private static field, so it is reset by
        // reflection; SoundWorkScheduler's field can be set directly.
        Field single = TtsSoundPlayer.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
        SoundWorkScheduler.instance = null;
    }

    @Subscribe
    public void onEvent(DictEntry entry) {
        events.add(entry);
    }

    @Test
    public void playWordFetchesAndPlaysTheSoundElseSpeaks() throws Exception {
        // A speech engine package is installed and US English made available, so speaking can
        // serve as the fallback for en-US.
        PackageInfo engine = new PackageInfo();
        engine.packageName = "com.google.android.tts";
        shadowOf(app.getPackageManager()).installPackage(engine);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        DictBoxApp.putPreference(PrefKeys.LANGUAGE_KEY, "en-US");
        // Under en-US, __WORD__ in each URL is replaced by the word; the first URL ends in .none,
        // so this server always answers it with 404, and only the second can return the sound for
        // 'apple'.
        DictBoxApp.putPreference(PrefKeys.SETTINGS, new JSONObject().put("sound_urls_and_langs",
                new JSONObject().put("en-US", new JSONArray().put(base + "/a/__WORD__.none").put(base + "/b/__WORD__"))));
        TtsSoundPlayer player = TtsSoundPlayer.getInstance();

        // As the word lists and flash cards ask for it; English is spoken in the voice chosen for it.
        player.playWordAuto("apple", false, 7);
        // One event is posted per request and carries the id passed in, 7 here.
        waitFor(() -> events.size() == 1);
        // The file is stored under sounds/ by language code and word.
        File sound = new File(app.getFilesDir(), "sounds/en-US/apple");
        assertArrayEquals(SOUND, FileUtils.readFileToByteArray(sound));
        assertEquals(7, events.get(0).id);
        // The shadow sound pool plays only after the load is reported, so the test reports it by
        // hand.
        shadowOf(player.soundPool).notifyPathLoaded(sound.getAbsolutePath(), true);
        assertTrue(shadowOf(player.soundPool).wasPathPlayed(sound.getAbsolutePath()));

        // For 'book' both URLs get 404, so nothing is saved and the word is spoken instead, still
        // posting one event, with id 8.
        player.playWordAuto("book", false, 8);
        waitFor(() -> events.size() == 2);
        assertEquals(8, events.get(1).id);
        assertFalse(new File(app.getFilesDir(), "sounds/en-US/book").exists());
        assertEquals("book", shadowOf(player.tts).getLastSpokenText());
    }

    @Test
    public void enqueuedDownloadRunsTheWorkerAndItsOutputPlays() throws Exception {
        // WorkManager as the app gets it, with its work run on the calling thread.
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // Both executors run tasks on the calling thread, so the worker runs at once; setDelegate
        // makes this instance the one the app gets.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        // The default general template fetches from the app server.
        DictBoxApp.putPreference(PrefKeys.SERVER_URL, base);
        // Collects each finished WorkInfo that the view model reports; observeForever needs no
        // lifecycle owner.
        List<WorkInfo> done = new ArrayList<>();
        new DictWorkViewModel(app).getWorkOutput().observeForever(infos -> {
            for (WorkInfo info : (List<WorkInfo>) infos) {
                if (info.getState().isFinished()) done.add(info);
            }
        });

        // The item carries the dictionary id and the sound id, which reappear in the worker's
        // output data.
        DictEntry item = new DictEntry("STOP_DOWNLOAD_ANIMATION", 3, "dict-fr", false, "apple", "fr", false);
        // The URL comes from SERVER_URL and ends in /apple, as the saved bytes below prove, so the
        // server returns the sound.
        SoundWorkScheduler.getInstance().enqueueDownload("apple", "fr", "true", false, item, false);
        waitFor(() -> !done.isEmpty());

        // The worker's output names the saved file and repeats what playback needs: word,
        // language, dictionary and sound ids, and whether to play afterwards.
        Data out = done.get(0).getOutputData();
        String path = out.getString("SOUND_FILEPATH_KEY");
        assertEquals(new File(app.getFilesDir(), "sounds/fr/apple").getAbsolutePath(), path);
        assertArrayEquals(SOUND, FileUtils.readFileToByteArray(new File(path)));
        assertEquals("dict-fr", out.getString("SOUND_DICTID_KEY"));
        assertEquals(3, out.getLong("SOUND_SOUNDID_KEY", -1));
        assertTrue(out.getBoolean("SOUND_PLAY_AFTER_KEY", false));
        // What the main screen does with a finished download.
        SoundWorkScheduler scheduler = SoundWorkScheduler.getInstance();
        // Passes the worker's output straight to playLocalSound.
        scheduler.playLocalSound(out.getString("SOUND_WORD_KEY"), out.getString("SOUND_LANG_KEY"), path,
                out.getBoolean("SOUND_PLAY_AFTER_KEY", false), out.getBoolean("SOUND_SHOW_LANG_TOAST_KEY", false),
                out.getBoolean("SOUND_RETRY_OFFLINE_KEY", false));
        shadowOf(scheduler.soundPool).notifyPathLoaded(path, true);
        assertTrue(shadowOf(scheduler.soundPool).wasPathPlayed(path));
        // The download finished in time: the five-second timeout posts no cancelled entry.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // Six seconds of looper time is past the timeout, and the empty events list shows that no
        // entry was posted.
        assertTrue(events.isEmpty());
    }

    @Test
    public void ttsManagerChecksDataStartsTheEngineAndSpeaks() {
        // A plain Activity is enough to host the data-check request.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TtsManager manager = new TtsManager();
        // The manager's own init handler serves as the screen's listener.
        TextToSpeech.OnInitListener screen = manager::onTtsInit;

        manager.checkTtsData(true, activity, screen);
        // checkTtsData starts the check-data intent for a result; the test answers with a pass,
        // after which the manager creates its TextToSpeech.
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        manager.onTtsCheckResult(check.requestCode, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent(), activity, screen);
        assertNotNull(manager.tts);
        ShadowTextToSpeech engine = shadowOf(manager.tts);
        // The init callback is fired by hand with SUCCESS, since the shadow engine never calls it.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // With UK English available, speak sets the engine to Locale.UK for the tag en-GB, speaks
        // the text and returns true.
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        assertTrue(manager.speak("colour", "en-GB", true));
        assertEquals("colour", engine.getLastSpokenText());
        assertEquals(Locale.UK, engine.getCurrentLanguage());
    }

    /** Runs the main looper until the background work has delivered what the test waits for. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 1500 rounds of 20 ms, about 30 seconds, each idling the main looper so
        // posted callbacks run; the final assert fails the test if the condition never held.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
