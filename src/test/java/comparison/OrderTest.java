/*
 * Checks that NaturalOrder sorts ascending, that its reversed() sorts descending, and that
 * ReverseOrder.reversed() returns the same NaturalOrder instance. It also checks that EmptyContext
 * acts as an empty coroutine context: removing a key or adding itself returns the same instance,
 * fold returns the initial value, and get returns null.
 */
package comparison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import coroutines.EmptyContext;

public class OrderTest {
    @Test
    public void naturalAndReverseOrdersSortAndSwap() {
        List<String> l = new ArrayList<>(Arrays.asList("b", "c", "a"));
        l.sort(NaturalOrder.INSTANCE);
        assertEquals(Arrays.asList("a", "b", "c"), l);
        l.sort(NaturalOrder.INSTANCE.reversed());
        assertEquals(Arrays.asList("c", "b", "a"), l);
        assertSame(NaturalOrder.INSTANCE, ReverseOrder.INSTANCE.reversed());
        assertSame(EmptyContext.INSTANCE, EmptyContext.INSTANCE.minusKey(kotlin.coroutines.ContinuationInterceptor.Key));
        assertSame(EmptyContext.INSTANCE, EmptyContext.INSTANCE.plus(EmptyContext.INSTANCE));
        assertEquals("x", EmptyContext.INSTANCE.fold("x", (a, e) -> "y"));
        assertEquals(null, EmptyContext.INSTANCE.get(kotlin.coroutines.ContinuationInterceptor.Key));
    }
}
