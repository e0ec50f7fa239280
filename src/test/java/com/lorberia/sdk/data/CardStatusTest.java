/*
 * Checks CardStatus name rules for each card format. FAT32 refuses colons, question marks, pipes,
 * a trailing dot or space, and "..". HFS accepts "?" and a trailing dot but still refuses a colon.
 * The fixer rewrites a name FAT32 refuses and leaves unchanged a name HFS accepts.
 */
package com.lorberia.sdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lorberia.sdk.WearableConstants;

/** The name rules the rename, move, create-folder and upload paths apply for the card's format. */
public class CardStatusTest {

	@Test
	public void namesFatRefusesAreAllowedWhereTheFormatAllowsThem() {
		int fat = WearableConstants.CARD_FORMAT_FAT32;
		int hfs = WearableConstants.CARD_FORMAT_HFS;
		assertTrue(CardStatus.isValidNameForFormat("Holiday 2024.jpg", fat));
		for (String bad : new String[] { "a:b", "what?", "pipe|", "trailing.", "trailing ", ".." }) {
			assertFalse(bad, CardStatus.isValidNameForFormat(bad, fat));
		}
		assertTrue(CardStatus.isValidNameForFormat("what?", hfs));
		assertTrue(CardStatus.isValidNameForFormat("trailing.", hfs));
		assertFalse(CardStatus.isValidNameForFormat("a:b", hfs));
		// This check takes no format and refuses "*".
		assertFalse(CardStatus.isValidLocalName("a*b"));
		// Five characters go in and four come out, so the fix is not a one-for-one swap of bad
		// characters.
		assertEquals("a_b_", CardStatus.fixFileNameForFormat("a:b?.", fat));
		assertEquals("a?b", CardStatus.fixFileNameForFormat("a?b", hfs));
	}
}
