/*
 * Picks its mapping by a: 0 parses an OnnxTensorType name, 1 counts set bits (e.g. 6 gives 2), and
 * any other kind returns a new ReentrantLock on each call.
 */
package ai.onnxruntime;

import com.jalnevia.app.VoiceStore;

import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

public final class c_2 implements Function {
	public final int a;

	public c_2(int i){
		a = i;
	}

	@Override
	public final Object apply(Object value) {
		switch(a) {
			case 0:
				return TensorInfo.OnnxTensorType.valueOf((String)value);
			case 1:
				int bits = (Integer)value;
				return Integer.bitCount(bits);
			default:
				String key = (String)value;
				VoiceStore manager = VoiceStore.instance;
				return new ReentrantLock();
		}
	}
}
