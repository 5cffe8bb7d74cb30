/*
 * Relay form of the forSingle stage numbered 11, numbered 21 in its own class and TAG and marked
 * with FotaStageEnum.TwsEraseFlash; the erase itself is inherited unchanged.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_11_EraseFlashPartition;

/**
 * 11_EraseFlashPartition, relayed to the partner.
 */
public class FotaStage_21_EraseFlashPartitionRelay extends FotaStage_11_EraseFlashPartition {
    public FotaStage_21_EraseFlashPartitionRelay(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "21_EraseFlashPartitionRelay";
        relayToPartner(FotaStageEnum.TwsEraseFlash);
    }
}
