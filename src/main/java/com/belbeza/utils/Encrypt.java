package com.belbeza.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encrypt
{
    /** The SHA-1 hash of the text's UTF-8 bytes, as 40 lowercase hex digits. */
    public static String SHA1(String text) throws NoSuchAlgorithmException
    {
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash)
        {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
