/*
 * Stores the entry of values at the picked index into knob.bindings at the owner's slot, since the
 * picked index counts into displayNames. It then reruns the row's hint refresh and, once it is
 * set, the whole-dialog refresh.
 */
package com.lanvevio.jiplus;

import android.content.DialogInterface;

class ActionPickSelectListener implements DialogInterface.OnClickListener {
    final ActionPickClickListener owner;

    ActionPickSelectListener(ActionPickClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.knob.bindings[owner.index] = (String) owner.values.get(which);
        owner.refresher.run();
        if (owner.refreshHolder[0] != null) owner.refreshHolder[0].run();
    }

}
