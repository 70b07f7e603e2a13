/*
 * Enters Rhino contexts under a per-thread wall-clock budget that stops long-running JavaScript.
 * enter and exit must be paired on the same thread. The outermost enter starts the deadline, and
 * the last exit clears it. Every 2000 instructions the factory's observer checks the deadline and
 * the interrupt flag, and it throws LimitExceeded when either trips.
 */
package de.pelvera.knuddelslocal;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

final class ScriptLimits {
  private static final ThreadLocal<Budget> budget = new ThreadLocal<>();
  private static final ThreadLocal<Integer> depth = ThreadLocal.withInitial(() -> 0);
  private static final ContextFactory factory = new ContextFactory() {
    @Override
    protected void observeInstructionCount(Context cx, int count) {
      Budget active = budget.get();
      // Comparing the difference with zero stays correct even if nanoTime wraps around.
      if (active != null && System.nanoTime() - active.deadlineNanos >= 0) {
        throw new LimitExceeded("JavaScript-Ausführung nach " + active.maxMillis + " ms abgebrochen (Zeitlimit). Prüfe Endlosschleifen, zyklische Module oder blockierende Initialisierung.");
      }
      if (Thread.currentThread().isInterrupted()) {
        throw new LimitExceeded("JavaScript-Ausführung unterbrochen.");
      }
    }
  };

  private ScriptLimits() {
  }

  static Context enter(boolean startup) {
    Context context = factory.enterContext();
    int levels = depth.get();
    // The time budget is set only by the outermost entry; nested entries share it.
    if (levels == 0) {
      // The system property replaces the default of 90 s for startup or 15 s for events and is
      // clamped to 100 ms through 900 s. A value of 50, for example, becomes 100.
      long millis = Math.max(100, Math.min(Long.getLong(startup ? "kdt.javascript.startLimitMs" : "kdt.javascript.eventLimitMs", startup ? 90_000L : 15_000L), 900_000L));
      budget.set(new Budget(System.nanoTime() + millis * 1_000_000L, millis));
    }
    depth.set(levels + 1);
    // Rhino calls the instruction observer only for interpreted code, which level -1 forces.
    context.setOptimizationLevel(-1);
    context.setInstructionObserverThreshold(2_000);
    return context;
  }

  static void exit() {
    int levels = depth.get() - 1;
    if (levels <= 0) {
      depth.remove();
      budget.remove();
    } else {
      depth.set(levels);
    }
    Context.exit();
  }

  private record Budget(long deadlineNanos, long maxMillis) {
  }

  /**
   * As an Error, it passes through catch (Exception) blocks in host code.
   */
  static final class LimitExceeded extends Error {
    LimitExceeded(String message) {
      super(message);
    }
  }
}
