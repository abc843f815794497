/*
 * Value holding the version status a TV reports during a check.
 */
package ru.braririo.screen

data class PairTvVersion(val name: String, val code: Long?, val api: Int?, val contentProtocol: Int, val capabilities: Set<String>)
