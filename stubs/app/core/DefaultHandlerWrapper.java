// Stand-in for Media3's SystemHandlerWrapper: the HandlerWrapper over a platform Handler, with
// recycled messages (DefaultMessage) that know their wrapper.
package app.core;

import android.os.Handler;
import android.os.Looper;


import java.util.ArrayList;

public final class DefaultHandlerWrapper implements HandlerWrapper {
    public static final int MAX_POOL_SIZE = 50;
    // Spare messages, shared by all wrappers.
    public static final ArrayList<DefaultMessage> messagePool = new ArrayList<>(MAX_POOL_SIZE);

    public final Handler handler;

    public DefaultHandlerWrapper(Handler handler) {
        this.handler = handler;
    }

    @Override
    public Looper getLooper() {
        return handler.getLooper();
    }

    @Override
    public DefaultMessage obtainEmptyMessage(int what) {
        return obtainDefaultMessage().setMessage(handler.obtainMessage(what), this);
    }

    @Override
    public DefaultMessage obtainMessage(int what, int arg1, int arg2) {
        return obtainDefaultMessage().setMessage(handler.obtainMessage(what, arg1, arg2), this);
    }

    @Override
    public DefaultMessage obtainMessage(int what, Object obj) {
        return obtainDefaultMessage().setMessage(handler.obtainMessage(what, obj), this);
    }

    @Override
    public DefaultMessage obtainTargetedMessage(int what, Object obj) {
        return obtainMessage(what, obj);
    }

    @Override
    public boolean sendMessageAtFrontOfQueue(HandlerWrapper.Message message) {
        return ((DefaultMessage) message).sendAtFrontOfQueue(handler);
    }

    @Override
    public boolean hasMessages(int what) {
        return handler.hasMessages(what);
    }

    @Override
    public boolean sendEmptyMessage(int what) {
        return handler.sendEmptyMessage(what);
    }

    @Override
    public boolean sendEmptyMessageDelayed(int what, int delayMillis) {
        return handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    /**
     * This stub takes no message code and always posts code 0 at the given uptime, unlike Media3's
     * sendEmptyMessageAtTime(what, uptimeMs), which posts the code it is given.
     */
    @Override
    public boolean sendEmptyMessageAtTime(long uptimeMillis) {
        return handler.sendEmptyMessageAtTime(0, uptimeMillis);
    }

    @Override
    public void removeMessages(int what) {
        handler.removeMessages(what);
    }

    @Override
    public void removeAllMessages() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }

    @Override
    public boolean postAtTime(Runnable runnable, long uptimeMillis) {
        return handler.postAtTime(runnable, uptimeMillis);
    }

    public static DefaultMessage obtainDefaultMessage() {
        synchronized (messagePool) {
            return messagePool.isEmpty() ? new DefaultMessage() : messagePool.remove(messagePool.size() - 1);
        }
    }

    public static void recycleMessage(DefaultMessage message) {
        synchronized (messagePool) {
            if (messagePool.size() < MAX_POOL_SIZE) messagePool.add(message);
        }
    }

    public static final class DefaultMessage implements HandlerWrapper.Message {
        public android.os.Message message;
        public DefaultHandlerWrapper handler;

        public DefaultMessage setMessage(android.os.Message message, DefaultHandlerWrapper handler) {
            this.message = message;
            this.handler = handler;
            return this;
        }

        public void sendToTarget() {
            message.sendToTarget();
            recycle();
        }

        public boolean sendAtFrontOfQueue(Handler target) {
            boolean sent = target.sendMessageAtFrontOfQueue(message);
            recycle();
            return sent;
        }

        public void recycle() {
            message = null;
            handler = null;
            recycleMessage(this);
        }
    }
}
