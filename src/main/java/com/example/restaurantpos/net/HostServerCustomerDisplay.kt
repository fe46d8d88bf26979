/*
 * Responds with the customer display snapshot serialized to JSON, taken from
 * CustomerDisplayHub.current() at the moment each request arrives.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.data.CustomerDisplayHub
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/** Serves the live customer display snapshot. */
internal suspend fun PipelineContext<Unit, ApplicationCall>.respondCustomerDisplay() {
        val snapshot = CustomerDisplayHub.current()
        call.respondText(snapshot.toJson().toString(), ContentType.Application.Json)
    }
