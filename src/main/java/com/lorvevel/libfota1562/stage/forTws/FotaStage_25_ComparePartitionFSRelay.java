/*
 * Hands the File to the forSingle file-system partition comparison, numbered 15 there and 25 here,
 * then sets the relay TAG and the relayToPartner value TwsComparePartitionFS; only the parent uses
 * the File.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_15_ComparePartitionFS;

import java.io.File;

/**
 * 15_ComparePartitionFS, relayed to the partner.
 */
public class FotaStage_25_ComparePartitionFSRelay extends FotaStage_15_ComparePartitionFS {
    public FotaStage_25_ComparePartitionFSRelay(Lorvevel1562FotaMgr otaMgr, File file) {
        super(otaMgr, file);
        TAG = "25_ComparePartitionFSRelay";
        relayToPartner(FotaStageEnum.TwsComparePartitionFS);
    }
}
