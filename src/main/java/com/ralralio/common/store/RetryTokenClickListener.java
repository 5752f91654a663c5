/*
 * Pressing OK on the invalid-token alert reopens the token entry dialog on the same activity,
 * where onShow pre-fills the token the user last typed.
 */
package com.ralralio.common.store;

import android.content.DialogInterface;

final class RetryTokenClickListener implements DialogInterface.OnClickListener {
   final TokenValidateCallback owner;
   
   RetryTokenClickListener(TokenValidateCallback aOwner) {
      owner = aOwner;
   }
   
   @Override
   public void onClick(DialogInterface dialog, int which) {
      owner.owner.show(owner.owner.activity);
   }
}
