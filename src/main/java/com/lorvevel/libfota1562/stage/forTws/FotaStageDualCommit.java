/*
 * Runs the commit step twice at once: it builds a relay commit stage and a plain commit stage on
 * the shared manager, then starts them back to back.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_05_Commit;

public class FotaStageDualCommit extends FotaStage {
    public FotaStageDualCommit(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "DualCommit";
    }

    @Override
    public void start() {
        FotaStage_05_CommitRelay commitRelay = new FotaStage_05_CommitRelay(mOtaMgr);
        FotaStage_05_Commit commitNormal = new FotaStage_05_Commit(mOtaMgr);
        // The relay commit is started before the plain one, and neither stage is kept after
        // start().
        commitRelay.start();
        commitNormal.start();
    }
}
