/*
 * Link parameters for an SPP connection: an address, the SPP link type, a fixed 1100 passed to the
 * base class, and a service UUID.
 */
package com.lorvevel.libfota1562;

import java.util.UUID;

public class SppLinkParam extends LinkParam {
    UUID SppUUID;
    public SppLinkParam(String address) {
        super(address, LinkTypeEnum.SPP, 1100);
        // Without a UUID argument, this fixed default UUID is used.
        SppUUID = UUID.fromString("00000000-0000-0000-0099-AABBCCDDEEFF");
    }
    public SppLinkParam(String address,UUID uuid) {
        super(address, LinkTypeEnum.SPP, 1100);
        SppUUID = uuid;
    }
    public UUID getSppUUID(){
        return SppUUID;
    }
}
