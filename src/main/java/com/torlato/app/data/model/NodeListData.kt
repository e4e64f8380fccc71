/*
 * Groups NodeInfo entries under a single nodes field, kept in list order.
 */
package com.torlato.app.data.model

data class NodeListData(
    val nodes: List<NodeInfo>
)
