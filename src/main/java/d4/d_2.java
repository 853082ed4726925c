/*
 * Static generic entry points that hold no state: each method hands its arguments, in the same
 * order, to one static method on another class and returns that call's result where there is one,
 * so all behaviour is decided by the callee.
 */
package d4;

public final class d_2 {
    public static final <T> b_2<T> a(b_2<? extends T> flow,
            q3.q_2<? super c_2<? super T>, ? super Throwable, ? super i3.d_2<? super f3.q_2>, ? extends Object> action) {
        return h_2.a(flow, action);
    }

    /**
     * Shares its target class h_2 with a; the caller's continuation is passed through untouched.
     */
    public static final <T> Object b(b_2<? extends T> flow, c_2<? super T> collector, i3.d_2<? super Throwable> continuation) {
        return h_2.b(flow, collector, continuation);
    }

    public static final <T> b_2<T> c(b_2<? extends T> flow,
            q3.p_2<? super T, ? super i3.d_2<? super Boolean>, ? extends Object> predicate) {
        return i_2.a(flow, predicate);
    }

    /**
     * Takes the collector before the flow, unlike the other methods, and keeps that order when
     * delegating.
     */
    public static final <T> Object d(c_2<? super T> collector, b_2<? extends T> flow, i3.d_2<? super f3.q_2> continuation) {
        return f_2.a(collector, flow, continuation);
    }

    /**
     * The only method with no result; it just forwards the collector.
     */
    public static final void e(c_2<?> collector) {
        g_2.a(collector);
    }

    public static final <T> Object f(b_2<? extends T> flow, i3.d_2<? super T> continuation) {
        return j_2.a(flow, continuation);
    }

    public static final <T> b_2<T> g(q3.p_2<? super c_2<? super T>, ? super i3.d_2<? super f3.q_2>, ? extends Object> block) {
        return e_2.a(block);
    }
}
