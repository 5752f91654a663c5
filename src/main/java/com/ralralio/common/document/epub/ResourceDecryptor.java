package com.ralralio.common.document.epub;

import com.ralralio.common.utility.Crypto;
import com.ralralio.common.utility.FileTransformer;

import java.io.File;
import java.util.HashSet;

/**
 * Decrypts the book files that encryption.xml lists, with the key from the book's access data.
 * Paths are relative to basePath, the book directory; other files pass unchanged.
 */
final class ResourceDecryptor implements FileTransformer {
    final byte[] key;
    String basePath;
    final HashSet<String> encryptedPaths = new HashSet<String>();

    ResourceDecryptor(byte[] key) {
        this.key = key;
    }

    @Override
    public final byte[] transform(File file, byte[] oldData) {
        String path = file.getAbsolutePath();
        if (basePath != null && path.startsWith(basePath + File.separator))
            path = path.substring(basePath.length() + 1);
        return encryptedPaths.contains(path) ? Crypto.decryptWithKey(oldData, key) : oldData;
    }
}
