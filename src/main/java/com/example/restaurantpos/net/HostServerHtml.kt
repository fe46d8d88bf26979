/*
 * Sends the page from CfdWebPage.renderHtml as an HTML response; renderHtml is called on every
 * request.
 */
package com.example.restaurantpos.net

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/** Serves the rendered display HTML page. */
internal suspend fun PipelineContext<Unit, ApplicationCall>.respondHtml() {
        call.respondText(CfdWebPage.renderHtml(), ContentType.Text.Html)
    }
