package com.lorvevel.libbase.relay;

/**
 * A destination the agent can relay RACE commands to, as reported by the agent.
 */
public class Dst {
    public byte Type;
    public byte Id;

    public Dst(byte type, byte id) {
        Type = type;
        Id = id;
    }
}
