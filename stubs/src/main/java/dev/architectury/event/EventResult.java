/* Stand-in for Architectury, which cannot be had here: only what WWPG calls, written from its callers. */
package dev.architectury.event;

/** A listener's answer: whether later listeners run, and the value it decided, if any. */
public final class EventResult {
    private static final EventResult PASS = new EventResult(false, null);
    private static final EventResult TRUE = new EventResult(true, true);
    private static final EventResult FALSE = new EventResult(true, false);

    private final boolean interrupts;
    private final Boolean value;

    private EventResult(boolean interrupts, Boolean value) {
        this.interrupts = interrupts;
        this.value = value;
    }

    public static EventResult pass() { return PASS; }
    public static EventResult interruptTrue() { return TRUE; }
    public static EventResult interruptFalse() { return FALSE; }

    public boolean interruptsFurtherEvaluation() { return interrupts; }
    public boolean isFalse() { return Boolean.FALSE.equals(value); }
}
