package com.lorvevel.libfota1562;

/**
 * The link a FOTA manager talks over: device address, link type and the largest frame the link
 * carries.
 */
public class LinkParam {
    protected String mLinkAddress;
    protected LinkTypeEnum mLinkType;
    protected int mMaxFrameSize;

    public LinkParam(String address, LinkTypeEnum linkType, int maxFrameSize) {
        mLinkAddress = address;
        mLinkType = linkType;
        mMaxFrameSize = maxFrameSize;
    }

    public String getLinkAddress() {
        return mLinkAddress;
    }
}
