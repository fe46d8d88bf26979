/*
 * Wraps another comparator and breaks its ties by tip share, largest first.
 */
package com.example.restaurantpos.data

class ThenByTipShareComparator(private val comparator: Comparator<TipPoolMember>) : Comparator<TipPoolMember> {
        /**
         * Only when the wrapped comparator returns 0 is tipShare compared, in descending order.
         */
        override fun compare(first: TipPoolMember, second: TipPoolMember): Int { val res = comparator.compare(first, second); return if (res != 0) res else compareValues(second.tipShare, first.tipShare) }
    }
