/*
 * Robolectric tests that launch the app's activity and drive both cocosound classes as the game
 * would, then check what reached the game through NativeGame.calls and the state of the
 * MediaRecorder each sound class holds. Before each test, start clears the recorded calls and
 * launches the activity. The recorder helper reads the sound instance's private recorder by
 * reflection, and clip registers a file with ShadowMediaPlayer so it has a duration. Broadcasts
 * and playback ends arrive only when a test runs the main looper.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Looper;

import com.calvomex.xiayouQipai.sound.cocosound;
import com.calvomex.xiayouQipai.xiayouQipai;

import gamestub.NativeGame;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;

    @Before
    public void start() throws Exception
    {
        // calls is static and outlives each test, so clearing it here keeps one test's calls out
        // of the next one's assertions.
        NativeGame.calls.clear();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Confirms that the manifest's launcher entry is this activity, so the test starts the app
        // the way Android would.
        assertEquals(xiayouQipai.class.getName(), launch.getComponent().getClassName());
        // setup() runs the lifecycle through onCreate, which loads the library, sets the instance
        // and registers the battery receiver.
        activity = Robolectric.buildActivity(xiayouQipai.class, launch).setup().get();
    }

    @Test
    public void startKeepsTheRunningActivity()
    {
        assertSame(activity, xiayouQipai.getInstance());
    }

    @Test
    public void batteryChangeReachesTheGame()
    {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        // The receiver gets the broadcast only when the main looper runs. The expected "(42, 1)"
        // is EXTRA_LEVEL and EXTRA_PLUGGED as sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("com.calvomex.xiayouQipai.JniTstHelper.onBatteryLevelChg(42, 1)"), NativeGame.calls);
    }

    private static ShadowMediaRecorder recorder(Object sound)
    {
        // Finds the field by its name, so renaming mMediaRecorder01 breaks this helper. null means
        // the sound object holds no recorder.
        MediaRecorder recorder = ReflectionHelpers.getField(sound, "mMediaRecorder01");
        return recorder == null ? null : shadowOf(recorder);
    }

    @Test
    public void recordMakesTheDirAndIgnoresASecondStart()
    {
        // The rec folder does not exist yet, so the isDirectory check shows that starting a
        // recording created it.
        String dir = tmp.getRoot() + "/rec/";
        cocosound.onRecAudioStart(dir, "v1");
        ShadowMediaRecorder first = recorder(cocosound.Instance());
        cocosound.onRecAudioStart(dir, "v2");
        ShadowMediaRecorder second = recorder(cocosound.Instance());
        cocosound.onRecAudioStop();

        assertTrue(new File(dir).isDirectory());
        // The second start, made while recording, kept the first recorder and its output path,
        // "v1" giving dir + "v1.aac".
        assertSame(first, second);
        assertEquals(MediaRecorder.AudioSource.MIC, first.getAudioSource());
        assertEquals(dir + "v1.aac", first.getOutputPath());
    }

    @Test
    public void stopReleasesAndTheNextStartRecordsAnew()
    {
        // Stopping with nothing recording must not throw, and it leaves no recorder behind.
        cocosound.onRecAudioStop();
        assertNull(recorder(cocosound.Instance()));

        String dir = tmp.getRoot() + "/";
        cocosound.onRecAudioStart(dir, "v1");
        ShadowMediaRecorder first = recorder(cocosound.Instance());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, first.getState());
        cocosound.onRecAudioStop();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, first.getState());

        cocosound.onRecAudioStart(dir, "v2");
        ShadowMediaRecorder next = recorder(cocosound.Instance());
        cocosound.onRecAudioStop();
        // Once a recorder is released, the next start builds a new one instead of reusing it.
        assertNotSame(first, next);
        assertEquals(dir + "v2.aac", next.getOutputPath());
    }

    /** A phone's recorder: prepare() opens the output file and throws its IOException. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder
    {
        @Implementation
        @Override
        protected void prepare()
        {
            // Passing RuntimeException as E lets prepare(), which declares no checked exception,
            // pass on open's IOException without a throws clause.
            DeviceRecorder.<RuntimeException>open(getOutputPath());
            super.prepare();
        }

        /**
         * The cast to E is unchecked and erased at run time, so the original IOException leaves
         * the method unchanged.
         */
        @SuppressWarnings("unchecked")
        static <E extends Exception> void open(String path) throws E
        {
            try
            {
                // Opening with "rw" creates the file or fails as a device would. Closing at once
                // leaves an empty file for super.prepare().
                new RandomAccessFile(path, "rw").close();
            }
            catch (IOException e)
            {
                throw (E) e;
            }
        }
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void aFailedPrepareLetsGoOfTheRecorderInBothCopies() throws Exception
    {
        // newFile creates a regular file, so a path under it plus "/" cannot be opened, and
        // prepare() throws.
        String unwritable = tmp.newFile("file") + "/";
        String dir = tmp.getRoot() + "/";
        cocosound.onRecAudioStart(unwritable, "v1");
        air.com.xywl.sound.cocosound.onRecAudioStart(unwritable, "v1");
        // After the failed prepare, neither class still holds a recorder.
        assertNull(recorder(cocosound.Instance()));
        assertNull(recorder(air.com.xywl.sound.cocosound.Instance()));

        // A start into a writable folder then works again, so the failure left nothing stuck.
        cocosound.onRecAudioStart(dir, "v2");
        air.com.xywl.sound.cocosound.onRecAudioStart(dir, "v2");
        assertEquals(dir + "v2.aac", recorder(cocosound.Instance()).getOutputPath());
        assertEquals(dir + "v2.aac", recorder(air.com.xywl.sound.cocosound.Instance()).getOutputPath());
        cocosound.onRecAudioStop();
        air.com.xywl.sound.cocosound.onRecAudioStop();
    }

    private String clip(String name, int bytes) throws Exception
    {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), new byte[bytes]);
        // MediaInfo(500, 0) gives this path a 500 ms duration in the shadow player, so it finishes
        // after 500 ms of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        return file.getPath();
    }

    @Test
    public void playReportsOnlyTheNewestClipWhenItEnds() throws Exception
    {
        // 128 bytes is one more than the 127-byte clip that is reported at once in the next test,
        // so this clip really plays.
        String first = clip("a.aac", 128);
        String second = clip("b.aac", 4000);
        cocosound.onRecAudioPlay(first);
        cocosound.onRecAudioPlay(second);
        // At 400 ms neither 500 ms clip has ended, so nothing has been reported yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(List.of(), NativeGame.calls);
        // At 600 ms both would have passed 500 ms, yet only the second path is reported, so the
        // second play replaced the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("com.calvomex.xiayouQipai.JniTstHelper.onAudioPlayerOver(" + second + ")"), NativeGame.calls);
    }

    @Test
    public void playReportsShortAndMissingFilesAtOnce() throws Exception
    {
        // 127 bytes is one below the played 128-byte clip. Like the missing file, it is reported
        // without running the looper.
        String tiny = clip("tiny.aac", 127);
        String missing = tmp.getRoot() + "/missing.aac";
        cocosound.onRecAudioPlay(tiny);
        cocosound.onRecAudioPlay(missing);
        assertEquals(List.of("com.calvomex.xiayouQipai.JniTstHelper.onAudioPlayerOver(" + tiny + ")",
                             "com.calvomex.xiayouQipai.JniTstHelper.onAudioPlayerOver(" + missing + ")"), NativeGame.calls);
    }

    @Test
    public void airCopyRecordsAndPlaysThroughItsOwnHelper() throws Exception
    {
        String dir = tmp.getRoot() + "/air/";
        air.com.xywl.sound.cocosound.onRecAudioStart(dir, "v1");
        ShadowMediaRecorder recorded = recorder(air.com.xywl.sound.cocosound.Instance());
        air.com.xywl.sound.cocosound.onRecAudioStop();
        assertEquals(dir + "v1.aac", recorded.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorded.getState());

        String clip = clip("air.aac", 200);
        air.com.xywl.sound.cocosound.onRecAudioPlay(clip);
        // 500 ms is exactly the registered duration, which is enough for the end to be reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The report goes to air.com.xywl.JniTstHelper, not to the app's helper.
        assertEquals(List.of("air.com.xywl.JniTstHelper.onAudioPlayerOver(" + clip + ")"), NativeGame.calls);
    }
}
