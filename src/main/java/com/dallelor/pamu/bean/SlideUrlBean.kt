/*
 * Immutable data class pairing an image URL with its link URL.
 */
package com.dallelor.pamu.bean

data class SlideUrlBean(
    val imgUrl: String,
    val linkUrl: String,
) {}
