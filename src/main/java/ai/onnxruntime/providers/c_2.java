/*
 * One class serves many callback, factory and key-source interfaces. The kind a, set once in the
 * constructor, selects the branch in the id matcher, get and invoke, and apply simply returns it.
 * The other methods ignore a: the decoder score ranks hardware and non-software codecs, the FLAC
 * loader finds its adapter by reflection, create fetches a TensorRT provider handle from ONNX
 * Runtime, and the stream factory returns a PcmStreamWriter.
 */
package ai.onnxruntime.providers;

import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtProviderOptions;

import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;

import app.callback.OperationTimeoutException;
import app.callback.PlaybackError;
import app.callback.PlayerHolder;
import app.core.Callback;
import app.core.ListenerSet;

import codec.DecoderLookup;
import codec.TrackInfo;

import com.jalnevia.app.CustomerSupport;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.PcmStreamWriter;
import com.jalnevia.app.ReadingRecordSaver;
import com.jalnevia.app.RememberedLoginStore;
import com.jalnevia.app.SpeechEngine;
import com.jalnevia.app.TimerPage;
import com.jalnevia.app.CatalogCache;
import com.jalnevia.app.ClockTimerData;
import com.jalnevia.app.AccountStore;

import extractor.AdapterRegistry;

import format.FormatInfo;

import function.ValueSource;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

import media.PlaybackEvents;

import output.OutputSink;

import session.SessionEvents;
import session.SessionManager;

import track.TrackNamer;

import util.memoize.Function2;

public final class c_2 implements OrtProviderOptions.OrtProviderSupplier, androidx.core.view.b_2.a_2, TrackNamer,
		ListenerSet.ListenerEvent, DecoderLookup.ScoreFunction, Callback, AdapterRegistry.Loader.ConstructorSource,
		OutputSink.Listener, AccountStore.StateEditor, CustomerSupport.ConfigSource, ReadingRecordSaver.JsonHandler,
		CatalogCache.KeyProvider, RememberedLoginStore.RememberedLoginCipher, SpeechEngine.StreamFactory, ValueSource, Function2 {
	public final int a;

	public c_2(int i) {
		a = i;
	}

	// Matches the ids "COMM" and "MLLT"; for version 2 only their first three characters are compared.
	@Override
	public boolean a(int version, int first, int second, int third, int fourth) {
		// Kind 11 rejects every id. Otherwise, with version 3, the codes 67,79,77,77 match but
		// 67,79,77,0 do not; with version 2, the codes 67,79,77,0 match because the fourth code is
		// not checked.
		int mode = a;
		boolean matched = false;
		switch(mode) {
			case 11:
				return false;
			default:
				return first == 67 && second == 79 && third == 77 && (fourth == 77 || version == 2)
						|| first == 77 && second == 76 && third == 76 && (fourth == 84 || version == 2) ? true : matched;
		}
	}

	@Override
	public void accept(Object value) {
		ExecutorService executor = (ExecutorService)value;
		// shutdown lets tasks already submitted finish, but refuses new ones and does not wait for
		// them.
		executor.shutdown();
	}

	@Override
	public Object apply(Object input) {
		// The input is only cast, so a non-Integer throws ClassCastException; the result is always
		// a, boxed.
		Integer value = (Integer)input;
		return a;
	}

	// DecoderLookup.ScoreFunction's method (Media3's getScore) is named matches in this tree.
	@Override
	public int matches(Object value) {
		TrackInfo info = (TrackInfo)value;
		HashMap<DecoderLookup.CacheKey, List<TrackInfo>> cache = DecoderLookup.decoderCache;
		// Scores range from 0 to 3. Hardware acceleration adds 2 and not being software-only adds
		// 1, so an accelerated codec that is not software-only scores 3, and a software-only codec
		// without acceleration scores 0.
		return (info.hardwareAccelerated ? 2 : 0) + (!info.softwareOnly ? 1 : 0);
	}

	// Loads the FLAC adapter only when the FLAC library reports itself available.
	@Override
	public Constructor flacConstructor() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		int[] order = AdapterRegistry.order;
		Object available = Class.forName("androidx.media3.decoder.flac.FlacLibrary").getMethod("isAvailable").invoke(null);
		// Returns null when the library reports itself unavailable. Reflection failures propagate
		// as the declared exceptions, and asSubclass throws ClassCastException if the class is not
		// an o0.o_2.
		if (Boolean.TRUE.equals(available)) {
			Class adapterClass = Class.forName("androidx.media3.decoder.flac.FlacExtractor");
			Class[] parameterTypes = new Class[1];
			parameterTypes[0] = Integer.TYPE;
			Constructor constructor = adapterClass.asSubclass(o0.o_2.class).getConstructor(parameterTypes);
			return constructor;
		} else {
			return null;
		}
	}

	@Override
	public long create() throws OrtException {
		// ORT's own supplier behind new OrtTensorRTProviderOptions(): its body, create(getApiHandle()),
		// is private to the library, so it is reached by its compiled name.
		try {
			Method body = OrtTensorRTProviderOptions.class.getDeclaredMethod("lambda$new$0");
			body.setAccessible(true);
			return (Long) body.invoke(null);
		} catch (InvocationTargetException e) {
			// As in the CUDA supplier, an OrtException from inside is rethrown unchanged, and any
			// other cause or reflective failure is wrapped in a new OrtException.
			if (e.getCause() instanceof OrtException) throw (OrtException) e.getCause();
			throw new OrtException(String.valueOf(e.getCause()));
		} catch (ReflectiveOperationException e) {
			throw new OrtException(e.toString());
		}
	}

	@Override
	public JSONObject handle(String token, JSONObject body) throws IOException, JSONException {
		a_2 uploader = ReadingRecordSaver.comparator;
		return MainActivity.ApiClient.request("POST", "/api/watch-progress/sync", body, token, 15);
	}

	@Override
	public SpeechEngine.AudioStream createStream(int bufferSize, BooleanSupplier supplier) {
		// Unlike the other stream factory, the writer is returned without a first write or a
		// close-on-failure step.
		return new PcmStreamWriter(bufferSize, supplier);
	}

	@Override
	public String describe(FormatInfo info) {
		String label = info.label;
		// Falls back to the id's text when the label is null; if the id is also null, this throws
		// NullPointerException.
		return label != null ? label : info.id.toString();
	}

	// Reuses the stored key or creates an AES/GCM key in the Android keystore.
	@Override
	public SecretKey get() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
		switch(a) {
			case 17:
				return CatalogCache.loadOrCreateKey();
			default: {
				byte[] header = RememberedLoginStore.KEY;
				SecretKey key;
				// Locking on RememberedLoginStore.class stops two threads from both finding the
				// alias missing and each generating a key, so only one key is created for the
				// alias.
				synchronized(RememberedLoginStore.class) {
					KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
					// The AndroidKeyStore must be loaded, with a null parameter, before its
					// aliases can be queried.
					keyStore.load(null);
					if (keyStore.containsAlias("jalnevia.remembered.login.v1")) {
						key = (SecretKey)keyStore.getKey("jalnevia.remembered.login.v1", null);
					} else {
						KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
						// Purpose 3 combines encrypt (1) and decrypt (2) from KeyProperties; GCM
						// needs no padding, hence NoPadding.
						generator.init((new KeyGenParameterSpec.Builder("jalnevia.remembered.login.v1", 3)).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
						key = generator.generateKey();
					}
				}
				return key;
			}
		}
	}

	@Override
	public void edit3(ClockTimerData state) {
		ExecutorService executor = TimerPage.SCHEDULER;
		// Passes both the monotonic elapsedRealtime and the wall-clock time, with the label 中断.
		state.recordHistory(SystemClock.elapsedRealtime(), System.currentTimeMillis(), "中断");
	}

	@Override
	public void invoke(Object listener) {
		// Kind 3 reports a timeout error, and kinds 4 and 5 signal a restore and a change. Any
		// other kind casts to SessionManager.Callback, so a listener of another type throws
		// ClassCastException.
		switch(a) {
			case 3: {
				PlaybackEvents.Listener eventListener = (PlaybackEvents.Listener)listener;
				int counter = PlayerHolder.counter;
				OperationTimeoutException timeout = new OperationTimeoutException(1);
				eventListener.onError(new PlaybackError(2, timeout, 1003));
				return;
			}
			case 4:
				((SessionEvents.Listener)listener).onRestored();
				return;
			case 5:
				((SessionEvents.Listener)listener).onChanged();
				return;
			default:
				((SessionManager.Callback)listener).onReady();
				return;
		}
	}
}
