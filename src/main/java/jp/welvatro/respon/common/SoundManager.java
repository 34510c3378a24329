/*
 * Plays short sound effects through one SoundPool, built in the constructor with at most six
 * simultaneous streams. Callers first load a resource to get a sound ID and then pass that ID to
 * play. Before each playback, play re-reads the device ringer mode.
 */
package jp.welvatro.respon.common;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import jp.welvatro.respon.ResponApp;

public class SoundManager {
    ResponApp APP;
    final int SOUND_POOL_MAX = 6;
    private SoundPool soundPool;

    public SoundManager(ResponApp app) {
        super();
        APP = app;

        buildSoundPool(SOUND_POOL_MAX);
    }

    /**
     * Rebuilding replaces the pool, and sound IDs returned by earlier load calls belong to the old
     * pool.
     */
    public void buildSoundPool(int maxStreams) {
        // SDK 21 (Android 5.0) から
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(maxStreams)
                .build();
    }

    // sound fileをsound poolに読み込む。
    public int load(int resource) {
        int soundID = 0;

        // 音楽ファイルを読込
        soundID = soundPool.load(APP, resource, 1);
        return soundID;
    }

    // soundを再生（ループなし・標準速度）
    public void play(int soundID) {
        // Plays only when the lowest bit is set: normal mode gives 3 and plays, vibrate gives 2
        // and silent gives 0, so both stay quiet.
        if ((getAudioService() & 1) == 1) {
            soundPool.play(soundID, 1.0f, 1.0f, 0, 0, 1);
        }
    }

    // OSの音声サービス定義状態を調べる
    public int getAudioService() {
        int audioService = 0;
        AudioManager audioManager = (AudioManager) APP.getSystemService(Context.AUDIO_SERVICE);

        // Any ringer mode not listed falls through to the normal value, 3.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                audioService = 0;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                audioService = 2;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
            default:
                audioService = 3;
                break;
        }

        return audioService;
    }
}
