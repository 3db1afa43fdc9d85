/*
 * One class implements many callback and factory interfaces. The kind a, which is 5 when no
 * argument is given, picks the branch taken in createAdapters and apply. The other methods ignore
 * a: create fetches a CUDA provider handle from ONNX Runtime, handle posts listen progress,
 * createStream opens a PCM sink, supply builds a queueing HandlerThread, accept releases an output
 * resource, and invoke reports a session change.
 */
package ai.onnxruntime.providers;

import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtProviderOptions;

import android.os.HandlerThread;

import app.core.Callback;
import app.core.ListenerSet;

import codec.CodecAdapter;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import com.jalnevia.app.AccountStore;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.Mp4EncryptionStripper;
import com.jalnevia.app.PcmAudioSink;
import com.jalnevia.app.PermissionPanel;
import com.jalnevia.app.ReadingRecordSaver;
import com.jalnevia.app.SpeechEngine;
import com.jalnevia.app.TimerPage;
import com.jalnevia.app.ClockTimerData;

import container.ContainerAdapter;

import cue.CueEntry;
import cue.CueParser;
import cue.CueSorting;

import extractor.AdapterFactory;

import frame.FrameAdapter;

import function.ValueMapper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import model.Entry;

import org.json.JSONException;
import org.json.JSONObject;

import packet.PacketAdapter;

import playback.PlaybackDefaults;

import player.PlayerCore;

import render.OutputManager;

import session.SessionEvents;

import stream.StreamAdapter;

import util.memoize.Function2;
import util.memoize.Supplier2;

public final class a_2 implements OrtProviderOptions.OrtProviderSupplier, androidx.core.view.b_2.b_3, ListenerSet.ListenerEvent,
		Callback, CodecAdapter.Listener, TimerPage.Job, AccountStore.StateEditor, ReadingRecordSaver.JsonHandler,
		PermissionPanel.StatusSource, SpeechEngine.StreamFactory, ValueMapper, Supplier2, Function2, AdapterFactory {
	public final int a;

	public a_2(){
		a = 5;
	}

	public a_2(int i){
		a = i;
	}

	@Override
	public long create() throws OrtException {
		// ORT's own supplier behind new OrtCUDAProviderOptions(): its body, create(getApiHandle()),
		// is private to the library, so it is reached by its compiled name.
		try {
			Method body = OrtCUDAProviderOptions.class.getDeclaredMethod("lambda$new$0");
			body.setAccessible(true);
			return (Long) body.invoke(null);
		} catch (InvocationTargetException e) {
			// Failures inside the lambda arrive wrapped. An OrtException is rethrown as is, and
			// any other cause becomes an OrtException carrying its text.
			if (e.getCause() instanceof OrtException) throw (OrtException) e.getCause();
			throw new OrtException(String.valueOf(e.getCause()));
		} catch (ReflectiveOperationException e) {
			// A missing or inaccessible method lands here and is also turned into an OrtException,
			// so callers only ever see that one checked type.
			throw new OrtException(e.toString());
		}
	}

	@Override
	public JSONObject handle(String token, JSONObject body) throws IOException, JSONException {
		a_2 uploader = ReadingRecordSaver.comparator;
		// Posts the progress body with the token and returns the parsed JSON reply.
		return MainActivity.ApiClient.request("POST", "/api/listen-progress/sync", body, token, 15);
	}

	@Override
	public SpeechEngine.AudioStream createStream(int bufferSize, BooleanSupplier supplier) {
		PcmAudioSink sink = new PcmAudioSink(bufferSize, supplier);

		// If the first write fails, the sink is closed before the exception is rethrown, so a
		// caller never receives a half-opened sink or has to release it.
		try {
			sink.firstWrite();
			return sink;
		} catch (RuntimeException e) {
			sink.close();
			throw e;
		}
	}

	@Override
	public void edit3(ClockTimerData state) {
		ExecutorService executor = TimerPage.SCHEDULER;
	}

	@Override
	public String get() {
		return "查看Acme应用详情";
	}

	@Override
	public Object supply() {
		// Names the thread by kind; e.g. a = 3 gives the prefix followed by 3. The thread is
		// returned unstarted, so the caller must start it.
		return new HandlerThread(b_2.a("ExoPlayer:MediaCodecQueueingThread:", a));
	}

	@Override
	public void accept(Object value) {
		OutputManager.Holder holder = (OutputManager.Holder)value;
		holder.resource.release();
	}

	@Override
	public o0.o_2[] createAdapters() {
		CueParser.Factory factory = CueParser.Factory.DEFAULT;
		// Kinds 0 to 4 give an empty array, a FrameAdapter, a ContainerAdapter, a StreamAdapter or
		// a PacketAdapter. Any other kind, including the default 5, yields the
		// Mp4EncryptionStripper.
		switch(a) {
			case 0:
				return new o0.o_2[0];
			case 1:
				return new o0.o_2[]{new FrameAdapter()};
			case 2:
				return new o0.o_2[]{new ContainerAdapter(2, factory)};
			case 3:
				return new o0.o_2[]{new StreamAdapter(16, factory)};
			case 4:
				return new o0.o_2[]{new PacketAdapter()};
			default:
				return new o0.o_2[]{new Mp4EncryptionStripper()};
		}
	}

	@Override
	public void invoke(Object listener) {
		SessionEvents.Listener eventListener = (SessionEvents.Listener)listener;
		eventListener.onChanged();
	}

	@Override
	public Object apply(Object input) {
		// Kind 2 has no case of its own, so it falls to the quoting branch, as do kinds above 5.
		switch(a) {
			case 0:
				return ((Entry)input).value;
			case 1:
				return new StringIndexOutOfBoundsException((String)input);
			case 3: {
				PlayerCore player = (PlayerCore)input;
				player.checkState();
				ImmutableList<Entry> items = player.playbackState.items;
				// Kind 0 is the entry-to-item mapping (androidx.core.view.n_2 kind 4 no longer has it).
				return ImmutableList.copyOf(Lists.transform(items, new a_2(0)::apply));
			}
			case 4: {
				CueEntry entry = (CueEntry)input;
				ImmutableList<Object> empty = PlaybackDefaults.EMPTY;
				return entry.items;
			}
			case 5: {
				CueEntry entry = (CueEntry)input;
				Ordering<CueEntry> order = CueSorting.ORDER;
				long duration = entry.duration;
				// Only -9223372036854775807 (Long.MIN_VALUE + 1) becomes 0; every other duration
				// is returned unchanged, e.g. 5000 stays 5000.
				return duration == -9223372036854775807L ? 0L : duration;
			}
			default: {
				String text = (String)input;
				// Values that are empty or not plain tokens are quoted, escaping CR, backslash and quote.
				if (!CharMatcher.ascii().and(CharMatcher.javaIsoControl().negate()).and(CharMatcher.isNot(' '))
						.and(CharMatcher.noneOf("()<>@,;:\\\"/[]?=")).matchesAllOf(text) || text.isEmpty()) {
					// For example, abc is returned as is, a b gains surrounding quotes, a"b
					// becomes a\"b inside quotes, and an empty value becomes just two quotes. The
					// extra 16 of capacity leaves room for the quotes and a few escapes.
					StringBuilder builder = new StringBuilder(text.length() + 16);
					builder.append('"');

					for(int i = 0; i < text.length(); ++i) {
						char ch = text.charAt(i);
						if (ch == '\r' || ch == '\\' || ch == '"') {
							builder.append('\\');
						}

						builder.append(ch);
					}

					text = builder.append('"').toString();
				}
				return text;
			}
		}
	}

	@Override
	public void run() {
		switch(a) {
			case 8: {
				ScheduledThreadPoolExecutor scheduler = AccountStore.scheduler;
				return;
			}
			default: {
				ScheduledThreadPoolExecutor scheduler = AccountStore.scheduler;
				return;
			}
		}
	}
}
