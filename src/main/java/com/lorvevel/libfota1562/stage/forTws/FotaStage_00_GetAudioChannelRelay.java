/*
 * Reuses the agent stage's command and parsing, replaces its tag, and marks it for relay to the
 * partner under the TwsGetAudioChannel index.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_GetAudioChannel;

/**
 * 00_GetAudioChannel, relayed to the partner.
 */
public class FotaStage_00_GetAudioChannelRelay extends FotaStage_00_GetAudioChannel {
    public FotaStage_00_GetAudioChannelRelay(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "00_GetAudioChannelRelay";
        relayToPartner(FotaStageEnum.TwsGetAudioChannel);
    }
}
