package io.agora.rtc;

/** STAND-IN for Agora RTC v3's audio-effect manager (see RtcEngine). */
public interface IAudioEffectManager {
    int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publish, int startPos);

    int stopEffect(int soundId);

    int stopAllEffects();
}
