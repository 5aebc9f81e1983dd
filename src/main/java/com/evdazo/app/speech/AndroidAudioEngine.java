/*
 * Plays Russian lesson audio. speak first tries a bundled asset chosen by the stored voice gender
 * and plays it through a MediaPlayer. It falls back to system TextToSpeech when the asset is
 * missing, cannot be opened, errors or fails to start. A single pending callback is kept in
 * currentCallback, and currentUtterance ties TTS events to the latest request, so stop() or a
 * newer speak silences reports from earlier playback. TTS readiness arrives later from the init
 * listener, so a TTS request made before then fails with the initializing status text.
 */
package com.evdazo.app.speech;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.IOException;
import java.util.Locale;

public final class AndroidAudioEngine implements AudioEngine {
	/**
	 * Whether this one asset opens sets bundledAudioAvailable for the engine's whole lifetime.
	 */
	private static final String TEST_ASSET = "audio/ru/main/w_greeting_01.ogg";
	private static final String PREFERENCES_NAME = "settings";
	private static final String KEY_VOICE_GENDER = "voice_gender";
	private final Context context;
	private TextToSpeech textToSpeech;
	private final boolean bundledAudioAvailable;

	private boolean initialized;
	private boolean russianAvailable;
	private float speechRate = 0.85f;
	private String ttsStatus = "系统俄语 TTS 正在初始化";
	private AudioEngine.Callback currentCallback;
	private String currentUtterance;
	private MediaPlayer mediaPlayer;
	private String voiceGender;

	public AndroidAudioEngine(Context context) {
		this.context = context.getApplicationContext();
		voiceGender = VoiceProfile.normalize(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_VOICE_GENDER, "male"));
		bundledAudioAvailable = hasBundledAudio();
		// The listener runs asynchronously; until it does, initialized and russianAvailable stay
		// false and speakWithTts refuses requests.
		textToSpeech = new TextToSpeech(this.context, status -> {
			initialized = (status == TextToSpeech.SUCCESS);
			if (!initialized) {
				ttsStatus = "当前设备无法初始化系统 TTS";
				return;
			}
			int languageResult = textToSpeech.setLanguage(new Locale("ru", "RU"));
			// Only LANG_MISSING_DATA and LANG_NOT_SUPPORTED count as unavailable; any other
			// setLanguage result is treated as usable.
			russianAvailable = languageResult != TextToSpeech.LANG_MISSING_DATA
					&& languageResult != TextToSpeech.LANG_NOT_SUPPORTED;
			ttsStatus = russianAvailable ? "其他文本使用系统俄语 TTS" : "其他文本暂无设备俄语 TTS 语音包";
			textToSpeech.setSpeechRate(speechRate);
		});
		textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override public void onStart(String utteranceId) {
			}

			// Only an utterance id that matches currentUtterance delivers onFinished, so
			// completions of flushed or stopped utterances are dropped.
			@Override public void onDone(String utteranceId) {
				AudioEngine.Callback callback = finishCallback(utteranceId);
				if (callback != null) {
					callback.onFinished();
				}
			}

			@Override public void onError(String utteranceId) {
				notifyError(utteranceId);
			}

			// Both onError overloads go to notifyError, so a failure is reported whichever
			// overload the platform calls.
			@Override public void onError(String utteranceId, int errorCode) {
				notifyError(utteranceId);
			}

			private void notifyError(String utteranceId) {
				AudioEngine.Callback callback = finishCallback(utteranceId);
				if (callback != null) {
					callback.onError("俄语发音播放失败，可继续查看文本学习");
				}
			}
		});
	}

	private boolean hasBundledAudio() {
		return assetExists(TEST_ASSET);
	}

	/**
	 * openFd throws for assets stored compressed, so such an asset counts as missing here.
	 */
	private boolean assetExists(String asset) {
		try (AssetFileDescriptor ignored = context.getAssets().openFd(asset)) {
			return true;
		} catch (IOException ignoredException) {
			return false;
		}
	}

	@Override public void setVoiceGender(String voiceGender) { this.voiceGender = VoiceProfile.normalize(voiceGender); }
	@Override public String getVoiceGender() { return voiceGender; }

	/**
	 * Tries the gender-mapped asset, then VoiceProfile's fallback for it; it returns null when
	 * neither opens, and speak then uses TTS.
	 */
	private String resolveAsset(String requestedAsset) {
		String candidate = VoiceProfile.mapAsset(requestedAsset, voiceGender);
		if (assetExists(candidate)) return candidate;
		candidate = VoiceProfile.fallbackAsset(candidate);
		return assetExists(candidate) ? candidate : null;
	}

	/**
	 * Returns the callback and clears it only when the event belongs to the current utterance, so
	 * a stale or repeated event gets null.
	 */
	private AudioEngine.Callback finishCallback(String utteranceId) {
		if (utteranceId == null || !utteranceId.equals(currentUtterance)) {
			return null;
		}
		AudioEngine.Callback callback = currentCallback;
		currentCallback = null;
		currentUtterance = null;
		return callback;
	}

	@Override
	public void setSpeechRate(float speed) {
		speechRate = speed;
		textToSpeech.setSpeechRate(speed);
		if (mediaPlayer != null) {
			// Playback-param calls can throw IllegalStateException in some player states; the new
			// rate is then applied at the next prepare, which reads speechRate.
			try {
				PlaybackParams params = mediaPlayer.getPlaybackParams();
				mediaPlayer.setPlaybackParams(params.setSpeed(speed));
			} catch (IllegalStateException ignored) {
			}
		}
	}

	@Override
	public void speak(String text, AudioEngine.Callback callback) {
		speak(text, "", callback);
	}

	@Override
	public void speak(String text, String audioAsset, AudioEngine.Callback callback) {
		// Stopping first clears the previous callback and player, so the earlier request gets no
		// further report.
		stop();
		// A null or blank asset skips bundled audio; for example, speak(text, callback) passes ""
		// and goes straight to TTS.
		String asset = (audioAsset == null || audioAsset.trim().isEmpty()) ? null : resolveAsset(audioAsset);
		if (asset != null && playBundledAudio(text, asset, callback)) {
			return;
		}
		speakWithTts(text, callback);
	}

	private boolean playBundledAudio(String text, String audioAsset, AudioEngine.Callback callback) {
		// try-with-resources closes the descriptor once setup returns, which MediaPlayer permits
		// after setDataSource.
		try (AssetFileDescriptor descriptor = context.getAssets().openFd(audioAsset)) {
			mediaPlayer = new MediaPlayer();
			currentCallback = callback;
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			mediaPlayer.setOnPreparedListener(player -> onMediaPrepared(player, text, callback));
			mediaPlayer.setOnCompletionListener(this::onMediaCompleted);
			mediaPlayer.setOnErrorListener((player, what, extra) -> {
				// Errors from a player that has since been replaced are swallowed, and returning
				// true keeps the completion listener from also firing.
				if (player != mediaPlayer) return true;
				releaseMediaPlayer();
				currentCallback = null;
				speakWithTts(text, callback);
				return true;
			});
			mediaPlayer.prepareAsync();
			// true only means asynchronous playback was set up; completion, or the fallback to
			// TTS, is settled later in the listeners.
			return true;
		} catch (IOException | RuntimeException ignored) {
			releaseMediaPlayer();
			currentCallback = null;
			return false;
		}
	}

	private void onMediaPrepared(MediaPlayer player, String text, AudioEngine.Callback callback) {
		// Ignores a prepare event from a player that has been released or replaced in the
		// meantime.
		if (player != mediaPlayer) return;
		try {
			PlaybackParams params = player.getPlaybackParams();
			player.setPlaybackParams(params.setSpeed(speechRate));
			player.start();
		} catch (RuntimeException ignored) {
			releaseMediaPlayer();
			currentCallback = null;
			speakWithTts(text, callback);
		}
	}

	private void onMediaCompleted(MediaPlayer player) {
		if (player != mediaPlayer) return;
		AudioEngine.Callback callback = currentCallback;
		currentCallback = null;
		currentUtterance = null;
		releaseMediaPlayer();
		if (callback != null) {
			callback.onFinished();
		}
	}

	private void speakWithTts(String text, AudioEngine.Callback callback) {
		// Without a ready Russian voice, ttsStatus becomes the error text; for example, the
		// initializing message is used while the engine is still starting.
		if (!initialized || !russianAvailable) {
			currentCallback = null;
			callback.onError(ttsStatus);
			return;
		}
		textToSpeech.setSpeechRate(speechRate);
		currentCallback = callback;
		// nanoTime gives each request its own id, so late events from a flushed utterance cannot
		// match it.
		currentUtterance = "russian-" + System.nanoTime();
		// QUEUE_FLUSH discards anything still queued; a result other than SUCCESS fails the
		// callback immediately and clears the pending state.
		int result = textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, currentUtterance);
		if (result != TextToSpeech.SUCCESS) {
			currentCallback = null;
			currentUtterance = null;
			callback.onError("俄语发音播放失败，可继续查看文本学习");
		}
	}

	@Override
	public void stop() {
		currentCallback = null;
		currentUtterance = null;
		textToSpeech.stop();
		releaseMediaPlayer();
	}

	/**
	 * Clears the field before releasing and detaches the listeners, so events from this player
	 * fail the identity checks or are never delivered.
	 */
	private void releaseMediaPlayer() {
		MediaPlayer player = mediaPlayer;
		mediaPlayer = null;
		if (player != null) {
			player.setOnPreparedListener(null);
			player.setOnCompletionListener(null);
			player.setOnErrorListener(null);
			player.release();
		}
	}

	@Override
	public boolean isAvailable() {
		// true when bundled audio exists even if TTS is unusable, so a speak call without a
		// playable asset can still end in onError.
		return bundledAudioAvailable || (initialized && russianAvailable);
	}

	@Override
	public String statusMessage() {
		String localAudioStatus = bundledAudioAvailable
				? "课程单词、句子及例句已内置" + VoiceProfile.label(voiceGender) + "发音，可离线播放"
				: "未检测到内置课程音频";
		return localAudioStatus + "；" + ttsStatus;
	}

	@Override
	public void shutdown() {
		// textToSpeech is never recreated, so after shutdown this engine cannot speak through TTS
		// again.
		stop();
		textToSpeech.shutdown();
	}
}
