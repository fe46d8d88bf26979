/*
 * Lists the customer display's stages, from welcome through ordering and paying to completion.
 */
package com.example.restaurantpos.data

enum class CustomerDisplayMode {
    WELCOME,
    ORDERING,
    PAYING,
    COMPLETED
}
