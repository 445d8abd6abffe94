package net.lorvaren.compoundvmod.client;

/**
 * Per-frame animation state for the resource row, held in statics for the single local HUD; sample
 * returns the same Frame object every call, so callers must not keep it across frames.
 */
final class ConduitResourceHudState {
    private static final float ENTRY_SECONDS = 0.18F;
    private static final float FULL_PULSE_SECONDS = 0.32F;
    // how long a switch back to smoke must last before it takes effect
    private static final float SMOKE_SETTLE_SECONDS = 0.09F;
    private static final float LOSS_HOLD_SECONDS = 0.55F;
    private static final float LOSS_FLASH_SECONDS = 0.25F;
    // fraction of the bar the lost part slides down per second
    private static final float LOSS_SLIDE_PER_SECOND = 0.9F;
    private static final float GAIN_GLOW_SECONDS = 0.45F;
    // the wave crest moves in icons; its position repeats every period
    private static final float WAVE_ICONS_PER_SECOND = 24.0F;
    private static final float WAVE_PERIOD_ICONS = 14.0F;
    // after this long without a gain the wave stops once it has left the row
    private static final float WAVE_LINGER_SECONDS = 0.3F;
    private static final float ROW_ICONS = 10.0F;

    enum Source {
        SMOKE,
        NEON,
        VIDEO
    }

    /**
     * Compared by identity; a new level or player object resets all state.
     */
    private static Object level;
    private static Object player;
    private static Source source;
    private static float displayed;
    private static float target;
    private static float entry;
    private static float fullPulse;
    private static float smokePending;
    private static float lossFrom;
    private static float lossHold;
    private static float lossFlash;
    private static float gainFrom;
    private static float gainGlow;
    // < 0 while no wave runs, otherwise the seconds since the wave started
    private static float waveClock = -1.0F;
    private static float waveIdle;
    private static long lastFrameNanos;
    private static final Frame FRAME = new Frame();

    private ConduitResourceHudState() {
    }

    static void reset() {
        level = null;
        player = null;
        source = null;
        smokePending = 0;
        fullPulse = 0;
        entry = 0;
        target = 0;
        displayed = 0;
        waveIdle = 0;
        gainGlow = 0;
        gainFrom = 0;
        lossFlash = 0;
        lossHold = 0;
        lossFrom = 0;
        waveClock = -1.0F;
        lastFrameNanos = 0;
    }

    static Frame sample(Object currentLevel, Object currentPlayer, Source activeSource, int actual, int maximum) {
        return sample(currentLevel, currentPlayer, activeSource, actual, maximum, System.nanoTime());
    }

    static Frame sample(Object currentLevel, Object currentPlayer, Source activeSource, int actual, int maximum, long nanoTime) {
        if (level != currentLevel || player != currentPlayer) {
            reset();
            level = currentLevel;
            player = currentPlayer;
        }
        // The first frame after a reset has zero dt; larger gaps are clamped to 50 ms so a stall
        // does not jump every animation to its end.
        float dt = lastFrameNanos == 0L ? 0.0F : Math.clamp((nanoTime - lastFrameNanos) / 1_000_000_000.0F, 0.0F, 0.05F);
        lastFrameNanos = nanoTime;

        // Only a switch from neon or video back to smoke waits; the early return keeps the old
        // source and values, so a brief smoke blip never restarts the entry.
        if (activeSource == Source.SMOKE && source != null && source != Source.SMOKE) {
            // a switch back to smoke waits briefly while the row fades out
            smokePending += dt;
            if (smokePending < SMOKE_SETTLE_SECONDS) {
                // The fade out stops at 0.2 so the row never disappears during the wait.
                entry = Math.max(0.2F, entry - dt / SMOKE_SETTLE_SECONDS);
                return frame();
            }
        } else {
            smokePending = 0;
        }

        // A maximum of zero or less is treated as 1 so the division is defined; the result is
        // clamped to 0..1.
        float normalized = Math.clamp((float) actual / Math.max(1, maximum), 0.0F, 1.0F);
        if (source != activeSource) {
            source = activeSource;
            target = normalized;
            displayed = normalized;
            entry = 0;
            fullPulse = 0;
            smokePending = 0;
            // no interpolation from the previous source's value
            gainFrom = normalized;
            lossFrom = normalized;
            waveIdle = 0;
            gainGlow = 0;
            lossFlash = 0;
            lossHold = 0;
            waveClock = -1.0F;
        } else {
            // The pulse fires only on crossing into full, not on every frame at full.
            if (target < 0.999F && normalized >= 0.999F) {
                fullPulse = FULL_PULSE_SECONDS;
            }
            // a new loss merges into a loss still draining
            if (normalized < target - 0.0001F) {
                // If an earlier loss is still above the old target, its higher top is kept;
                // otherwise the loss starts from the old target.
                lossFrom = lossFrom > target ? Math.max(lossFrom, target) : target;
                lossHold = LOSS_HOLD_SECONDS;
                lossFlash = LOSS_FLASH_SECONDS;
            } else if (normalized > target + 0.0001F) {
                // while the glow lasts, the gain keeps its lowest starting point
                if (gainGlow <= 0) {
                    gainFrom = target;
                }
                gainFrom = Math.min(gainFrom, target);
                gainGlow = GAIN_GLOW_SECONDS;
                if (waveClock < 0) {
                    waveClock = 0;
                }
                waveIdle = 0;
            }
            // Rising from empty jumps straight to the new value instead of easing in.
            if (target == 0 && normalized > 0) {
                displayed = normalized;
            }
            target = normalized;
            // Frame-rate independent exponential approach.
            displayed += (target - displayed) * (1.0F - (float) Math.exp(-16.0F * dt));
            if (Math.abs(target - displayed) < 0.001F) {
                displayed = target;
            }
        }

        entry = Math.min(1.0F, entry + dt / ENTRY_SECONDS);
        fullPulse = Math.max(0, fullPulse - dt);
        // the lost part holds, then slides down to the target
        lossHold = Math.max(0, lossHold - dt);
        lossFlash = Math.max(0, lossFlash - dt);
        if (lossHold <= 0 && lossFrom > target) {
            lossFrom = Math.max(target, lossFrom - LOSS_SLIDE_PER_SECOND * dt);
        }
        // Keeps the loss top from ever falling below the target, e.g. after a gain.
        if (lossFrom < target) {
            lossFrom = target;
        }
        gainGlow = Math.max(0, gainGlow - dt);
        if (waveClock >= 0) {
            waveClock += dt;
            waveIdle += dt;
            // the wave stops only once its crest is past the row
            if (waveIdle > WAVE_LINGER_SECONDS && wavePosition() >= ROW_ICONS) {
                waveClock = -1.0F;
            }
        }
        return frame();
    }

    private static float wavePosition() {
        float raw = waveClock * WAVE_ICONS_PER_SECOND;
        // Wraps the crest into 0..14 icons; positions 10 to 14 lie past the row, giving a gap
        // before the next pass.
        return raw % WAVE_PERIOD_ICONS;
    }

    private static Frame frame() {
        FRAME.source = source;
        FRAME.displayed = displayed;
        FRAME.actual = target;
        FRAME.entry = entry;
        FRAME.fullPulse = Math.min(1.0F, fullPulse / FULL_PULSE_SECONDS);
        FRAME.lossFrom = Math.max(lossFrom, target);
        FRAME.lossBlinking = lossHold > 0;
        FRAME.lossFlash = Math.min(1.0F, lossFlash / LOSS_FLASH_SECONDS);
        FRAME.gainFrom = Math.min(gainFrom, target);
        FRAME.gainGlow = Math.min(1.0F, gainGlow / GAIN_GLOW_SECONDS);
        FRAME.wave = waveClock >= 0 ? wavePosition() : -1.0F;
        return FRAME;
    }

    static final class Frame {
        private Source source;
        private float displayed;
        private float actual;
        private float entry;
        private float fullPulse;
        private float lossFrom;
        private float lossFlash;
        private float gainFrom;
        private float gainGlow;
        private float wave;
        private boolean lossBlinking;

        Source source() {
            return source;
        }

        float displayed() {
            return displayed;
        }

        float actual() {
            return actual;
        }

        float entry() {
            return entry;
        }

        float fullPulse() {
            return fullPulse;
        }

        boolean empty() {
            return actual <= 0;
        }

        boolean low() {
            return actual > 0 && actual < 0.16F;
        }

        // the displayed value is noticeably above the actual one
        boolean draining() {
            return displayed - actual > 0.008F;
        }

        // the displayed value is noticeably below the actual one
        boolean recovering() {
            return actual - displayed > 0.008F;
        }

        // top of the recent loss, never below the actual value
        float lossFrom() {
            return lossFrom;
        }

        // true while the lost part still holds before sliding down
        boolean lossBlinking() {
            return lossBlinking;
        }

        float lossFlash() {
            return lossFlash;
        }

        float gainFrom() {
            return gainFrom;
        }

        float gainGlow() {
            return gainGlow;
        }

        // wave position in icon coordinates, -1 while no wave runs
        float wave() {
            return wave;
        }
    }
}
