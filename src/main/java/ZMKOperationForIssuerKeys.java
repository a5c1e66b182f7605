import java.security.Key;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

class ZMKOperationForIssuerKeys {

    public enum ZMKKeyType {
        AESZMK,
        TDESZMK
    }

    static {
        // Registers the BouncyCastle provider once at class load; every Cipher.getInstance call
        // below asks for provider "BC" by name and would fail without it.
        Security.addProvider(new BouncyCastleProvider());
    }

    private static final String sAESZMK_KCV = "7D92B0";

        /**
         * Each array holds the hex component at index 0 and its expected KCV at index 1; the
         * methods below read both indexes.
         */
        private static final String[] sAESZMK_Component1_with_KCV = {"D8DEAC40F991543D5F1355CE7A43E4F1DDFFAC686758AAB47366B1E4B998FFC5", "F6C311"};

        private static final String[] sAESZMK_Component2_with_KCV = {"1A926A5946BDD4710A14FBD52A790063D26659A50B5CF4C5FA6222F935F4ECC5", "F16D50"};

        private static final String[] sAESZMK_Component3_with_KCV = {"0B7C3B4384BC9FF32B59308FD508CC7B183EDF4186C7A37D5BA0356B9EBB6989", "B30CF1"};

        private static final String[] sAESKeyUnderAESZMK_with_KCV = {"20A9AAEC2C3B2EEB4AC71D347DD9073C2B6BF8F4466764821C7A6B718B5FFD04", "49B50E"};

    private static final String sAESZMK_CMAC_KCV = "BBF44E";

        /**
         * Same component as the plain-KCV array above, paired with its CMAC-based check value
         * instead.
         */
        private static final String[] sAESZMK_Component1_with_CMAC_KCV = {"D8DEAC40F991543D5F1355CE7A43E4F1DDFFAC686758AAB47366B1E4B998FFC5", "DA3839"};

        private static final String[] sAESZMK_Component2_with_CMAC_KCV = {"1A926A5946BDD4710A14FBD52A790063D26659A50B5CF4C5FA6222F935F4ECC5", "99FC40"};

        private static final String[] sAESZMK_Component3_with_CMAC_KCV = {"0B7C3B4384BC9FF32B59308FD508CC7B183EDF4186C7A37D5BA0356B9EBB6989", "F577D8"};

        private static final String[] sAESKeyUnderAESZMK_with_CMAC_KCV = {"20A9AAEC2C3B2EEB4AC71D347DD9073C2B6BF8F4466764821C7A6B718B5FFD04", "1BA93B"};

    private static final String sTDESZMK_KCV = "9F507B";

        private static final String[] sTDESZMK_Component1_with_KCV = {"0B62A2469E64B507D07C26E515087A4C6D7FBC46D3F8DA6E", "CC8840"};

        private static final String[] sTDESZMK_Component2_with_KCV = {"DF687FC179DAF21037F25462B9DC460E2F403EA270F44C80", "E17429"};

        private static final String[] sTDESZMK_Component3_with_KCV = {"9176F82F3DEA20EF6DCD23383BB5325E1A166186B9FD01C2", "0643E9"};

        /**
         * The check value at index 1 is a CMAC KCV, matching the check done in
         * getClearAesKeyForTDESZMK.
         */
        private static final String[] sAESKeyUnderTDESZMK_with_KCV = {"2B243F1986B24BED531E5C8897C5CB1BF41B47921D529A1AE9D4A3BD870EDB29", "49B50E"};

    /**
     * The entry point of application.
     *
     * @param args the input arguments
     */
    public static void main(String[] args) throws Exception {
        byte[] bAESKey = null;
    	try {
        	// The key type is fixed here, so only the AES ZMK path runs; the TDES branch is
        	// reached only if this value is changed.
        	ZMKKeyType zmkKeyType = ZMKKeyType.AESZMK;
            if (zmkKeyType.equals(ZMKKeyType.AESZMK)) {
                System.out.println("************** AES KEY **************");
                //Case 1 : KCV Type  - ZMK != CMAC <> Clear AES Key Under ZMK != CMAC <> Clear AES Key
                byte[] bAESZMK = formAESZMKFromClearComponents(sAESZMK_Component1_with_KCV, sAESZMK_Component2_with_KCV, sAESZMK_Component3_with_KCV, sAESZMK_KCV);
                //Case 1.1 : KCV Type - Clear AESKey Under AESZMK KCV != CMAC
                bAESKey = getClearAesKeyForAESZMK(bAESZMK, sAESKeyUnderAESZMK_with_KCV);
            } else if (zmkKeyType.equals(ZMKKeyType.TDESZMK)) {
                System.out.println("************** TDES KEY **************");
                byte[] bTDESZMK = formTDesZMKFromClearComponents(sTDESZMK_Component1_with_KCV, sTDESZMK_Component2_with_KCV, sTDESZMK_Component3_with_KCV, sTDESZMK_KCV);
                bAESKey = getClearAesKeyForTDESZMK(bTDESZMK, sAESKeyUnderTDESZMK_with_KCV);
            }
            // If neither branch assigns bAESKey it stays null and Hex.encode fails, which the
            // catch below reports as a stack trace.
            System.out.println("Clear AESKey: " + new String(Hex.encode(bAESKey)).toUpperCase());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Convert AES ZMK in clear text  from three different components
     * returns byte[]
     *
     * @param AESZMK_Component1 String[] containing ZMK Component 1 and its KCV
     * @param AESZMK_Component2 String[] containing ZMK Component 2 and its KCV
     * @param AESZMK_Component3 String[] containing ZMK Component 3 and its KCV
     * @param AESZMK_KCV        AESZMK KCV (not CMAC KCV)
     * @return byte[] bAESZMK
     * @throws Exception if any error occurs while performing KCV check
     */
    public static byte[] formAESZMKFromClearComponents(String[] AESZMK_Component1, String[] AESZMK_Component2, String[] AESZMK_Component3, String AESZMK_KCV) throws Exception {
        System.out.println("AESZMK Component1: " + Arrays.toString(AESZMK_Component1));
        byte[] bAESZMK_component1 = Hex.decode(AESZMK_Component1[0]);
        //KCV check for ZMK1
        if (!AESZMK_Component1[1].equals(calculateAesKCV(bAESZMK_component1))) {
            throw new Exception("KCV mismatched for AESZMK Component1");
        }
        System.out.println("AESZMK Component2: " + Arrays.toString(AESZMK_Component2));
        byte[] bAESZMK_component2 = Hex.decode(AESZMK_Component2[0]);
        if (!AESZMK_Component2[1].equals(calculateAesKCV(bAESZMK_component2))) {
            throw new Exception("KCV mismatched for AESZMK Component2");
        }
        System.out.println("AESZMK Component3: " + Arrays.toString(AESZMK_Component3));
        byte[] bAESZMK_component3 = Hex.decode(AESZMK_Component3[0]);
        if (!AESZMK_Component3[1].equals(calculateAesKCV(bAESZMK_component3))) {
            throw new Exception("KCV mismatched for AESZMK Component3");
        }
        // Component order does not matter since XOR is commutative, but all three must have the
        // same length as the key being formed.
        byte[] bAESZMK = xor(bAESZMK_component1, bAESZMK_component2, bAESZMK_component3);
        System.out.println("Clear AESZMK: " + new String(Hex.encode(bAESZMK)).toUpperCase());
        //KCV check for AESZMK
        String kcv = calculateAesKCV(bAESZMK);
        System.out.println("AESZMK KCV: " + kcv);
        // Compares the expected KCV exactly against uppercase hex, so an expected value given in
        // lowercase never matches.
        if (!AESZMK_KCV.equals(kcv)) {
            throw new Exception("KCV mismatched for AESZMK");
        }
        return bAESZMK;
    }

    /**
     * Convert AES ZMK in clear text  from three different components
     * returns byte[]
     *
     * @param AESZMK_Component1 String[] containing ZMK Component 1 and its KCV
     * @param AESZMK_Component2 String[] containing ZMK Component 2 and its KCV
     * @param AESZMK_Component3 String[] containing ZMK Component 3 and its KCV
     * @param AESZMK_KCV        AESZMK CMAC KCV (not KCV)
     * @return byte[] bAESZMK
     * @throws Exception if any error occurs while performing KCV check
     */
    public static byte[] formAESZMKFromClearComponentsWithCMacKCV(String[] AESZMK_Component1, String[] AESZMK_Component2, String[] AESZMK_Component3, String AESZMK_KCV) throws Exception {
        System.out.println("AESZMK Component1: " + Arrays.toString(AESZMK_Component1));
        byte[] bAESZMK_component1 = Hex.decode(AESZMK_Component1[0]);
        //KCV check for ZMK1
        if (!AESZMK_Component1[1].equals(calculateAesCMacKCV(bAESZMK_component1))) {
            throw new Exception("KCV mismatched for AESZMK Component1");
        }
        System.out.println("AESZMK Component2: " + Arrays.toString(AESZMK_Component2));
        byte[] bAESZMK_component2 = Hex.decode(AESZMK_Component2[0]);
        if (!AESZMK_Component2[1].equals(calculateAesCMacKCV(bAESZMK_component2))) {
            throw new Exception("KCV mismatched for AESZMK Component2");
        }
        System.out.println("AESZMK Component3: " + Arrays.toString(AESZMK_Component3));
        byte[] bAESZMK_component3 = Hex.decode(AESZMK_Component3[0]);
        if (!AESZMK_Component3[1].equals(calculateAesCMacKCV(bAESZMK_component3))) {
            throw new Exception("KCV mismatched for AESZMK Component3");
        }
        byte[] bAESZMK = xor(bAESZMK_component1, bAESZMK_component2, bAESZMK_component3);
        System.out.println("Clear AESZMK: " + new String(Hex.encode(bAESZMK)).toUpperCase());
        //KCV check for AESZMK
        String cmacKCV = calculateAesCMacKCV(bAESZMK);
        System.out.println("AESZMK KCV: " + cmacKCV);
        if (!AESZMK_KCV.equals(cmacKCV)) {
            throw new Exception("KCV mismatched for AESZMK");
        }
        return bAESZMK;
    }

    /**
     * decrypt AES key using AES ZMK
     * returns byte[]
     *
     * @param bAESZMK         byte[] containing Clear AESZMK
     * @param AESKeyUnderAESZMK String[] containing AES Key encrypted under ZMK and its KCV
     * @return byte[] bAESKey
     * @throws Exception if any error occurs while performing KCV check
     */
    public static byte[] getClearAesKeyForAESZMK(byte[] bAESZMK, String[] AESKeyUnderAESZMK) throws Exception {
        System.out.println("AESKey Under AESZMK: " + Arrays.toString(AESKeyUnderAESZMK));
        byte[] bAESKey = aesDecrypt(bAESZMK, Hex.decode(AESKeyUnderAESZMK[0]));
        String calcAESKeyKCV = calculateAesKCV(bAESKey);
        // A mismatch here means either the wrong ZMK or a corrupted encrypted key; nothing is
        // returned in that case.
        if (!AESKeyUnderAESZMK[1].equals(calcAESKeyKCV)) {
            System.out.println("Calculated AESKey KCV: " + calcAESKeyKCV);
            throw new Exception("KCV mismatched for AES");
        }
        return bAESKey;
    }

    /**
     * decrypt AES key using AES ZMK
     * returns byte[]
     *
     * @param bAESZMK         byte[] containing Clear AESZMK
     * @param AESKeyUnderAESZMK String[] containing AES Key encrypted under ZMK and its CMAC KCV
     * @return byte[] bAESKey
     * @throws Exception if any error occurs while performing KCV check
     */
    public static byte[] getClearAesKeyForAESZMKWithCMacKCV(byte[] bAESZMK, String[] AESKeyUnderAESZMK) throws Exception {
        System.out.println("AESKey Under AESZMK: " + Arrays.toString(AESKeyUnderAESZMK));
        byte[] bAESKey = aesDecrypt(bAESZMK, Hex.decode(AESKeyUnderAESZMK[0]));
        String calcAESKeyKCV = calculateAesCMacKCV(bAESKey);
        if (!AESKeyUnderAESZMK[1].equals(calcAESKeyKCV)) {
            System.out.println("Calculated AESKey KCV: " + calcAESKeyKCV);
            throw new Exception("KCV mismatched for AES");
        }
        return bAESKey;
    }

    /**
     * Convert TDES ZMK in clear text  from three different components
     * returns byte[]
     *
     * @param TDESZMK_Component1 String[] containing TDES ZMK Component 1 and its KCV
     * @param TDESZMK_Component2 String[] containing TDES ZMK Component 2 and its KCV
     * @param TDESZMK_Component3 String[] containing TDES ZMK Component 3 and its KCV
     * @param TDESZMK_KCV        TDESZMK KCV (not CMAC KCV)
     * @return byte[] bTDESZMK
     * @throws Exception if any error occurs while performing KCV check
     */
    public static byte[] formTDesZMKFromClearComponents(String[] TDESZMK_Component1, String[] TDESZMK_Component2, String[] TDESZMK_Component3, String TDESZMK_KCV) throws Exception {
        System.out.println("TDESZMK Component1: " + Arrays.toString(TDESZMK_Component1));
        byte[] bTDESZMK_component1 = Hex.decode(TDESZMK_Component1[0]);
        //KCV check for TDESZMK1
        if (!TDESZMK_Component1[1].equals(calculateTDesKCV(bTDESZMK_component1))) {
            throw new Exception("KCV mismatched for TDESZMK Component1");
        }
        System.out.println("TDESZMK Component2: " + Arrays.toString(TDESZMK_Component2));
        byte[] bTDESZMK_component2 = Hex.decode(TDESZMK_Component2[0]);
        if (!TDESZMK_Component2[1].equals(calculateTDesKCV(bTDESZMK_component2))) {
            throw new Exception("KCV mismatched for TDESZMK Component2");
        }
        System.out.println("TDESZMK Component3: " + Arrays.toString(TDESZMK_Component3));
        byte[] bTDESZMK_component3 = Hex.decode(TDESZMK_Component3[0]);
        if (!TDESZMK_Component3[1].equals(calculateTDesKCV(bTDESZMK_component3))) {
            throw new Exception("KCV mismatched for TDESZMK Component3");
        }
        byte[] bTDESZMK = xor(bTDESZMK_component1, bTDESZMK_component2, bTDESZMK_component3);
        //KCV check for TDESZMK
        String calcTDESKeyKCV = calculateTDesKCV(bTDESZMK);
        System.out.println("Clear TDESZMK: " + new String(Hex.encode(bTDESZMK)).toUpperCase());
        System.out.println("TDESZMK KCV: " + calcTDESKeyKCV);
        if (!TDESZMK_KCV.equals(calcTDESKeyKCV)) {
            throw new Exception("KCV mismatched for TDESZMK");
        }
        return bTDESZMK;
    }

    /**
     * Decrypt AES key using ZMK of TDES Type
     * returns byte[]
     *
     * @param bTDESZMK           byte[] containing Clear TDES ZMK
     * @param AESKeyUnderTDESZMK String[] containing AES encrypted under ZMK and its CMAC KCV (not KCV)
     * @return byte[] bAESKey
     * @throws Exception if any error occurs while performing KCV check
     */
    public static byte[] getClearAesKeyForTDESZMK(byte[] bTDESZMK, String[] AESKeyUnderTDESZMK) throws Exception {
        System.out.println("AESKey Under TDESZMK: " + Arrays.toString(AESKeyUnderTDESZMK));
        byte[] bAESKey = tdesDecrypt(bTDESZMK, Hex.decode(AESKeyUnderTDESZMK[0]));
        //KCV check for AES Key
        String calcAESKeyKCV = calculateAesCMacKCV(bAESKey);
        if (!AESKeyUnderTDESZMK[1].equals(calcAESKeyKCV)) {
            System.out.println("Calculated AESKey KCV: " + calcAESKeyKCV);
            throw new Exception("KCV mismatched for AES");
        }
        return bAESKey;
    }

    /**
     * Decrypt TDES key using ZMK of TDES Type
     * returns byte[]
     *
     * @param bTDESZMK           byte[] containing Clear TDES ZMK
     * @param TDESKeyUnderTDESZMK String[] containing TDES Key encrypted under ZMK and its KCV
     * @return byte[] bTDESKey
     * @throws Exception if any error occurs while performing KCV check
     */
    public static byte[] getClearTDesKeyForTDESZMK(byte[] bTDESZMK, String[] TDESKeyUnderTDESZMK) throws Exception {
        System.out.println("TDESKey Under TDESZMK: " + Arrays.toString(TDESKeyUnderTDESZMK));
        // Only the KCV is verified; the key bytes are returned as decrypted, with no check of DES
        // parity bits.
        byte[] bTDESKey = tdesDecrypt(bTDESZMK, Hex.decode(TDESKeyUnderTDESZMK[0]));
        //KCV check for TDES Key
        String calcTDESKeyKCV = calculateTDesKCV(bTDESKey);
        if (!TDESKeyUnderTDESZMK[1].equals(calcTDESKeyKCV)) {
            System.out.println("Calculated TDESKey KCV: " + calcTDESKeyKCV);
            throw new Exception("KCV mismatched for TDES");
        }
        return bTDESKey;
    }

    /**
     * Combines three components byte by byte: out[i] = c1[i] ^ c2[i] ^ c3[i]. Output length
     * follows the first component; a shorter second or third component throws
     * ArrayIndexOutOfBoundsException, and extra bytes in a longer one are ignored.
     */
    private static byte[] xor(byte[] bComponent1, byte[] bComponent2, byte[] bComponent3) {
        byte[] out = new byte[bComponent1.length];
        for (int i = 0; i < bComponent1.length; i++)
            out[i] = (byte) (bComponent1[i] ^ bComponent2[i] ^ bComponent3[i]);
        return out;
    }

    private static String calculateAesKCV(byte[] bAesKey) throws Exception {
        Key AESKey = new SecretKeySpec(bAesKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, AESKey, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        // The KCV is the first 3 bytes (6 hex chars) of one block of zero bytes encrypted under
        // the key with a zero IV. With PKCS7 padding, a 16-byte input gains a full padding block,
        // so the output is 32 bytes, but only the first block reaches the KCV, and with a zero IV
        // that block equals a plain AES encryption of zeros.
        return new String(Hex.encode(cipher.doFinal(new byte[cipher.getBlockSize()]))).toUpperCase().substring(0, 6);
    }

    /**
     * CMAC-based check value: AES-CMAC over one 16-byte block of zeros, truncated to 6 uppercase
     * hex chars. For the same key it differs from calculateAesKCV, so a stored check value must be
     * compared with the method of the matching type.
     */
    private static String calculateAesCMacKCV(byte[] bAesKey) throws Exception {
        CipherParameters params = new KeyParameter(bAesKey);
        BlockCipher aes = new AESEngine();
        byte[] result = new byte[aes.getBlockSize()];
        CMac mac = new CMac(aes);
        mac.init(params);
        mac.update(new byte[aes.getBlockSize()], 0, aes.getBlockSize());
        mac.doFinal(result, 0);

        return new String(Hex.encode(result)).toUpperCase().substring(0, 6);
    }

    /**
     * Encrypts one 8-byte block of zeros under the triple-DES key in ECB mode and keeps the first
     * 3 bytes as 6 uppercase hex chars. The key must be 16 or 24 bytes, as DESede accepts, or init
     * throws.
     */
    private static String calculateTDesKCV(byte[] bDesKey) throws Exception {
        Key TDESKey = new SecretKeySpec(bDesKey, "DESede");
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, TDESKey);
        return new String(Hex.encode(cipher.doFinal(new byte[cipher.getBlockSize()]))).toUpperCase().substring(0, 6);
    }

    /**
     * ECB with no padding: the encrypted data must be a whole number of 16-byte blocks, or doFinal
     * throws. A 32-byte input yields a 32-byte key.
     */
    private static byte[] aesDecrypt(byte[] bKey, byte[] bData) throws Exception {
        Key aesKey = new SecretKeySpec(bKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, aesKey);
        return cipher.doFinal(bData);
    }

    /**
     * ECB with no padding: the encrypted data must be a whole number of 8-byte blocks, or doFinal
     * throws.
     */
    private static byte[] tdesDecrypt(byte[] bKey, byte[] bData) throws Exception {
        Key tdesKey = new SecretKeySpec(bKey, "DESede");
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, tdesKey);
        return cipher.doFinal(bData);
    }
}
