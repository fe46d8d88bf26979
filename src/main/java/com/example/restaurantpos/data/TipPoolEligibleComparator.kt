/*
 * Orders tip pool members so eligible ones come before ineligible ones.
 */
package com.example.restaurantpos.data

class TipPoolEligibleComparator : Comparator<TipPoolMember> { override fun compare(first: TipPoolMember, second: TipPoolMember) = compareValues(second.isEligible, first.isEligible) }
