package gamestub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Looper;

import com.calvomex.xiayouQipai.xiayouQipai;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/**
 * The start command (mvn -q test -Dtest=Launch): starts the app under Robolectric as Android would,
 * then does the device's and the game's part for each input given (-Dbattery=LEVEL,PLUG,
 * -Dsound=CLASS, -Drec.dir=DIR -Drec.name=NAME, -Dplay=FILE) and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    /** How long a clip given with -Dplay plays, in ms. */
    static final int CLIP_MS = 1000;

    static final String[] STATES = {"error", "?", "initial", "initialized", "configured", "prepared", "recording", "released"};

    @Test
    public void run() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("started " + launch.getComponent().flattenToShortString()
                           + "; getInstance() is it: " + (xiayouQipai.getInstance() == activity));

        String battery = System.getProperty("battery");
        if (battery != null)
        {
            String[] v = battery.split(",");
            System.out.println("device: battery level " + v[0] + ", plugged " + v[1]);
            context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(v[0].trim()))
                .putExtra(BatteryManager.EXTRA_PLUGGED, Integer.parseInt(v[1].trim())));
            shadowOf(Looper.getMainLooper()).idle();
        }

        Class<?> sound = Class.forName(System.getProperty("sound", "com.calvomex.xiayouQipai.sound.cocosound"));
        String dir = System.getProperty("rec.dir");
        if (dir != null)
        {
            call(sound, "onRecAudioStart", dir, System.getProperty("rec.name", "voice"));
            MediaRecorder recorder = ReflectionHelpers.getField(sound.getMethod("Instance").invoke(null), "mMediaRecorder01");
            ShadowMediaRecorder device = shadowOf(recorder);
            System.out.println("device: recorder " + STATES[device.getState() + 1] + ", source "
                               + (device.getAudioSource() == MediaRecorder.AudioSource.MIC ? "MIC" : device.getAudioSource())
                               + ", output " + device.getOutputPath());
            call(sound, "onRecAudioStop");
            System.out.println("device: recorder " + STATES[device.getState() + 1]);
        }

        String play = System.getProperty("play");
        if (play != null)
        {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play), new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
            call(sound, "onRecAudioPlay", play);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CLIP_MS));
        }
    }

    static void call(Class<?> sound, String name, String... args) throws Exception
    {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        System.out.println("game calls " + sound.getName() + "." + name + "(" + String.join(", ", args) + ")");
        sound.getMethod(name, types).invoke(null, (Object[]) args);
    }
}
