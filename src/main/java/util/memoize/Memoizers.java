package util.memoize;

import app.core.Sentinel;

import java.io.Serializable;

import javax.annotation.CheckForNull;

public final class Memoizers {
	/** Returns a supplier that caches the instance supplied by the delegate on the
	 * first call to {@code supply()} and returns the cached value on every later
	 * call. A delegate that already memoizes is returned unchanged.
	 *
	 * <p>The returned supplier is thread-safe. The serializable variant's serialized
	 * form does not contain the cached value, which will be recalculated when
	 * {@code supply()} is called on the reserialized instance. The actual memoization
	 * does not happen when the underlying delegate throws an exception. */
	public static <T> Supplier2<T> memoize(Supplier2<T> delegate) {
		// Wrapping an existing memoizer again would only add a second lock, so it is returned as
		// is.
		return delegate instanceof MemoizingSupplier || delegate instanceof SerializableMemoizingSupplier
			? delegate
			: (delegate instanceof Serializable
			? new SerializableMemoizingSupplier<T>(delegate)
			: new MemoizingSupplier<T>(delegate));
	}

	public static final class MemoizingSupplier<T> implements Supplier2<T> {
		// Rep of "Suppliers.memoize()" appearing in the output of toString().
		private static final String MEMOIZE_STR = "Suppliers.memoize(";
		// Stored in place of the delegate once the value has been computed.
		public static final Sentinel SENTINEL = new Sentinel(4);
		// Field updated only under "lock", but also read speculatively without "lock".
		public volatile Supplier2<T> delegate;
		// "value" does not need to be volatile; visibility piggy-backs on
		// volatile read of "delegate".
		@CheckForNull public T value;

		public final Object lock = new Object();

		public MemoizingSupplier(Supplier2<T> delegate) {
			this.delegate = delegate;
		}

		@Override
		public final T supply() {
			// A 2-field variant of Double Checked Locking.
			Supplier2<T> delegate = this.delegate;

			Sentinel sentinel = SENTINEL;
			if (delegate != sentinel) {
				synchronized (lock) {
					// Rechecked under the lock so only one thread ever calls the delegate.
					if (this.delegate != sentinel) {
						// If the delegate throws, the sentinel is never stored, so a later call
						// retries the delegate.
						value = this.delegate.supply();
						// Setting the sentinel only after value is written makes the volatile
						// write publish value; reversing the two would let another thread see the
						// sentinel and read a stale null value.
						this.delegate = sentinel;
						return value;
					}
				}
			}
			// Reached only after observing the sentinel, whose volatile read makes the earlier
			// write of value visible.
			return value;
		}

		@Override
		public final String toString() {
			Object sent = delegate;
			// Reads the volatile field once so the sentinel check and the printed delegate agree.
			return MEMOIZE_STR + (sent == SENTINEL ? "<supplier that returned " + value + ">" : sent) + ")";
		}
	}

	public static final class SerializableMemoizingSupplier<T> implements Supplier2<T>, Serializable {
		// Rep of "Suppliers.memoize()" appearing in the output of toString().
		private static final String MEMOIZE_STR = "Suppliers.memoize(";
		public final Supplier2<T> delegate;
		@CheckForNull public transient T value;
		// "value" does not need to be volatile; visibility piggy-backs on
		// volatile read of "initialized".
		public transient volatile boolean initialized;

		// Note: this member is not serialized.
		public transient final Object lock = new Object();

		public SerializableMemoizingSupplier(Supplier2<T> delegate) {
			this.delegate = delegate;
		}

		// Rebuilds the instance after deserialization so that the transient lock is initialized.
		private Object readResolve() {
			return new SerializableMemoizingSupplier<T>(delegate);
		}

		@Override
		public final T supply() {
			// A 2-field variant of Double Checked Locking; same as MemoizingSupplier above.
			if (!initialized) {
				synchronized (lock) {
					if (!initialized) {
						value = delegate.supply();
						// Same ordering rule: value is written before the volatile flag, so
						// readers that see true also see value.
						initialized = true;
						return value;
					}
				}
			}
			return value;
		}

		@Override
		public final String toString() {
			return MEMOIZE_STR + (initialized ? "<supplier that returned " + value + ">" : delegate) + ")";
		}
	}
}
