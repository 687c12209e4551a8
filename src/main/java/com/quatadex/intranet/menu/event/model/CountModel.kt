/*
 * The folder item count read with $select=ItemCount, matched by name.
 */
package com.quatadex.intranet.menu.event.model

class CountModel(val ItemCount: Int)
