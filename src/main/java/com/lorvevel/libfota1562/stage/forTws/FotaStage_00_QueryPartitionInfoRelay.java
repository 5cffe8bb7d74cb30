/*
 * Hands its QueryPartitionInfo array, each entry a recipient and partition id pair, straight to
 * the forSingle partition query stage, then sets the relay TAG and the TwsQueryPartitionInfo relay
 * value.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_QueryPartitionInfo;

/**
 * 00_QueryPartitionInfo, relayed to the partner.
 */
public class FotaStage_00_QueryPartitionInfoRelay extends FotaStage_00_QueryPartitionInfo {
    public FotaStage_00_QueryPartitionInfoRelay(Lorvevel1562FotaMgr otaMgr, QueryPartitionInfo[] partitionInfos) {
        super(otaMgr, partitionInfos);
        TAG = "00_QueryPartitionInfoRelay";
        relayToPartner(FotaStageEnum.TwsQueryPartitionInfo);
    }
}
