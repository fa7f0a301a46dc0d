// Stand-in for the engine's SSE channels: one closable event queue per handler id.
package kd.ai.gai.core.sse.cache;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.ai.httpsse.core.KIterator;

public class LLMTokenSSEPublisher {
    private static final Object END = new Object();
    private static final Map<String, Channel> CHANNELS = new ConcurrentHashMap<>();

    public static String create() {
        String handler = UUID.randomUUID().toString();
        CHANNELS.put(handler, new Channel());
        return handler;
    }

    public static void pub(String handler, String json) { send(handler, json); }

    public static void pubLast(String handler, String json) {
        send(handler, json);
        finish(handler);
    }

    public static void finish(String handler) { send(handler, END); }

    private static void send(String handler, Object event) {
        Channel channel = handler == null ? null : CHANNELS.get(handler);
        if (channel != null) {
            synchronized (channel) {
                if (!channel.closed) {
                    channel.closed = event == END;
                    channel.events.add(event);
                }
            }
        }
    }

    /** Blocks for the next event; ends, and drops the channel, once the channel is closed. */
    public static KIterator<String> getIterator(String handler) {
        Channel channel = CHANNELS.get(handler);
        return new KIterator<String>() {
            private Object next = channel == null ? END : null;

            @Override
            public boolean hasNext() {
                if (next == null) {
                    try {
                        next = channel.events.take();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        next = END;
                    }
                    if (next == END) {
                        CHANNELS.remove(handler);
                    }
                }
                return next != END;
            }

            @Override
            public String next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                String event = (String) next;
                next = null;
                return event;
            }
        };
    }

    private static class Channel {
        private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        private boolean closed;
    }
}
