package com.ralralio.common.store;

import android.view.View;

/**
 * Host of the category panel; CategorySelectListener calls dismissPopover after a choice or a close.
 */
public interface CategoryListener2 {

    void showPopover(View panel);
    void dismissPopover();

}
