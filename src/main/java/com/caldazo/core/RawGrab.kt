package com.caldazo.core

import java.io.File
import java.time.Instant
import java.util.UUID

/**
 * 一次原始抓取：抓取时间、来源、URL 及保存 HTML 的文件。
 */
data class RawGrab(val id: UUID, val grabbedAt: Instant, val source: GrabSource, val url: String, val htmlFileURL: File)
