package com.ralralio.common.store;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One MD5 digest per thread for the cover cache keys; null when the platform has no MD5.
 */
final class DigestThreadLocal extends ThreadLocal<MessageDigest> {
    @Override
    protected final MessageDigest initialValue() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
