/*
 * Encrypts and decrypts byte arrays with TEA. Each 8-byte block is read as two big-endian ints and
 * processed on its own. The four key words are read once in the constructor, so one instance
 * serves any number of calls.
 */
package com.ralsadex.lib;

/**
 * TEA block cipher (64-bit blocks, 128-bit key, 32 cycles) in ECB mode. The input is padded with
 * zero bytes to a multiple of 8; decrypt leaves that padding on the text.
 */
public class Tea {
    private static final int DELTA = 0x9E3779B9;
    private final int[] k = new int[4];

    /**
     * The key must have at least 16 bytes; only the first 16 are used.
     */
    public Tea(byte[] key) {
        for (int i = 0; i < 4; i++) {
            k[i] = readInt(key, i * 4);
        }
    }

    public byte[] encrypt(byte[] data) {
        // Rounds the length up to whole blocks: 13 bytes give 16, and the last 3 stay zero; 16
        // bytes stay 16.
        byte[] out = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, out, 0, data.length);
        for (int i = 0; i < out.length; i += 8) {
            int v0 = readInt(out, i), v1 = readInt(out, i + 4), sum = 0;
            for (int n = 0; n < 32; n++) {
                sum += DELTA;
                v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
            }
            writeInt(out, i, v0);
            writeInt(out, i + 4, v1);
        }
        return out;
    }

    public byte[] decrypt(byte[] data) {
        // Bytes beyond the last whole block are dropped, so 20 bytes decrypt as 16.
        byte[] out = new byte[data.length / 8 * 8];
        System.arraycopy(data, 0, out, 0, out.length);
        for (int i = 0; i < out.length; i += 8) {
            // Starts sum at its value after 32 encrypt rounds, in wrapping int arithmetic. It then
            // undoes the rounds in reverse order, v1 before v0.
            int v0 = readInt(out, i), v1 = readInt(out, i + 4), sum = DELTA * 32;
            for (int n = 0; n < 32; n++) {
                v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
                v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                sum -= DELTA;
            }
            writeInt(out, i, v0);
            writeInt(out, i + 4, v1);
        }
        return out;
    }

    private static int readInt(byte[] b, int i) {
        return ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
    }

    private static void writeInt(byte[] b, int i, int v) {
        b[i] = (byte) (v >>> 24);
        b[i + 1] = (byte) (v >>> 16);
        b[i + 2] = (byte) (v >>> 8);
        b[i + 3] = (byte) v;
    }
}
