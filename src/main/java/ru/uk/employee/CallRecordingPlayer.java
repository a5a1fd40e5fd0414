/*
 * Drives playback of one source at a time through a state machine over three executors. The worker
 * runs the blocking source.prepare, the owner runs every Engine call, and ui applies the resulting
 * state changes and change notifications. open, fail, stop and close each advance a generation
 * counter, and every asynchronous step captures that counter and the source and rechecks them
 * through current(), often together with engine identity, so results from a superseded or closed
 * load are dropped. close is terminal, while stop returns to IDLE and allows another open.
 */
package ru.uk.employee;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Owns one guarded playback lifecycle and rejects callbacks from superseded or closed media. */
final class CallRecordingPlayer {
    /**
     * Called on the owner executor to make a fresh engine for each open.
     */
    interface Factory {
        Engine create();
    }

    interface Engine {
        void prepare(CallRecordingSource source, Events events) throws Exception;
        int duration();
        void start();
        void pause();
        void seek(int milliseconds);
        int position();
        void release();
    }

    /**
     * Engine callbacks re-enter the player through these handlers, and each handler rechecks
     * currency before touching state.
     */
    interface Events {
        void prepared();
        void completed();
        void failed();
    }

    enum State { IDLE, LOADING, READY, PLAYING, PAUSED, ENDED, ERROR, CLOSED }

    private final Factory factory;
    private final Executor worker;
    private final Consumer<Runnable> ui;
    private final Executor owner;
    private final Runnable changed;
    /**
     * Held atomically so that dispose's getAndSet and the compareAndSet in open cannot both
     * release the same engine.
     */
    private final AtomicReference<Engine> engine = new AtomicReference<>();
    /**
     * Limits position polling to one queued query at a time.
     */
    private final AtomicBoolean tickPending = new AtomicBoolean();
    private volatile State state = State.IDLE;
    /**
     * Generation counter, advanced by open, fail, stop and close.
     */
    private volatile long sequence;
    private volatile boolean closed;
    private volatile CallRecordingSource source;
    private volatile int duration;
    private volatile int position;
    private volatile String error = "";

    CallRecordingPlayer(Factory factory, Executor worker, Consumer<Runnable> ui, Executor owner, Runnable changed) {
        this.factory = factory;
        this.worker = worker;
        this.ui = ui;
        this.owner = owner;
        this.changed = changed;
    }

    State state() { return state; }
    int duration() { return duration; }
    int position() { return position; }
    String error() { return error; }
    private boolean current(long generation, CallRecordingSource expectedSource) {
        return !closed && sequence == generation && source == expectedSource;
    }

    private void owned(Runnable action) {
        // A rejected action is dropped without any effect, and this includes an engine release
        // queued by dispose.
        try { owner.execute(action); } catch (RejectedExecutionException ignored) {}
    }

    private void dispose() {
        // The fields are cleared before closing or releasing, so concurrent checks already see no
        // source or engine, and the release itself runs on the owner executor.
        CallRecordingSource currentSource = source;
        source = null;
        if (currentSource != null) currentSource.close();
        Engine current = engine.getAndSet(null);
        if (current != null) owned(() -> {
            try { current.release(); } catch (RuntimeException ignored) {}
        });
    }

    void open(CallRecordingSource source) {
        // After close, an incoming source is closed straight away and the state stays CLOSED.
        if (closed) {
            source.close();
            return;
        }
        // The generation advances before dispose, so callbacks still pending for the previous
        // source fail current().
        long generation = ++sequence;
        CallRecordingSource next = source;
        dispose();
        this.source = next;
        duration = 0;
        position = 0;
        error = "";
        state = State.LOADING;
        // This first notification runs on the caller's thread, not through ui.
        changed.run();
        try {
            worker.execute(() -> {
                try {
                    // Blocking preparation runs on the worker, and an IOException here ends up
                    // with its message as the error text.
                    next.prepare();
                    if (!current(generation, next)) return;
                    owned(() -> {
                        if (!current(generation, next)) return;
                        try {
                            Engine created = factory.create();
                            // The engine is published before prepare so that a concurrent dispose
                            // can find and release it. If the load was superseded in between,
                            // compareAndSet releases it only when dispose has not already taken
                            // it.
                            engine.set(created);
                            if (!current(generation, next)) {
                                if (engine.compareAndSet(created, null)) created.release();
                                return;
                            }
                            created.prepare(next, new Events() {
                                 @Override public void prepared() {
                                    owned(() -> {
                                        if (!current(generation, next) || engine.get() != created) return;
                                        try {
                                            // A negative media duration becomes 0, which later
                                            // makes seek a no-op.
                                            int mediaDuration = Math.max(0, created.duration());
                                            ui.accept(() -> {
                                                if (!current(generation, next) || engine.get() != created) return;
                                                duration = mediaDuration;
                                                position = 0;
                                                state = State.READY;
                                                changed.run();
                                            });
                                        } catch (RuntimeException e) {
                                            ui.accept(() -> { if (current(generation, next)) fail("Не удалось прочитать длительность записи. Повторите"); });
                                        }
                                    });
                                }
                                // On completion the position snaps to the full duration.
                                @Override public void completed() { ui.accept(() -> { if (current(generation, next)) { position = duration; state = State.ENDED; changed.run(); } }); }
                                @Override public void failed() {
                                    // The source's own failure message takes precedence when it is
                                    // non-empty.
                                    ui.accept(() -> { if (current(generation, next)) fail(next.failureMessage().isEmpty() ? "Не удалось воспроизвести запись. Повторите" : next.failureMessage()); });
                                }
                            });
                        } catch (Exception e) {
                            ui.accept(() -> { if (current(generation, next)) fail("Не удалось открыть проигрыватель. Повторите"); });
                        }
                    });
                } catch (IOException e) {
                    ui.accept(() -> { if (current(generation, next)) fail(e.getMessage()); });
                }
            });
        } catch (RejectedExecutionException e) { fail("Не удалось открыть запись. Повторите"); }
    }

    private void fail(String message) {
        // Advancing the generation drops every callback still in flight for the failed load.
        ++sequence;
        dispose();
        state = State.ERROR;
        error = message == null ? "Не удалось воспроизвести запись. Повторите" : message;
        changed.run();
    }

    /**
     * The state flips optimistically before the engine acts on the owner executor. READY, PAUSED
     * and ENDED move to PLAYING, PLAYING moves to PAUSED, and ENDED also rewinds to 0 first.
     */
    void toggle() {
        Engine current = engine.get();
        CallRecordingSource currentSource = source;
        long generation = sequence;
        if (current == null || closed) return;
        State expected = state;
        if (!(expected == State.READY || expected == State.PLAYING || expected == State.PAUSED || expected == State.ENDED)) return;
        state = expected == State.PLAYING ? State.PAUSED : State.PLAYING;
        if (expected == State.ENDED) position = 0;
        changed.run();
        owned(() -> {
            if (!current(generation, currentSource) || engine.get() != current) return;
            try {
                if (expected == State.PLAYING) current.pause();
                else {
                    if (expected == State.ENDED) current.seek(0);
                    current.start();
                }
            } catch (RuntimeException e) {
                ui.accept(() -> { if (current(generation, currentSource)) fail("Не удалось продолжить запись. Откройте её заново"); });
            }
        });
    }

    void seek(int milliseconds) {
        Engine current = engine.get();
        CallRecordingSource currentSource = source;
        long generation = sequence;
        // The call is ignored with no engine, after close, while loading, or when the duration is
        // unknown (0).
        if (current == null || closed || duration <= 0 || state == State.LOADING) return;
        // With a duration of 120,000 ms, seek(150000) gives 120,000 and seek(-5) gives 0.
        int target = position = Math.max(0, Math.min(duration, milliseconds));
        // Leaving ENDED for PAUSED makes the next toggle start from the chosen target instead of
        // rewinding to 0.
        if (state == State.ENDED) state = State.PAUSED;
        changed.run();
        owned(() -> {
            if (!current(generation, currentSource) || engine.get() != current) return;
            try { current.seek(target); }
            catch (RuntimeException e) { ui.accept(() -> { if (current(generation, currentSource)) fail("Не удалось перемотать запись. Повторите"); }); }
        });
    }

    void tick() {
        Engine current = engine.get();
        CallRecordingSource currentSource = source;
        long generation = sequence;
        // This gate is set here and cleared in the finally block of the queued action.
        if (state != State.PLAYING || current == null || !tickPending.compareAndSet(false, true)) return;
        owned(() -> {
            try {
                if (!current(generation, currentSource) || engine.get() != current) return;
                int live = Math.max(0, current.position());
                ui.accept(() -> {
                    // The reading is discarded if the state has left PLAYING in the meantime, so a
                    // stale position cannot override a pause or a seek.
                    if (!current(generation, currentSource) || state != State.PLAYING) return;
                    position = Math.min(duration, live);
                    changed.run();
                });
            } catch (RuntimeException e) {
                ui.accept(() -> { if (current(generation, currentSource)) fail("Не удалось продолжить запись. Повторите"); });
            } finally {
                tickPending.set(false);
            }
        });
    }

    /**
     * Resets to IDLE and notifies listeners, and the player stays usable for another open.
     */
    void stop() {
        if (closed) return;
        ++sequence;
        dispose();
        duration = 0;
        position = 0;
        state = State.IDLE;
        error = "";
        changed.run();
    }

    /**
     * Unlike stop, this is permanent and sends no change notification.
     */
    void close() {
        if (closed) return;
        closed = true;
        ++sequence;
        dispose();
        duration = 0;
        position = 0;
        state = State.CLOSED;
    }

    /**
     * Adapts MediaPlayer to Engine. prepareAsync returns immediately, and readiness arrives
     * through the prepared listener.
     */
    static final class AndroidEngine implements Engine {
        final MediaPlayer media = new MediaPlayer();

        @Override public void prepare(CallRecordingSource source, Events events) throws Exception {
            media.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            media.setOnPreparedListener(player -> events.prepared());
            media.setOnCompletionListener(player -> events.completed());
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            media.setOnErrorListener((player, what, extra) -> { events.failed(); return true; });
            media.setDataSource(source);
            media.prepareAsync();
        }
        @Override public int duration() { return media.getDuration(); }
        @Override public void start() { media.start(); }
        @Override public void pause() { media.pause(); }
        /**
         * SEEK_CLOSEST seeks to the requested position and not to the nearest sync frame.
         */
        @Override public void seek(int milliseconds) { media.seekTo(milliseconds, MediaPlayer.SEEK_CLOSEST); }
        @Override public int position() { return media.getCurrentPosition(); }
        @Override public void release() { media.release(); }
    }

}
