/*
 * Link types a LinkParam can carry; SPP is the only one.
 */
package com.lorvevel.libfota1562;

public enum LinkTypeEnum {
    SPP
}
