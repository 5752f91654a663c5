package com.ralralio.common.store;

import android.view.View;

/**
 * Host of the category panel; CategorySelectListener calls dismiss after a choice or a close.
 */
public interface CategoryListener2 {

    void attach(View panel);
    void dismiss();

}
