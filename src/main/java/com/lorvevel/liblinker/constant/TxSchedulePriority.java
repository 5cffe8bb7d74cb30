package com.lorvevel.liblinker.constant;

/**
 * Queue of the TxScheduler an item goes to. High and Middle items wait for their completion, Low
 * items do not.
 */
public enum TxSchedulePriority {
    High,
    Middle,
    Low
}
