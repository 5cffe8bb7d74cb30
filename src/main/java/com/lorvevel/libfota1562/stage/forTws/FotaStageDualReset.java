/*
 * Runs the detach-and-reset step twice at once: it builds a relay reset stage and a plain reset
 * stage on the shared manager, then starts them back to back.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_05_DetachReset;

public class FotaStageDualReset extends FotaStage {
    public FotaStageDualReset(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "DualReset";
    }

    @Override
    public void start() {
        FotaStage_05_DetachResetRelay detachResetRelay = new FotaStage_05_DetachResetRelay(mOtaMgr);
        FotaStage_05_DetachReset detachReset = new FotaStage_05_DetachReset(mOtaMgr);
        // The relay reset is started before the plain one, and neither stage is kept after
        // start().
        detachResetRelay.start();
        detachReset.start();
    }
}
