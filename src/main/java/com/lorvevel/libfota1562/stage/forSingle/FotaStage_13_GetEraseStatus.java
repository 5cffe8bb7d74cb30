/*
 * Reads the role's whole image from the input stream and creates the per-role shared arrays: the
 * image, plus one erased flag and one to-write flag per 4 KB block, together with the erase and
 * write counts. The compare, erase and write stages index these arrays, so this stage must run
 * before them. Its single query covers the block-rounded range from the partition start. The
 * answer is expected as an indication, and it fills the erased flags and sets the skip type.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads the image for its role and asks which 4 KB blocks of the partition under it are erased.
 * When all are, compare and erase are skipped (CompareErase_stages).
 */
public class FotaStage_13_GetEraseStatus extends FotaStage {
    public FotaStage_13_GetEraseStatus(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "13_GetEraseStatus";
        mRaceId = RaceId.ERASE_STATUS;
        mRaceRespType = RaceId.TYPE_INDICATION;
        mFotaStageIndex = FotaStageEnum.GetEraseStatus;
    }

    public FotaStage_13_GetEraseStatus(Lorvevel1562FotaMgr otaMgr, InputStream inputStream) {
        this(otaMgr);
        mInputStream = inputStream;
    }

    @Override
    public void genRacePackets() {
        int role = mTargetRoleId;
        byte[] bin = readAll(mInputStream);
        // Rounds up: 10000 bytes with 4 KB blocks gives 3 blocks, and the query then covers 12288
        // bytes so that the partial last block is included.
        int blocks = (bin.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
        gFotaBin[role] = bin;
        gBlockErased[role] = new boolean[blocks];
        gBlockToWrite[role] = new boolean[blocks];
        // Every block starts as to-write; the compare stage later clears the flag of each block
        // that matches.
        Arrays.fill(gBlockToWrite[role], true);
        gRealEraseCmdCount[role] = 0;
        gTotalWriteCmdCount[role] = (bin.length + WRITE_SIZE - 1) / WRITE_SIZE;
        placeCmd(newCmd(flashParam(mOtaMgr.getFotaPartitionStartAddress(), blocks * BLOCK_SIZE)));
    }

    /**
     * Progress from here on is the agent's; the relayed twin reports the partner's.
     */
    @Override
    protected void placeCmd(RacePacket cmd) {
        super.placeCmd(cmd);
        mOtaMgr.mProgressRoleIndex = AgentPartnerEnum.AGENT;
    }

    @Override
    public PacketStatusEnum parsePayloadAndCheckCompleted(int raceId, byte[] frame, byte status, int packetLength) {
        if (status == 0) {
            // [storage type, address (4), length (4), bitmap from byte 16]
            boolean[] erased = gBlockErased[mTargetRoleId];
            boolean isAllErased = true;
            for (int i = 0; i < erased.length; i++) {
                // Bit i%8 of byte 16+i/8 is block i's flag, least significant bit first, so block
                // 10 reads bit 2 of byte 17.
                erased[i] = (frame[16 + i / 8] >> (i % 8) & 1) == 1;
                isAllErased &= erased[i];
            }
            mSkipType = isAllErased ? SKIP_TYPE.CompareErase_stages : SKIP_TYPE.None;
        }
        return updatePacketStatus(status);
    }
}
