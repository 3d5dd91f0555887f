/*
 * Encodes bytes as letter pairs under a 16-byte key and decodes them back. Each pair holds one
 * value, high nibble as 'A'–'P' and low nibble as 'a'–'p'. The first pair is a random seed and
 * each later value chains from the previous one, so decoding needs only the key.
 */
package com.welteren.pushcore;

import java.util.Arrays;
import java.util.Random;

public class WiPN_StringEncDec
{
    public int iPN_StringEnc(byte[] streRandomKey, byte[] pInputBuf, byte[] OutputBuf, int iOutBufLen)
    {
        String s = new String(pInputBuf);
        int sumKey[] = new int[17];
        // Output needs 2n+2 bytes for n input bytes; the check asks for 2n+3, e.g. 13 for five
        // bytes.
        if (iOutBufLen < 2 * pInputBuf.length + 3) {
            return -1;
        }
        for (int i = 0; i < 16; i++)
        {
            sumKey[i] = streRandomKey[i];
        }

        Random rnd = new Random();
        rnd.setSeed(System.currentTimeMillis());
        int iEncryKey = (rnd.nextInt() & 0x7fffffff) % 256;

        Arrays.fill(OutputBuf, (byte)0);
        OutputBuf[0] = (byte)(((iEncryKey & 0xf0)>>4)+65);
        OutputBuf[1] = (byte)((iEncryKey & 0x0f)+97);
        for (int i = 0; i < pInputBuf.length; i++) {
            // Seed 60 gives the first pair 'D','m'; each value chains from the previous one and a
            // key byte that value selects.
            iEncryKey = iEncryKey ^ sumKey[(i + (iEncryKey % 23 * iEncryKey)) % 16] ^ pInputBuf[i];
            OutputBuf[2 + 2 * i] = (byte)(((iEncryKey & 0xf0)>>4)+65);
            OutputBuf[3 + 2 * i] = (byte)((iEncryKey & 0x0f)+97);

        }
        s = new String(OutputBuf);
        return 0;
    }

    public int iPN_StringDnc(byte[] streRandomKey, byte[] pInputBuf, byte[] OutputBuf, int iOutBufLen)
    {
        String s = new String(pInputBuf);
        int sumKey[] = new int[17];
        int inputLen = 0;
        for (int i = 0; i < pInputBuf.length; i++) {
            // Length stops at the first zero byte and must be even.
            if (pInputBuf[i] != 0) {
                inputLen ++;
            } else {
                break;
            }
        }
        if ((iOutBufLen < inputLen / 2) ||
                (inputLen % 2 == 1))
        {
            return -1;
        }

        for (int i = 0; i < 16; i++)
        {
            sumKey[i] = streRandomKey[i];
        }

        Arrays.fill(OutputBuf, (byte)0);
        int iEncryKey = ((pInputBuf[0] - 65) << 4) + pInputBuf[1] -97;
        for (int i = 0; i < inputLen / 2- 1; i++) {
            int iCode = ((pInputBuf[2 + 2 * i] - 65) << 4) + pInputBuf[3 + 2 * i] -97;
            OutputBuf[i] = (byte)(iEncryKey ^ (sumKey[(i + (iEncryKey % 23 * iEncryKey)) % 16]) ^ iCode);
            // Bytes are signed, so anything below 32, including values 128–255, fails with -1.
            if (OutputBuf[i] > 127 || OutputBuf[i] < 32) {
                return -1;
            }
            iEncryKey = iCode;
        }
        s = new String(OutputBuf);
        return 0;
    }


}
