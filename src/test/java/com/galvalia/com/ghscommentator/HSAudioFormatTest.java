/*
 * Checks that HSAudioFormat.compress shrinks the 4000 PCM bytes of CommentaryTest's Swedish tone
 * and that uncompress restores them byte for byte.
 */
package com.galvalia.com.ghscommentator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HSAudioFormatTest {

	@Test
	public void packedAudioUnpacksToTheSameBytesAndBrokenDataToNull() {
		byte[] pcm = Arrays.copyOfRange(CommentaryTest.SWEDISH, 44, CommentaryTest.SWEDISH.length);
		byte[] packed = HSAudioFormat.compress(pcm);
		assertTrue(packed.length < pcm.length);
		assertArrayEquals(pcm, HSAudioFormat.uncompress(packed));
		// A packed array cut to half its length must unpack to null.
		assertNull(HSAudioFormat.uncompress(Arrays.copyOf(packed, packed.length / 2)));
	}
}
