package app.signer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/* first-commit code kept out of the compile: it needs library internals with no public API
import com.google.android.gms.internal.measurement.J3;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
*/
import com.pelvovan.beepay.MainActivity;

/* first-commit code kept out of the compile: it needs library internals with no public API
import app.web.WebCacheJob;
*/
import common.KeepAliveTask;
import app.webview.WebviewFragment;

/* first-commit code kept out of the compile: it needs library internals with no public API
import d1.Q0_2;
import d1.T0_2;
import d1.V0_2;
import d1.W0_2;
import d1.X0_2;
import d1.c1;
*/

import java.io.IOException;
import java.util.ArrayList;
import java.util.WeakHashMap;

// Runs one of several small jobs, picked by taskId, against target.
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the job that run() performs. Any value without its own case sends "back" to the
     * webview.
     */
    public final int taskId;
    public final Object target;

    public DispatchRunnable(int taskId, Object target) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: {
                BiometricCallback biometricCallback = (BiometricCallback) this.target;
                // When useHardwareKey is set, the delayed cancel is dropped instead of failing the
                // task with BIOMETRIC_USER_CANCEL.
                if (biometricCallback.useHardwareKey) {
                    CertSelector.LOG.info("Samsung A50 workaround: onAuthenticationSucceeded received within delay. Skipping ERROR_USER_CANCELED.");
                } else {
                    ((BiometricSignTask) biometricCallback.task).fail(ResultCode.BIOMETRIC_USER_CANCEL);
                }
                return;
            }
            case 1: {
                View view = (View) this.target;
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT requests the keyboard without forcing it, so the system may
                // decline.
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                return;
            }
/* first-commit code kept out of the compile: it needs library internals with no public API
                IOException timeout = new IOException("TIMEOUT");
                // The timeout is only logged when b() accepts it.
                if (((j1.i_2) this.target).b(timeout)) {
                    Log.w("Rpc", "No response");
                }
*/
            case 7:
                MainActivity.LOG.verbose("go job.");
                ((KeepAliveTask) this.target).webView.clearCache(true);
                return;
/* first-commit code kept out of the compile: it needs library internals with no public API
            }
            case 3:
                ((G0.n_2) this.target).e();
                return;
            case 4: {
                F0.a_2 client = ((G0.n_2) ((A2.b) this.target).b_2).b_2;
                client.j(client.getClass().getName().concat(" disconnecting because it was signed out."));
                return;
            }
            case 5:
                ((G0.v_2) this.target).h.b(new E0.b(4));
                return;
            case 6:
                throw null;
            case 7:
                MainActivity.LOG2.verbose("go job.");
                ((WebCacheJob) this.target).webView.clearCache(true);
                return;
            case 8: {
                N.g_2 helper = (N.g_2) this.target;
                if (helper.q) {
                    boolean needsReset = helper.n;
                    N.a_2 scroller = helper.a;
                    // On the first run after a reset, the start time is set and g is set to -1 so
                    // the time check below is skipped.
                    if (needsReset) {
                        helper.n = false;
                        long start = scroller.e = AnimationUtils.currentAnimationTimeMillis();
                        scroller.g = -1L;
                        scroller.f = start;
                        scroller.h = 0.5F;
                    }
                    if (scroller.g > 0L && AnimationUtils.currentAnimationTimeMillis() > scroller.g + scroller.i || !helper.e()) {
                        helper.q = false;
                    } else {
                        boolean sendCancel = helper.p;
                        View view = helper.c;
                        // Action 3 is ACTION_CANCEL. It is sent once, at most, before the
                        // scrolling begins.
                        if (sendCancel) {
                            helper.p = false;
                            long uptimeMillis = SystemClock.uptimeMillis();
                            MotionEvent event = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0F, 0.0F, 0);
                            view.onTouchEvent(event);
                            event.recycle();
                        }
                        // A zero start time means start was never recorded, so no delta can be
                        // computed.
                        if (scroller.f == 0L) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }
                        long now = AnimationUtils.currentAnimationTimeMillis();
                        float value = scroller.a(now);
                        long elapsed = now - scroller.f;
                        scroller.f = now;
                        // The factor 4v(1 - v) peaks at v = 0.5. Then it is 1, so 16 ms elapsed
                        // gives 16 * scroller.d.
                        int delta = (int) (elapsed * (value * 4.0F + -4.0F * value * value) * scroller.d);
                        N.h_2.b(helper.s, delta);
                        WeakHashMap viewCompatMap = J.Q_2.a;
                        J.z_2.m(view, this);
                    }
                }
                return;
            }
            case 9:
                ((Q.e) this.target).n(0);
                return;
            case 10:
                while (true) {
                    long waitNanos = ((U2.h_2) this.target).a(System.nanoTime());
                    // -1 ends the job. 0 loops again at once without waiting.
                    if (waitNanos == -1L) {
                        return;
                    }
                    if (waitNanos > 0L) {
                        // The wait is split into millis and the nano remainder, e.g. 2,500,000 ns
                        // becomes 2 ms plus 500,000 ns.
                        long waitMillis = waitNanos / 1000000L;
                        long remainingNanos = waitNanos - 1000000L * waitMillis;
                        U2.h_2 pool = (U2.h_2) this.target;
                        // Object.wait requires holding the monitor of the object waited on.
                        synchronized (pool) {
                            try {
                                ((U2.h_2) this.target).wait(waitMillis, (int) remainingNanos);
                            } catch (InterruptedException e) {
                                // an interrupted wait just loops again
                            }
                        }
                    }
                }
            case 11:
                try {
                    androidx.activity.j_2.g((d.i_2) this.target);
                } catch (IllegalStateException e) {
                    // Only this exact state-loss message is swallowed. Any other
                    // IllegalStateException is rethrown.
                    if (!TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                }
                return;
            case 12: {
                androidx.biometric.F_2 fragment = (androidx.biometric.F_2) this.target;
                Context context = fragment.j();
                // Without a context the string resource cannot be read, so the reset is skipped.
                if (context == null) {
                    Log.w("FingerprintFragment", "Not resetting the dialog. Context is null.");
                } else {
                    fragment.u0.f(1);
                    fragment.u0.e(context.getString(2131820620));
                }
                return;
            }
*/
            case 13: {
/* first-commit code kept out of the compile: it needs library internals with no public API
                return;
            }
            case 14: {
*/
/* first-commit code kept out of the compile: it needs library internals with no public API
                if (fragment.L != null) {
                    // getClass() acts as a null check, throwing NullPointerException if g()
                    // returns null.
                    fragment.g().getClass();
                }
*/
                androidx.fragment.app.DialogFragment dialogFragment = (androidx.fragment.app.DialogFragment) this.target;
                dialogFragment.onDismiss(dialogFragment.getDialog());
                return;
            }
            case 15:
                ((androidx.fragment.app.FragmentManager) this.target).executePendingTransactions();
                return;
/* first-commit code kept out of the compile: it needs library internals with no public API
            case 16:
                flushLiveData();
                return;
            case 17: {
                c0.l_2 fastScroller = (c0.l_2) this.target;
                int state = fastScroller.A;
                ValueAnimator animator = fastScroller.z;
                // State 1 cancels its running animation first, state 2 reuses the animator, and
                // any other state leaves it alone.
                if (state != 1) {
                    if (state != 2) {
                        return;
                    }
                } else {
                    animator.cancel();
                }
                fastScroller.A = 3;
                // The animation runs from the current animated value down to 0 over 500 ms.
                animator.setFloatValues((Float) animator.getAnimatedValue(), 0.0F);
                animator.setDuration(500);
                animator.start();
                return;
            }
            case 18: {
                RecyclerView recyclerView = (RecyclerView) this.target;
                c0.D_2 itemAnimator = recyclerView.L;
                if (itemAnimator != null) {
                    c0.i_2 animator = (c0.i_2) itemAnimator;
                    ArrayList removals = animator.h;
                    boolean removalsEmpty = removals.isEmpty();
                    ArrayList moves = animator.j;
                    boolean movesEmpty = moves.isEmpty();
                    ArrayList changes = animator.k;
                    boolean changesEmpty = changes.isEmpty();
                    ArrayList additions = animator.i;
                    boolean additionsEmpty = additions.isEmpty();
                    // Removals start at once. Moves and changes wait removeDuration if anything
                    // was removed, and additions wait for all of them.
                    if (!removalsEmpty || !movesEmpty || !additionsEmpty || !changesEmpty) {
                        int size = removals.size();
                        int index = 0;
                        long removeDuration;
                        while (true) {
                            removeDuration = animator.d;
                            if (index >= size) {
                                break;
                            }
                            Object item = removals.get(index);
                            index++;
                            c0.V_2 holder = (c0.V_2) item;
                            View view = holder.a;
                            ViewPropertyAnimator viewAnimator = view.animate();
                            animator.q.add(holder);
                            viewAnimator.setDuration(removeDuration).alpha(0.0F).setListener(new c0.d_2(animator, holder, viewAnimator, view))
                                    .start();
                        }
                        // Removals are cleared only after each holder has been added to q and its
                        // fade started.
                        removals.clear();
                        if (!movesEmpty) {
                            ArrayList list = new ArrayList<>();
                            list.addAll(moves);
                            animator.m.add(list);
                            moves.clear();
                            c0.c_2 runner = new c0.c_2(animator, list, 0);
                            if (!removalsEmpty) {
                                // Delayed runners are posted on the first item's view, so that
                                // view must stay attached.
                                View view = ((c0.h_2) list.get(0)).a.a;
                                WeakHashMap viewCompatMap = J.Q_2.a;
                                J.z_2.n(view, runner, removeDuration);
                            } else {
                                runner.run();
                            }
                        }
                        if (!changesEmpty) {
                            ArrayList list = new ArrayList<>();
                            list.addAll(changes);
                            animator.n.add(list);
                            changes.clear();
                            c0.c_2 runner = new c0.c_2(animator, list, 1);
                            if (!removalsEmpty) {
                                View view = ((c0.g_2) list.get(0)).a.a;
                                WeakHashMap viewCompatMap = J.Q_2.a;
                                J.z_2.n(view, runner, removeDuration);
                            } else {
                                runner.run();
                            }
                        }
                        if (!additionsEmpty) {
                            ArrayList list = new ArrayList<>();
                            list.addAll(additions);
                            animator.l.add(list);
                            additions.clear();
                            c0.c_2 runner = new c0.c_2(animator, list, 2);
                            if (removalsEmpty && movesEmpty && changesEmpty) {
                                runner.run();
                            } else {
                                long removeDelay = removalsEmpty ? 0L : removeDuration;
                                // e.g. removeDuration 120, the move value 250 and the change value
                                // 250 delay additions by 370.
                                long totalDelay = Math.max(!movesEmpty ? animator.e : 0L, !changesEmpty ? animator.f : 0L) + removeDelay;
                                View view = ((c0.V_2) list.get(0)).a;
                                WeakHashMap viewCompatMap = J.Q_2.a;
                                J.z_2.n(view, runner, totalDelay);
                            }
                        }
                    }
                }
                // Reset whether or not any animations were started.
                recyclerView.q0 = false;
                return;
            }
            case 19: {
                ((StaggeredGridLayoutManager) this.target).w0();
                return;
            }
            case 20:
                ((d1.O_2) this.target).a.D();
                return;
            case 21: {
                T0_2 event = (T0_2) this.target;
                J3 holder = event.c;
                ((W0_2) holder.c).i();
                W0_2 service = (W0_2) holder.c;
                d1.J_2 logger = ((d1.e0_2) service.a).i;
                d1.e0_2.k(logger);
                logger.m.b("Application going to the background");
                d1.e0_2 core = (d1.e0_2) service.a;
                d1.U_2 store = core.h;
                d1.e0_2.i(store);
                store.p.a(true);
                Bundle bundle = new Bundle();
                // The timer only runs when core.g.t() is false.
                if (!core.g.t()) {
                    V0_2 timer = service.e;
                    timer.c.a();
                    timer.a(false, false, event.b);
                }
                d1.A0_2 analytics = core.p;
                d1.e0_2.j(analytics);
                analytics.q(event.a, bundle, "auto", "_ab");
                return;
            }
            case 22: {
                c1 uploader = (c1) this.target;
                uploader.c().i();
                uploader.k = new d1.W_2(uploader);
                d1.l_2 database = new d1.l_2(uploader);
                database.k();
                uploader.c = database;
                d1.g_2 config = uploader.K();
                d1.Z_2 source = uploader.a;
                J0.A_2.h(source);
                config.c = source;
                Q0_2 persistedState = new Q0_2(uploader);
                persistedState.k();
                uploader.i = persistedState;
                d1.b eventFilter = new d1.b(uploader);
                eventFilter.k();
                uploader.f = eventFilter;
                d1.N_2 sessionTracker = new d1.N_2(uploader, 1);
                sessionTracker.k();
                uploader.h = sessionTracker;
                X0_2 uploadScheduler = new X0_2(uploader);
                uploadScheduler.k();
                uploader.e = uploadScheduler;
                uploader.d = new d1.O_2(uploader);
                // A mismatch is only logged, and startup continues.
                if (uploader.q != uploader.r) {
                    d1.J_2 log = uploader.f();
                    Integer started = uploader.q;
                    Integer expected = uploader.r;
                    log.f.d("Not all upload components initialized", started, expected);
                }
                uploader.m = true;
                uploader.c().i();
                d1.l_2 storedDatabase = uploader.c;
                c1.I(storedDatabase);
                storedDatabase.P();
                // The first-open time is written only while its stored value is still 0.
                if (uploader.i.g.a() == 0L) {
                    d1.Q_2 firstOpen = uploader.i.g;
                    uploader.a().getClass();
                    firstOpen.b(System.currentTimeMillis());
                }
                uploader.D();
                return;
            }
            case 23: {
                f.e drawable = (f.e) this.target;
                drawable.a(true);
                drawable.invalidateSelf();
                return;
            }
            case 24:
                releaseWakeLock();
                return;
            case 25:
                cancelPending();
                return;
            case 26: {
                k.x0_2 view = (k.x0_2) this.target;
                view.m = null;
                view.drawableStateChanged();
                return;
            }
*/
            case 27: {
/* first-commit code kept out of the compile: it needs library internals with no public API
                ActionMenuView menuView = ((Toolbar) this.target).a;
                if (menuView != null) {
                    k.j_2 presenter = menuView.w;
                    if (presenter != null) {
                        presenter.l();
                    }
                }
                return;
            }
            case 28: {
                I1.f_2 settle = (I1.f_2) this.target;
                settle.c = false;
                BottomSheetBehavior behavior = (BottomSheetBehavior) settle.e;
                Q.e dragHelper = behavior.M;
                if (dragHelper != null && dragHelper.f()) {
                    settle.a(settle.b);
                } else if (behavior.L == 2) {
                    behavior.A(settle.b);
                }
*/
                ((Toolbar) this.target).showOverflowMenu();
                return;
            }
            default:
                ((WebviewFragment) this.target).controller.sendCommand("back");
                return;
        }
    }

    /**
     * Takes the pending value and resets the slot inside the lock, then dispatches it outside the
     * lock.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    private final void flushLiveData() {
        Object pending;
        synchronized (((androidx.lifecycle.y_2) this.target).a) {
            pending = ((androidx.lifecycle.y_2) this.target).f;
            ((androidx.lifecycle.y_2) this.target).f = androidx.lifecycle.y_2.k;
        }
        ((androidx.lifecycle.y_2) this.target).f(pending);
    }

*/
    /**
     * Acts only while b() reports true. After d(), it sets c to 1 and calls e() only if b() is
     * still true.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    private final void releaseWakeLock() {
        i1.a_2 wakeLock = (i1.a_2) this.target;
        synchronized (wakeLock.a) {
            if (wakeLock.b()) {
                Log.e("WakeLock", String.valueOf(wakeLock.j).concat(" ** IS FORCE-RELEASED ON TIMEOUT **"));
                wakeLock.d();
                if (!wakeLock.b()) {
                    return;
                }
                wakeLock.c = 1;
                wakeLock.e();
                return;
            }
        }
    }

*/
    /**
     * Nothing happens when no pending call is stored.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    private final void cancelPending() {
        synchronized (((j1.l_2) this.target).b) {
            j1.c_2 pending = (j1.c_2) ((j1.l_2) this.target).d;
            if (pending != null) {
                pending.e();
            }
        }
    }

*/
    /**
     * The arguments only pick a fixed taskId, and only target is stored.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    public DispatchRunnable(G0.l_2 client, G.i_2 target) {
        this.taskId = 6;
        this.target = target;
    }

    public DispatchRunnable(d1.O_2 target, boolean flag) {
        this.taskId = 20;
        this.target = target;
    }

    public DispatchRunnable(c1 target, B2.c_2 config) {
        this.taskId = 22;
        this.target = target;
    }
*/
}
