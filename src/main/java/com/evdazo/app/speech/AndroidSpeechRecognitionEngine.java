/*
 * Wraps the platform SpeechRecognizer for one-shot free-form recognition. listen creates the
 * recognizer lazily, bound to the given service component when one was supplied, and starts a
 * session whose listener events funnel into result or error. The finished flag and the nulling of
 * callback mean each session delivers at most one of onResult or onError. cancel marks the session
 * finished so later events are ignored, and shutdown destroys the recognizer so that a later
 * listen builds a new one.
 */
package com.evdazo.app.speech;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public final class AndroidSpeechRecognitionEngine implements SpeechRecognitionEngine {
	private final Context context;
	private final ComponentName service;
	private SpeechRecognizer recognizer;
	private Callback callback;
	private boolean finished;

	public AndroidSpeechRecognitionEngine(Context context) {
		this(context, null);
	}

	public AndroidSpeechRecognitionEngine(Context context, ComponentName service) {
		this.context = context;
		this.service = service;
	}

	@Override
	public boolean isAvailable() {
		return SpeechRecognizer.isRecognitionAvailable(context);
	}

	@Override
	public void listen(String languageTag, Callback callback) {
		if (!isAvailable()) {
			callback.onError("当前设备没有可用的语音识别服务");
			return;
		}
		// Reset for each session; the recognizer and its Listener are reused across calls.
		this.callback = callback;
		this.finished = false;
		if (recognizer == null) {
			recognizer = service == null ? SpeechRecognizer.createSpeechRecognizer(context)
					: SpeechRecognizer.createSpeechRecognizer(context, service);
			recognizer.setRecognitionListener(new Listener());
		}
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
				.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
				.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag)
				.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languageTag)
				.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
				.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
		recognizer.startListening(intent);
	}

	@Override
	public void stopListening() {
		// Skipped once a result, error or cancel has ended the session; an exception from the
		// recognizer is ignored.
		if (recognizer != null && !finished) {
			try {
				recognizer.stopListening();
			} catch (RuntimeException ignored) {
			}
		}
	}

	@Override
	public void cancel() {
		// Setting finished first makes result and error drop anything the recognizer reports
		// afterwards.
		finished = true;
		callback = null;
		if (recognizer != null) {
			recognizer.cancel();
		}
	}

	@Override
	public void shutdown() {
		cancel();
		if (recognizer != null) {
			recognizer.destroy();
			recognizer = null;
		}
	}

	/**
	 * The flag lets only the first result or error of a session reach the callback; later ones
	 * return early.
	 */
	private void result(String text) {
		if (finished) return;
		finished = true;
		Callback current = callback;
		callback = null;
		if (current != null) current.onResult(text);
	}

	private void error(String message) {
		if (finished) return;
		finished = true;
		Callback current = callback;
		callback = null;
		if (current != null) current.onError(message);
	}

	/**
	 * Both network codes share one message, and any code not listed gets the generic message.
	 */
	private static String errorMessage(int error) {
		switch (error) {
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
			case SpeechRecognizer.ERROR_NETWORK:
				return "识别服务网络不可用，请稍后重试";
			case SpeechRecognizer.ERROR_AUDIO:
				return "录音失败，请检查麦克风后重试";
			case SpeechRecognizer.ERROR_SERVER:
				return "设备识别服务暂时不可用";
			case SpeechRecognizer.ERROR_CLIENT:
				return "语音识别已取消或暂时不可用";
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
				return "没有检测到语音，请靠近麦克风重试";
			case SpeechRecognizer.ERROR_NO_MATCH:
				return "没有匹配到语音，请重试";
			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
				return "识别服务正忙，请稍后重试";
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
				return "缺少录音权限，无法使用语音识别";
			default:
				return "语音识别不可用，请稍后重试";
		}
	}

	private final class Listener implements RecognitionListener {
		@Override public void onReadyForSpeech(Bundle params) {
			// Progress events are forwarded only while the session is still open and has a
			// callback.
			if (!finished && callback != null) callback.onReady();
		}

		@Override public void onBeginningOfSpeech() {
		}

		@Override public void onRmsChanged(float rmsdB) {
			if (!finished && callback != null) callback.onRmsChanged(rmsdB);
		}

		@Override public void onBufferReceived(byte[] buffer) {
		}

		@Override public void onEndOfSpeech() {
		}

		@Override public void onError(int error) {
			AndroidSpeechRecognitionEngine.this.error(errorMessage(error));
		}

		@Override public void onResults(Bundle results) {
			ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			// A missing or empty result list is reported as an error rather than as an empty
			// string.
			if (values == null || values.isEmpty()) {
				error("没有识别到语音，请重试");
				return;
			}
			result(values.get(0));
		}

		@Override public void onPartialResults(Bundle partialResults) {
		}

		@Override public void onEvent(int eventType, Bundle params) {
		}
	}
}
