package com.dallelor.pamu.net

const val DOMAIN = "http://api.vendor.example"
