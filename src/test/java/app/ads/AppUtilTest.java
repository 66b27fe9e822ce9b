package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

import app.util.ObjectUtils;
import app.util.Preconditions;

/** app.util: null-safe equality, hashing and the null check. */
public class AppUtilTest {

    @Test
    public void equalIsNullSafeAndHashAllFollowsArraysHashCode() {
        assertTrue(ObjectUtils.equal(null, null));
        assertFalse(ObjectUtils.equal("a", null));
        assertFalse(ObjectUtils.equal(null, "a"));
        assertTrue(ObjectUtils.equal("a", new String("a")));
        assertEquals(Arrays.hashCode(new Object[]{"a", 1, null}), ObjectUtils.hashAll("a", 1, null));
    }

    @Test
    public void checkNotNullReturnsTheReferenceOrThrowsWithTheMessage() {
        Object o = new Object();
        assertSame(o, Preconditions.checkNotNull(o, "unused"));
        assertEquals("listener", assertThrows(NullPointerException.class, () -> Preconditions.checkNotNull(null, "listener")).getMessage());
        assertEquals("null", assertThrows(NullPointerException.class, () -> Preconditions.checkNotNull(null, null)).getMessage());
    }
}
