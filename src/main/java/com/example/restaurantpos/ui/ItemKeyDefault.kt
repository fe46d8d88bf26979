/*
 * Singleton function object usable wherever a nullable per-item lambda is expected.
 */
package com.example.restaurantpos.ui

/** Default `contentType` for list items: always null. */
object ItemKeyDefault : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
