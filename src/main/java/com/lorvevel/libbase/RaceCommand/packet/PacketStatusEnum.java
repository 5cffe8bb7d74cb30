package com.lorvevel.libbase.RaceCommand.packet;

/**
 * Life of one command of a stage: queued, sent and waiting, answered with success, answered with
 * an error.
 */
public enum PacketStatusEnum {
    NotSend,
    Sent,
    Success,
    Error
}
