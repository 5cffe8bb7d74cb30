/*
 * Defines one top-level constant: an HTTPS origin with no path.
 */
package com.dallelor.pamu.net

const val DOMAIN = "https://api.vendor.example"
