/*
 * Covers the rules that other screens rely on. ID's hex text is checked for its group order and
 * for round-tripping back to bytes. Utils' e-mail and phone checks are given accepted and refused
 * samples. The strength label that SetupActivity shows is checked per sample password. The
 * strength test reads StrengthBar's private text field by reflection, as the bar exposes no getter
 * for it.
 */
package co.talravio.DataVaultPasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The rules the jobs rest on: ID's hex form, e-mail and phone checks, password strength. */
public class RulesTest extends AppTestCase {

	@Test
	public void idHexFormSwapsTheFirstGroupsAndRoundTrips() {
		byte[] bytes = new byte[16];
		for (int i = 0; i < 16; i++)
			bytes[i] = (byte) (0xf0 + i);
		String hex = new ID(bytes.clone()).toHexString();
		// The first four bytes come out reversed, the next two pairs are each swapped, and the
		// last eight keep their order.
		assertEquals("f3f2f1f0-f5f4-f7f6-f8f9-fafbfcfdfeff", hex);
		// Parsing the hex restores the original byte order.
		assertTrue(Arrays.equals(bytes, new ID(hex).getByteArray()));
		// The int constructor puts 21, which is 0x15, in the first group and zeros everywhere
		// else.
		assertEquals("00000015-0000-0000-0000-000000000000", new ID(21).toHexString());
	}

	@Test
	public void emailAndPhoneChecks() {
		// Surrounding spaces are accepted, and a two-letter ending such as "cd" passes, while "c"
		// and "museum" are refused below.
		for (String good : new String[] {"john.doe@mail.example.com", "a@b.cd", " x@y.info "})
			assertTrue(good, Utils.isEmailValid(good));
		for (String bad : new String[] {"john@", "@mail.com", "jo hn@mail.com", "a@b@mail.com", ".john@mail.com",
				"john.@mail.com", "john@mail..com", "john@.mail.com", "john@mail.c", "john@mail.museum", "john@mailcom"})
			assertFalse(bad, Utils.isEmailValid(bad));
		// Five digits is the shortest accepted, with "1234" refused. Brackets, '+', '-', 'w', 'p'
		// and '#' pass, but other letters and '.' do not.
		for (String good : new String[] {"+1 (555) 123-4567", "12345", "555w12p3#"})
			assertTrue(good, Utils.isPhoneValid(good));
		for (String bad : new String[] {"1234", "555-CALL", "12.345"})
			assertFalse(bad, Utils.isPhoneValid(bad));
	}

	@Test
	public void strengthVerdictsOnTheSetupScreen() {
		SetupActivity setup = follow(launch(), SetupActivity.class);
		StrengthBar bar = setup.findViewById(R.id.prog);
		// Length alone is not enough: 16 lowercase letters are weak, and 13 characters without
		// lowercase are weak. With mixed classes, 7 characters are weak, 8 to 12 are good and 13
		// are strong.
		Object[][] verdicts = {{"abcdefghijklmnop", R.string.weak_strength}, {"Abcdef1", R.string.weak_strength},
				{"Abcdefg1", R.string.good_strength}, {"Abcdefghij1!", R.string.good_strength},
				{"Abcdefghijk1!", R.string.strong_strength}, {"ABCDEFGHIJK1!", R.string.weak_strength}};
		for (Object[] v : verdicts) {
			type(setup, R.id.pwd1, (String) v[0]);
			// Each typed password replaces the previous one, and the bar's label is compared with
			// the expected string resource.
			assertEquals((String) v[0], setup.getString((Integer) v[1]), ReflectionHelpers.getField(bar, "text"));
		}
	}
}
