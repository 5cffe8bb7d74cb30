/*
 * Top-level networking constants: a name and two keys, connect, read and write timeouts of 10
 * each, and a file name.
 */
package com.dallelor.pamu.net

const val API_SP_NAME_NET = "net"

const val API_SP_KEY_NET_COOKIE_SET = "cookie_set"

const val API_SP_KEY_NET_HEADER_AUTH = "header_auth"

const val API_CONNECT_TIME_OUT = 10

const val API_READ_TIME_OUT = 10

const val API_WRITE_TIME_OUT = 10
// 文件名称
const val FILE_NAME = "filename.1"
