package gamestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's native library (its engine and game, not rebuilt here): Robolectric
 * shadows of both JniTstHelper classes. Each call the Java side makes into the game is printed as
 * one line and kept in calls, which the tests read.
 */
public class NativeGame
{
    public static final List<String> calls = new ArrayList<>();

    static void got(String call)
    {
        System.out.println("game got " + call);
        calls.add(call);
    }

    @Implements(com.calvomex.xiayouQipai.JniTstHelper.class)
    public static class App
    {
        @Implementation
        protected static void onAudioPlayerOver(String pathfile)
        {
            got("com.calvomex.xiayouQipai.JniTstHelper.onAudioPlayerOver(" + pathfile + ")");
        }

        @Implementation
        protected static void onBatteryLevelChg(int level, int plug)
        {
            got("com.calvomex.xiayouQipai.JniTstHelper.onBatteryLevelChg(" + level + ", " + plug + ")");
        }
    }

    @Implements(air.com.xywl.JniTstHelper.class)
    public static class Air
    {
        @Implementation
        protected static void onAudioPlayerOver(String pathfile)
        {
            got("air.com.xywl.JniTstHelper.onAudioPlayerOver(" + pathfile + ")");
        }
    }
}
