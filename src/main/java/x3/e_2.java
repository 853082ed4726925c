/*
 * Static facade whose four methods each forward their arguments unchanged to a static method of
 * f_2, h_2 or j_2, adding no logic.
 */
package x3;

import java.util.Iterator;
import java.util.List;

import q3.l_2;
import q3.p_2;

public final class e_2 extends j_2 {

    public static b_2 b(p_2 iterable) {
        return f_2.b(iterable);
    }

    public static b_2 c(Iterator iterator) {
        return h_2.c(iterator);
    }

    public static b_2 e(b_2 sequence, l_2 transformation) {
        return j_2.e(sequence, transformation);
    }

    public static List f(b_2 sequence) {
        return j_2.f(sequence);
    }
}
