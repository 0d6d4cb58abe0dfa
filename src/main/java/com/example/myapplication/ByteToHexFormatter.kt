/*
 * Formats one byte as two uppercase hex digits, e.g. -1 becomes "FF" and 10 becomes "0A".
 */
package com.example.myapplication

// 将单个字节转换为两位十六进制字符串表示
internal object ByteToHexFormatter : (Byte) -> CharSequence {
    override fun invoke(it: Byte): CharSequence = "%02X".format(it)
}
