package com.ralralio.common.media;

import android.net.Uri;

public interface UriDecrypter {
 /** Decrypt a secure Bundle URI from an encrypted document
  *
  * @param   bundleUri  A secure URI pointing to an encrypted Bundle within an encrypted document
  * @return  URI pointing to the Bundle in decrypted form
  */
 Uri resolve(Uri bundleUri);
}
