/*
 * Captures microphone audio into an AAC file and plays a requested file, informing native code
 * through JniTstHelper.onAudioPlayerOver once playback is over. Static entry points all forward to
 * one shared instance, created lazily, which owns the single MediaRecorder and MediaPlayer. The
 * static isStart flag allows one recording at a time, and further start calls are ignored until
 * onRecStop clears it. The over callback carries the requested path when the clip finishes, when
 * the file is too short, or when the player cannot be created, prepared or started.
 */
package com.calvomex.xiayouQipai.sound;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;

import com.calvomex.xiayouQipai.JniTstHelper;
import com.calvomex.xiayouQipai.xiayouQipai;

import java.io.File;
import java.io.IOException;

public class cocosound implements MediaPlayer.OnCompletionListener
{
    private static cocosound sound = null;
    private static File      myRecAudioFile;
    private static File      myRecAudioDir;
    private static File      myPlayFile;
    /**
     * Set from the start of onRecStart until onRecStop releases a recorder; while it is true,
     * start requests are skipped.
     */
    private static boolean   isStart       = false;
    private static boolean   isStopRecord  = false;
    private int              m_tmpIndex;
    /**
     * Last path given to playRec; each over callback, onCompletion included, reports this value.
     */
    private String            m_tmpFile;
    private MediaRecorder    mMediaRecorder01;
    private MediaPlayer      mMediaPlayer;
    private boolean          sdCardExit;


	public cocosound()
	{
    }

    /**
     * Built on first call, so every static entry point shares one recorder and player, and a stop
     * call reaches the recorder that a start call made.
     */
    public static cocosound Instance()
    {
        if (null == sound)
        {
            sound = new cocosound();
        }

        return sound;
    }

	public static void changeToMp3(String sourcePath, String targetPath)
	{
	}

    public void onCreate(Bundle savedInstanceState)
    {

    }
    void onRecStart(String pathfile, String strFile)
    {
        try
        {
            if (!isStart)
            {
                // Raised before the recorder exists, so a second start during setup is ignored
                // too; on IOException, onRecStop below lowers it again.
                isStart = true;
                myRecAudioDir = new File(pathfile);
                if (!myRecAudioDir.exists())
                {
                    myRecAudioDir.mkdirs();
                }
                myRecAudioFile = new File(myRecAudioDir, strFile+".aac");
                mMediaRecorder01 = new MediaRecorder();
                mMediaRecorder01.setAudioSource(MediaRecorder.AudioSource.MIC);
                mMediaRecorder01.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                mMediaRecorder01.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                // The output path is joined by string concatenation, so pathfile must end with a
                // separator: "/sdcard/rec/" plus "a" gives "/sdcard/rec/a.aac".
                mMediaRecorder01.setOutputFile(pathfile + strFile +".aac");
                mMediaRecorder01.prepare();
                mMediaRecorder01.start();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // The recorder is non-null at this point, so onRecStop releases it and resets isStart,
            // and a later start can retry.
            onRecStop();
        }
    }
    /**
     * Without a recorder this returns at once, so repeated stops leave isStart as it is.
     */
    public void onRecStop()
    {
        if (mMediaRecorder01 != null)
        {
            mMediaRecorder01.setOnErrorListener(null);
            mMediaRecorder01.setPreviewDisplay(null);
            // MediaRecorder.stop throws a RuntimeException in the wrong state or before any audio
            // is captured; catching everything keeps release and the flag reset running.
            try
            {
                mMediaRecorder01.stop();
            }
            catch (IllegalStateException e)
            {
            }
            catch (RuntimeException e)
            {
            }
            catch (Exception e)
            {
            }

            try
            {
                mMediaRecorder01.release();
            }
            catch (IllegalStateException e)
            {
            }
            catch (Exception e)
            {
            }

            mMediaRecorder01 = null;
            isStopRecord = true;
            isStart = false;
        }
    }
    public static void onRecAudioStart(String pathfile, String strFile)
    {
        cocosound.Instance().onRecStart(pathfile, strFile);
    }

    public static void onRecAudioStop()
    {
        cocosound.Instance().onRecStop();
    }

    public static void onRecAudioPlay(String pathfile)
    {
        playMusic(pathfile);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Sends the stored path rather than anything read from mp.
        JniTstHelper.onAudioPlayerOver(m_tmpFile);
    }

    /**
     * Releases any earlier player before creating the next, so at most one MediaPlayer is held;
     * the field is null when MediaPlayer.create fails to open the URI.
     */
    private void initMediaplayer(String m_File)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMediaPlayer = MediaPlayer.create(xiayouQipai.getInstance(), Uri.parse(m_File));
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setOnCompletionListener(this);
        }
    }
    private void destoryMusic()
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void pauseMusic()
    {
        if (mMediaPlayer.isPlaying())
        {
            mMediaPlayer.pause();
        }
        else
        {
            mMediaPlayer.start();
        }
    }

    private void stopMusic()
    {
        if (mMediaPlayer != null)
        {
            if (mMediaPlayer.isPlaying())
            {
                mMediaPlayer.stop();
            }
        }
    }

    public void playRec(String mFileName)
    {
        m_tmpFile = mFileName;

        // Files under 128 bytes are treated as empty recordings and reported finished at once
        // A missing file has length 0 and also takes this path.
        if (new File(mFileName).length() < 128)
        {
            JniTstHelper.onAudioPlayerOver(m_tmpFile);
        }
        else
        {
            initMediaplayer(mFileName);
            if (mMediaPlayer != null)
            {
                // MediaPlayer.create hands back a player that is already prepared; stop puts it in
                // Stopped, and prepare returns it to Prepared so that start is valid.
                mMediaPlayer.stop();
                try
                {
                    mMediaPlayer.prepare();
                }
                catch (IllegalStateException e)
                {
                    JniTstHelper.onAudioPlayerOver(m_tmpFile);
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    JniTstHelper.onAudioPlayerOver(m_tmpFile);
                    e.printStackTrace();
                }

                try
                {
                    mMediaPlayer.start();
                }
                catch (IllegalStateException e)
                {
                    JniTstHelper.onAudioPlayerOver(m_tmpFile);
                    e.printStackTrace();
                }

                // With looping off, playback ends and onCompletion fires once.
                mMediaPlayer.setLooping(false);
            }
            else
            {
                JniTstHelper.onAudioPlayerOver(m_tmpFile);
            }
        }
    }

    private static void playMusic(String m_File)
    {
        cocosound.Instance().playRec(m_File);
    }
}
