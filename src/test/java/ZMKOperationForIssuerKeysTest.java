/*
 * Tests ZMKOperationForIssuerKeys against fixed hex known answers. Three clear components, each
 * with its own check value, must form an AES or TDES zone master key, and keys wrapped under those
 * ZMKs must unwrap to known clear keys. Each test first asserts the exact bytes produced when
 * every check value matches. It then asserts that a wrong check value makes the call throw, with a
 * message naming the failing component or key type. One test runs the class's main method with
 * console output captured and inspects the printed text.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Known answers below were computed outside the class with openssl (enc -aes-256-ecb / -des-ede3-ecb -nopad,
 * mac -cipher AES-256-CBC CMAC) from the sample data shipped in ZMKOperationForIssuerKeys.
 */
class ZMKOperationForIssuerKeysTest {

    /**
     * Each component is 32 bytes as 64 hex digits; AESZMK below is the value the three must form,
     * compared as decoded bytes.
     */
    private static final String AESZMK_COMPONENT1 = "D8DEAC40F991543D5F1355CE7A43E4F1DDFFAC686758AAB47366B1E4B998FFC5";
    private static final String AESZMK_COMPONENT2 = "1A926A5946BDD4710A14FBD52A790063D26659A50B5CF4C5FA6222F935F4ECC5";
    private static final String AESZMK_COMPONENT3 = "0B7C3B4384BC9FF32B59308FD508CC7B183EDF4186C7A37D5BA0356B9EBB6989";
    private static final String AESZMK = "C930FD5A3B901FBF7E5E9E94853228E917A72A8CEAC3FD0CD2A4A67612D77A89";
    /**
     * Wrapped under AESZMK, this must unwrap to AESKEY below.
     */
    private static final String AESKEY_UNDER_AESZMK = "20AE373E21FCFA01B67F267FE3F561F07B965450E4E97205D1303170984D33D8";
    private static final String AESKEY = "7B4D80423D83C004203E716FB0E302C4112283CA882661E823320565D550DC7F";

    private static final String TDESZMK = "457C25A8DA5467F88A4351BF97610E1C5829E3621AF1972C";
    /**
     * Wrapped under TDESZMK, this unwraps to AESKEY_FROM_TDESZMK, not to AESKEY.
     */
    private static final String AESKEY_UNDER_TDESZMK = "2B261458CEAAB2294931BC1DF014E76C2C688B06202FDC10088E064370BE67CD";
    private static final String AESKEY_FROM_TDESZMK = "DADEB94B30C3D01D1BDCEB6F8523CF257B140DE76200DCAAF894F7AE90725A9E";
    /**
     * A 24-byte TDES key; TDESKEY_UNDER_TDESZMK is its form wrapped under TDESZMK.
     */
    private static final String TDESKEY = "0123456789ABCDEFFEDCBA987654321089ABCDEF01234567";
    private static final String TDESKEY_UNDER_TDESZMK = "59EA3CB9BC758487D4505B463CBD2298AC903DF9B947D29B";

    /**
     * Each component array is {hex value, check value}, which lets assertMismatches drive both the
     * AES and the TDES form methods through method references.
     */
    private interface ZMKFormer {
        byte[] form(String[] component1, String[] component2, String[] component3, String kcv) throws Exception;
    }

    /**
     * The call must throw some Exception whose message equals the expected text exactly; if
     * nothing is thrown, assertThrows fails the test.
     */
    private static void assertMismatch(String message, Executable executable) {
        assertEquals(message, assertThrows(Exception.class, executable).getMessage());
    }

    /** Spoils each component's check value in turn, then the whole ZMK's. */
    private static void assertMismatches(ZMKFormer former, String name, String[][] components, String kcv) {
        // Spoils one component per pass, so each pass can only fail on that component's check.
        for (int i = 0; i < 3; i++) {
            // The rows are cloned so the caller's arrays stay intact for the final whole-ZMK
            // check; a shallow clone per row is enough because only index 1 is replaced.
            String[][] spoiled = {components[0].clone(), components[1].clone(), components[2].clone()};
            // Component 2 gets an empty check value, covering empty input, while components 1 and
            // 3 get a wrong "000000".
            spoiled[i][1] = i == 1 ? "" : "000000";
            // The expected message counts from 1, so pass i = 0 expects "Component1".
            assertMismatch("KCV mismatched for " + name + " Component" + (i + 1),
                    () -> former.form(spoiled[0], spoiled[1], spoiled[2], kcv));
        }
        // All components are left correct and only the ZMK's check value is wrong, so only the
        // final check can fail.
        assertMismatch("KCV mismatched for " + name, () -> former.form(components[0], components[1], components[2], "000000"));
    }

    @Test
    void mainFormsShippedZmkThenRejectsShippedWrappedKey() throws Exception {
        // Keeps the real streams so the finally block can restore them even if main throws.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Both streams go to one buffer with autoflush, so output ordering is irrelevant to
            // the contains checks.
            System.setOut(new PrintStream(printed, true));
            System.setErr(new PrintStream(printed, true));
            ZMKOperationForIssuerKeys.main(new String[0]);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String text = printed.toString();
        assertTrue(text.contains("Clear AESZMK: " + AESZMK));
        // Same check value that formAESZMKFromClearComponents is given in its test.
        assertTrue(text.contains("AESZMK KCV: 7D92B0"));
        // 964C84 is the plain check value the shipped wrapped key must carry. Because main reports
        // a mismatch instead, the clear key line must never appear.
        assertTrue(text.contains("Calculated AESKey KCV: 964C84"));
        assertTrue(text.contains("KCV mismatched for AES"));
        assertFalse(text.contains("Clear AESKey:"));
    }

    @Test
    void formAESZMKFromClearComponentsChecksKCVs() throws Exception {
        // "7D92B0" is the whole ZMK's plain check value.
        String[][] components = {{AESZMK_COMPONENT1, "F6C311"}, {AESZMK_COMPONENT2, "F16D50"}, {AESZMK_COMPONENT3, "B30CF1"}};
        assertArrayEquals(Hex.decode(AESZMK),
                ZMKOperationForIssuerKeys.formAESZMKFromClearComponents(components[0], components[1], components[2], "7D92B0"));
        assertMismatches(ZMKOperationForIssuerKeys::formAESZMKFromClearComponents, "AESZMK", components, "7D92B0");
    }

    @Test
    void formAESZMKFromClearComponentsWithCMacKCVChecksCMacKCVs() throws Exception {
        // Same components as the plain test, with CMAC-based check values; the formed ZMK bytes
        // are identical.
        String[][] components = {{AESZMK_COMPONENT1, "DA3839"}, {AESZMK_COMPONENT2, "99FC40"}, {AESZMK_COMPONENT3, "F577D8"}};
        assertArrayEquals(Hex.decode(AESZMK),
                ZMKOperationForIssuerKeys.formAESZMKFromClearComponentsWithCMacKCV(components[0], components[1], components[2], "BBF44E"));
        assertMismatches(ZMKOperationForIssuerKeys::formAESZMKFromClearComponentsWithCMacKCV, "AESZMK", components, "BBF44E");
    }

    @Test
    void getClearAesKeyForAESZMKChecksKCV() throws Exception {
        assertArrayEquals(Hex.decode(AESKEY),
                ZMKOperationForIssuerKeys.getClearAesKeyForAESZMK(Hex.decode(AESZMK), new String[]{AESKEY_UNDER_AESZMK, "964C84"}));
        assertMismatch("KCV mismatched for AES",
                () -> ZMKOperationForIssuerKeys.getClearAesKeyForAESZMK(Hex.decode(AESZMK), new String[]{AESKEY_UNDER_AESZMK, "49B50E"}));
    }

    @Test
    void getClearAesKeyForAESZMKWithCMacKCVChecksCMacKCV() throws Exception {
        assertArrayEquals(Hex.decode(AESKEY),
                ZMKOperationForIssuerKeys.getClearAesKeyForAESZMKWithCMacKCV(Hex.decode(AESZMK), new String[]{AESKEY_UNDER_AESZMK, "B220C5"}));
        // Passing the plain check value to the CMAC variant must fail, so the two check-value
        // kinds are not interchangeable.
        assertMismatch("KCV mismatched for AES",
                () -> ZMKOperationForIssuerKeys.getClearAesKeyForAESZMKWithCMacKCV(Hex.decode(AESZMK), new String[]{AESKEY_UNDER_AESZMK, "964C84"}));
    }

    @Test
    void formTDesZMKFromClearComponentsChecksKCVs() throws Exception {
        // TDES components are 24 bytes, 48 hex digits each.
        String[][] components = {{"0B62A2469E64B507D07C26E515087A4C6D7FBC46D3F8DA6E", "CC8840"},
                {"DF687FC179DAF21037F25462B9DC460E2F403EA270F44C80", "E17429"},
                {"9176F82F3DEA20EF6DCD23383BB5325E1A166186B9FD01C2", "0643E9"}};
        assertArrayEquals(Hex.decode(TDESZMK),
                ZMKOperationForIssuerKeys.formTDesZMKFromClearComponents(components[0], components[1], components[2], "9F507B"));
        assertMismatches(ZMKOperationForIssuerKeys::formTDesZMKFromClearComponents, "TDESZMK", components, "9F507B");
    }

    @Test
    void getClearAesKeyForTDESZMKChecksCMacKCV() throws Exception {
        assertArrayEquals(Hex.decode(AESKEY_FROM_TDESZMK),
                ZMKOperationForIssuerKeys.getClearAesKeyForTDESZMK(Hex.decode(TDESZMK), new String[]{AESKEY_UNDER_TDESZMK, "FCC556"}));
        // The message names the wrapped key's type, AES, not the ZMK's type.
        assertMismatch("KCV mismatched for AES",
                () -> ZMKOperationForIssuerKeys.getClearAesKeyForTDESZMK(Hex.decode(TDESZMK), new String[]{AESKEY_UNDER_TDESZMK, "49B50E"}));
    }

    @Test
    void getClearTDesKeyForTDESZMKChecksKCV() throws Exception {
        assertArrayEquals(Hex.decode(TDESKEY),
                ZMKOperationForIssuerKeys.getClearTDesKeyForTDESZMK(Hex.decode(TDESZMK), new String[]{TDESKEY_UNDER_TDESZMK, "3FD539"}));
        // Here the message names TDES, matching the wrapped key type.
        assertMismatch("KCV mismatched for TDES",
                () -> ZMKOperationForIssuerKeys.getClearTDesKeyForTDESZMK(Hex.decode(TDESZMK), new String[]{TDESKEY_UNDER_TDESZMK, "000000"}));
    }
}
