/*
 * Relay of the forSingle stage numbered 14, carrying 24 in its class name and TAG; it only adds
 * relayToPartner with FotaStageEnum.TwsComparePartition to the inherited comparison.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_14_ComparePartition;

/**
 * 14_ComparePartition, relayed to the partner.
 */
public class FotaStage_24_ComparePartitionRelay extends FotaStage_14_ComparePartition {
    public FotaStage_24_ComparePartitionRelay(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "24_ComparePartitionRelay";
        relayToPartner(FotaStageEnum.TwsComparePartition);
    }
}
